/*
 * Lists the two results an incremental load reports: OK or DEACTIVATED.
 */
package rallemex.iccube.olap.component.command.builtin;

public enum OlapSchemaIncrLoadStatus {

  OK,
  DEACTIVATED,
}
