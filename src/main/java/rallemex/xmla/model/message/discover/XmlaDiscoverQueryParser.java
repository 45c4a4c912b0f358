/*
 * Rebuilds an XmlaDiscoverQuery from an incoming SOAP request. The body content is extracted as a
 * DOM whose root is the Discover element. The request type comes from the first RequestType
 * element, restrictions and properties come from the inherited helpers, and the session id comes
 * from the envelope rather than the body.
 */
package rallemex.xmla.model.message.discover;

import rallemex.common.soap.CdSoapEnvelope;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQueryParser;
import rallemex.xmla.model.message.XmlaRestriction;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlaDiscoverQueryParser extends XmlaQueryParser {

 @Override
 public XmlaDiscoverQuery parse(String requestUuid, CdSoapEnvelope soapEnvelope) throws SOAPException {
  SOAPMessage soapMessage = soapEnvelope.getMessage();
  SOAPBody body = soapMessage.getSOAPBody();

  Document dom = body.extractContentAsDocument();
  Element discover = dom.getDocumentElement();
  // Every lookup below uses the root element's namespace, so child elements must share it to be
  // found.
  String discoverNS = discover.getNamespaceURI();

  // Get request type
  NodeList requestTypeNodes = discover.getElementsByTagNameNS(discoverNS, "RequestType");
  // Only the first RequestType element is read; any further ones are ignored.
  Node requestTypeNode = requestTypeNodes.item(0);
  String requestType = requestTypeNode.getTextContent();

  // Get restrictions
  List<XmlaRestriction> restrictions = getRestrictions(discover, discoverNS);

  // Get properties
  List<XmlaProperty> properties = getProperties(discover, discoverNS);

  // Get Session ID
  String sessionId = getSessionId(soapEnvelope);

  return new XmlaDiscoverQuery(requestUuid, sessionId, requestType, restrictions, properties);
 }

}
