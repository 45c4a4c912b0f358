/*
 * Models an XMLA Authenticate request that carries one SSPI handshake token as text. The request
 * body is an Authenticate element in the analysis services extension namespace, holding an
 * SspiHandshake element whose character data is the token. A load-testing copy keeps the token and
 * passes only the new session id and schema name to the superclass copy constructor. Calling
 * getSoapAction on this type always throws.
 */
package rallemex.xmla.model.message.authenticate;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.types.XmlaFormat;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlaAuthenticateQuery extends XmlaQuery {
 /**
  * Token text exactly as parsed from the request; it is written back unchanged as the
  * SspiHandshake character data.
  */
 private final String token;

 public XmlaAuthenticateQuery(String uuid, String token) {
  super(uuid);
  this.token = token;
 }

 private XmlaAuthenticateQuery(XmlaAuthenticateQuery that, @Nullable String newSessionId, @Nullable String newSchemaName) {
  super(that, newSessionId, newSchemaName);
  this.token = that.token;
 }


 @Override
 public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition, @Nullable String newStatement) {
  // The schema definition and statement arguments are ignored, since the query has neither; the
  // copy shares the same token string.
  return new XmlaAuthenticateQuery(this, newSessionId, newSchemaName);
 }


 @Override
 protected XmlaFormat getActualFormatForNative() {
  return XmlaFormat.Tabular;
 }

 @Override
 public String getUserFriendlyTypeName() {
  return "XMLA Authenticate";
 }

 @Override
 public String getSoapAction() {
  // This type has no SOAP action, so any caller asking for one gets a programming exception
  // instead of a value.
  throw new CdProgrammingException();
 }

 // ======================================================================================
 // === REQUEST
 // ======================================================================================

 public String getToken() {
  return token;
 }


 @Override
 protected void doEmitSoapEnvelopeBody(XmlaSerializer serializer) throws SAXException {
  AttributesImpl attrs = new AttributesImpl();
  // Declaring xmlns as a plain attribute makes it the default namespace, so the SspiHandshake
  // child is in the same namespace.
  attrs.addAttribute(null, null, "xmlns", "string", "http://schemas.microsoft.com/analysisservices/2003/ext");

  serializer.startElement(null, null, "Authenticate", attrs);
  serializer.startElement(null, null, "SspiHandshake", new AttributesImpl());
  // The whole token is written as one text node, and the two elements are then closed in reverse
  // order of opening.
  serializer.characters(token.toCharArray(), 0, token.length());

  serializer.endElement(null, null, "SspiHandshake");
  serializer.endElement(null, null, "Authenticate");
 }

}
