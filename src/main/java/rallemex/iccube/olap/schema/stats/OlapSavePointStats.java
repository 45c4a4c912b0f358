/*
 * Holds a table id and its save-point value, and prints them as one report line through
 * OlapSchemaStats.println.
 */
package rallemex.iccube.olap.schema.stats;

public class OlapSavePointStats {

  private final String tableId;
  private final String value;

  public OlapSavePointStats(final String tableId, final String value) {
    this.tableId = tableId;
    this.value = value;
  }

  public String getTableId() {
    return this.tableId;
  }

  public String getValue() {
    return this.value;
  }

  public void print(final StringBuilder sb, final String tab) {
    // The prefix, table id and value are joined with no separator between them.
    OlapSchemaStats.println(sb, tab + this.tableId + this.value);
  }
}
