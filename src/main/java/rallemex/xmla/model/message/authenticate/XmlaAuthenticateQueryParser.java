/*
 * Rebuilds an XmlaAuthenticateQuery from an incoming SOAP request. It pulls the body content into
 * a DOM, takes the first SspiHandshake element in the root element's namespace, and uses its text
 * as the token.
 */
package rallemex.xmla.model.message.authenticate;

import rallemex.common.soap.CdSoapEnvelope;
import rallemex.xmla.model.message.XmlaQueryParser;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlaAuthenticateQueryParser extends XmlaQueryParser {

 @Override
 public XmlaAuthenticateQuery parse(String requestUuid, CdSoapEnvelope soapEnvelope) throws SOAPException {
  SOAPMessage soapMessage = soapEnvelope.getMessage();
  SOAPBody body = soapMessage.getSOAPBody();

  // SAAJ's extractContentAsDocument moves the body's single child element into a new document and
  // detaches it from the body.
  Document dom = body.extractContentAsDocument();
  Element authenticate = dom.getDocumentElement();
  // The root's own namespace is reused for the lookup, so it matches whatever namespace the client
  // declared.
  String authenticateNS = authenticate.getNamespaceURI();

  // Get token
  NodeList sspiHandshake = authenticate.getElementsByTagNameNS(authenticateNS, "SspiHandshake");
  Node sspiHandshakeNode = sspiHandshake.item(0);
  String token = sspiHandshakeNode.getTextContent();

  return new XmlaAuthenticateQuery(requestUuid, token);
 }

}
