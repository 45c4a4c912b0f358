package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.Objects;

/**
 * Identifies a lookup table as used by a measure group: the lookup table (table and "from" column)
 * and the facts column joined to it.
 */
public class OlapFactsLookupTableKey {

  private final String tableId;
  private final IOlapBuilderDataColumnDef from;
  private final IOlapBuilderDataColumnDef factsJoinCol;

  public OlapFactsLookupTableKey(String tableId, IOlapBuilderDataColumnDef from, IOlapBuilderDataColumnDef factsJoinCol) {
    this.tableId = tableId;
    this.from = from;
    this.factsJoinCol = factsJoinCol;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof OlapFactsLookupTableKey)) {
      return false;
    }
    OlapFactsLookupTableKey other = (OlapFactsLookupTableKey) obj;
    // All three fields count, so one lookup table joined through two different facts columns gives
    // two distinct keys.
    return Objects.equals(tableId, other.tableId) && Objects.equals(from, other.from) && Objects.equals(factsJoinCol, other.factsJoinCol);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tableId, from, factsJoinCol);
  }

  @Override
  public String toString() {
    // Throws NullPointerException when from or factsJoinCol is null, although equals and hashCode
    // accept nulls.
    return tableId + ":" + from.getName() + ":" + factsJoinCol.getName();
  }
}
