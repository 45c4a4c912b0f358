/*
 * Represents the APPLY_PERMISSIONS management statement. It adds no state of its own and only
 * overrides flags: it reports itself as apply-permissions, as a schema write and as monitored,
 * with kind OTHER. The NAME constant supplies both the display name and toString. A load-testing
 * copy passes the new session id, schema name and statement to the superclass copy constructor.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaApplyPermissionsStatementCommandQuery extends XmlaManagementStatementCommandQuery {
 /**
  * Used as the suffix of the display name, giving "XMLA APPLY_PERMISSIONS", and as the whole
  * toString result.
  */
 public static final String NAME = "APPLY_PERMISSIONS";

 public XmlaApplyPermissionsStatementCommandQuery(String uuid, String sessionId, String statement, List<XmlaProperty> properties) {
  super(uuid, sessionId, statement, properties);
 }

 public XmlaApplyPermissionsStatementCommandQuery(XmlaApplyPermissionsStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
  super(that, newSessionId, newSchemaName, newStatement);
 }


 @Override
 public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition, @Nullable String newStatement) {
  // The schema definition argument is dropped; the new statement is forwarded so the copy can run
  // different text.
  return new XmlaApplyPermissionsStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
 }


 // ======================================================================================
 // === REQUEST
 // ======================================================================================

 @Override
 public boolean isApplyPermissions() {
  return true;
 }

 @Override
 public boolean isSchemaWrite() {
  // Flags the statement as one that writes schema data.
  return true;
 }

 @Override
 public boolean isMonitored() {
  return true;
 }


 @Override
 public XmlaQueryKind getKind() {
  return XmlaQueryKind.OTHER;
 }

 @Override
 public String getUserFriendlyTypeName() {
  return "XMLA " + NAME;
 }

 @Override
 public String toString() {
  // Returns only the command name, never the statement text or its arguments.
  return NAME;
 }

}
