/*
 * Models an XMLA Discover request made of a request type, a list of name and value restrictions,
 * and properties. The body is emitted as a Discover element containing RequestType, then
 * Restrictions, then the properties written by the inherited helper. The query reports itself as a
 * discover and as monitored. A load-testing copy rebuilds each restriction rather than sharing
 * restriction objects with the original.
 */
package rallemex.xmla.model.message.discover;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaRestriction;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.common.XmlaAbstractQuery;
import rallemex.xmla.model.types.XmlaFormat;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlaDiscoverQuery extends XmlaAbstractQuery {
 private final String requestType;
 /**
  * Holds the list passed to the constructor; getRestrictions hands out this same list.
  */
 private final List<XmlaRestriction> restrictions;

 public XmlaDiscoverQuery(String uuid, @Nullable String sessionId, String requestType, List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
  super(uuid, sessionId, properties);

  this.requestType = requestType;
  this.restrictions = restrictions;
 }

 private XmlaDiscoverQuery(XmlaDiscoverQuery that, @Nullable String newSessionId, @Nullable String newSchemaName) {
  super(that, newSessionId, newSchemaName);
  this.requestType = that.requestType;

  // Each restriction is rebuilt from its name and value, so the copy and the original hold
  // distinct restriction objects.
  this.restrictions = new ArrayList<>();
  for (XmlaRestriction thatRestriction : that.restrictions) {
   this.restrictions.add(new XmlaRestriction(thatRestriction.getName(), thatRestriction.getValue()));
  }
 }


 @Override
 public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition, @Nullable String newStatement) {
  return new XmlaDiscoverQuery(this, newSessionId, newSchemaName);
 }


 @Override
 protected XmlaFormat getActualFormatForNative() {
  return XmlaFormat.Tabular;
 }

 @Override
 public String getUserFriendlyTypeName() {
  // For a request type of MDSCHEMA_CUBES this gives "XMLA Discover ( MDSCHEMA_CUBES )", with the
  // spaces inside the parentheses.
  return "XMLA Discover ( " + requestType + " )";
 }


 @Override
 public boolean isDiscover() {
  return true;
 }

 @Override
 public boolean isMonitored() {
  return true;
 }


 @Override
 public String getSoapAction() {
  // The returned text includes the surrounding double quotes as part of the value.
  return "\"urn:schemas-microsoft-com:xml-analysis:Discover\"";
 }

 // ======================================================================================
 // === REQUEST
 // ======================================================================================

 public String getRequestType() {
  return requestType;
 }

 public List<XmlaRestriction> getRestrictions() {
  return restrictions;
 }


 @Override
 protected void doEmitSoapEnvelopeBody(XmlaSerializer serializer) throws SAXException {
  AttributesImpl attrs = new AttributesImpl();
  attrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis");

  serializer.startElement(null, null, "Discover", attrs);
  // RequestType comes first, then restrictions, then properties; changing these calls changes the
  // element order in the body.
  serializer.addElement("RequestType", requestType);
  doEmitSoapRestrictions(serializer);
  doEmitSoapProperties(serializer);
  serializer.endElement(null, null, "Discover");
 }

 protected void doEmitSoapRestrictions(XmlaSerializer serializer) throws SAXException {
  // Restrictions is always written, even when there are none; RestrictionList appears inside it
  // only when at least one restriction exists.
  serializer.startElement(null, null, "Restrictions", null);
  if (!restrictions.isEmpty()) {
   serializer.startElement(null, null, "RestrictionList", null);
   for (XmlaRestriction restriction : restrictions) {
    // Each restriction becomes an element named after the restriction, with toXmlaString as its
    // text.
    serializer.addElement(restriction.getName(), restriction.toXmlaString());
   }
   serializer.endElement(null, null, "RestrictionList");
  }
  serializer.endElement(null, null, "Restrictions");
 }

}
