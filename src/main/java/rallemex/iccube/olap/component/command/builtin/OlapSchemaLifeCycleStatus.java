/*
 * Immutable pair of a schema name and its load status, as returned by the load and restore
 * helpers; isError is answered by the load status itself.
 */
package rallemex.iccube.olap.component.command.builtin;

public class OlapSchemaLifeCycleStatus {

  private final String schema;
  private final OlapSchemaLoadStatus loadStatus;

  public OlapSchemaLifeCycleStatus(String schema, OlapSchemaLoadStatus loadStatus) {
    this.schema = schema;
    this.loadStatus = loadStatus;
  }

  public String getSchema() {
    return schema;
  }

  public OlapSchemaLoadStatus getLoadStatus() {
    return loadStatus;
  }

  public boolean isError() {
    return loadStatus.isError();
  }
}
