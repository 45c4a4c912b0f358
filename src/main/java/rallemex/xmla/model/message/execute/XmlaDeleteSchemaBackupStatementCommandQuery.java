/*
 * Represents the DELETE_SCHEMA_BACKUP management statement, which carries a schema name and a
 * timestamp as well as the statement. It reports itself as monitored and overrides getSchema to
 * return its own schema field. toString joins the command name with whichever of schema and
 * timestamp are set. A load-testing copy keeps both fields from the original.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaDeleteSchemaBackupStatementCommandQuery extends XmlaManagementStatementCommandQuery {
 public static final String NAME = "DELETE_SCHEMA_BACKUP";

 /**
  * Returned by the getSchema override, so callers see this value instead of whatever the
  * superclass holds.
  */
 protected final String schema;
 protected final String timestamp;

 public XmlaDeleteSchemaBackupStatementCommandQuery(String uuid, String sessionId, String statement, String schema, String timestamp, List<XmlaProperty> properties) {
  super(uuid, sessionId, statement, properties);
  this.schema = schema;
  this.timestamp = timestamp;
 }

 public XmlaDeleteSchemaBackupStatementCommandQuery(XmlaDeleteSchemaBackupStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
  super(that, newSessionId, newSchemaName, newStatement);
  // The copy keeps the original schema field; getSchema still returns it even when a new schema
  // name is passed to the superclass.
  this.schema = that.schema;
  this.timestamp = that.timestamp;
 }


 @Override
 public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition, @Nullable String newStatement) {
  return new XmlaDeleteSchemaBackupStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
 }


 // ======================================================================================
 // === REQUEST
 // ======================================================================================

 @Override
 public String getUserFriendlyTypeName() {
  return "XMLA " + NAME;
 }


 @Override
 public boolean isMonitored() {
  return true;
 }


 @Override
 public String getSchema() {
  return schema;
 }

 public String getTimestamp() {
  return timestamp;
 }


 @Override
 public String toString() {
  // With schema "Sales" and timestamp "T1" this gives "DELETE_SCHEMA_BACKUP Sales T1". Each part
  // that is null is left out along with its space.
  return NAME + (schema != null ? " " + schema : "") + (timestamp != null ? " " + timestamp : "");
 }

}
