/*
 * Represents an XMLA Cancel command built from a request uuid, a session id and properties. It
 * answers in tabular format and has the display name "XMLA Cancel".
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.types.XmlaFormat;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaCancelCommandQuery extends XmlaExecuteQuery {

 public XmlaCancelCommandQuery(String uuid, String sessionId, List<XmlaProperty> properties) {
  super(uuid, sessionId, properties);
 }

 public XmlaCancelCommandQuery(XmlaCancelCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName) {
  super(that, newSessionId, newSchemaName);
 }


 @Override
 public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition, @Nullable String newStatement) {
  // The schema definition and statement arguments are ignored; only the session id and schema name
  // reach the copy.
  return new XmlaCancelCommandQuery(this, newSessionId, newSchemaName);
 }


 @Override
 protected XmlaFormat getActualFormatForNative() {
  // Native requests for this command are answered in tabular format.
  return XmlaFormat.Tabular;
 }

 @Override
 public String getUserFriendlyTypeName() {
  return "XMLA Cancel";
 }

}
