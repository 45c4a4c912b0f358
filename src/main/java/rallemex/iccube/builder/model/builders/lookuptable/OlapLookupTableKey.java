/*
 * Gives a lookup table identity by value: two keys match when both the table id and the from
 * column are equal, and hashCode hashes the same two fields so they agree.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.Objects;

/**
 * Identifies a lookup table of the schema: the table and its "from" (key) column.
 */
public class OlapLookupTableKey {

  private final String tableId;
  private final IOlapBuilderDataColumnDef from;

  public OlapLookupTableKey(String tableId, IOlapBuilderDataColumnDef from) {
    this.tableId = tableId;
    this.from = from;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof OlapLookupTableKey)) {
      return false;
    }
    OlapLookupTableKey other = (OlapLookupTableKey) obj;
    return Objects.equals(tableId, other.tableId) && Objects.equals(from, other.from);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tableId, from);
  }

  @Override
  public String toString() {
    // Unlike equals and hashCode, which accept null fields through Objects, this calls getName on
    // from and so needs a non-null from column.
    return tableId + ":" + from.getName();
  }
}
