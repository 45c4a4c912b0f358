/*
 * Partition key backed by a column type and the key's value as text. The name, the string value
 * and toString all return that same text. Equality and hashing use only the text, so two keys with
 * different column types but the same text are equal. Subclasses cannot change any of this,
 * because these methods are final.
 */
package rallemex.iccube.builder.datasource.reader;

import rallemex.iccube.builder.type.OlapBuilderInputType;

public abstract class OlapBuilderAbstractTablePartitionKey implements IOlapBuilderTablePartitionKey {

  private final OlapBuilderInputType columnType;
  private final String strValue;

  public OlapBuilderAbstractTablePartitionKey(OlapBuilderInputType columnType, String strValue) {
    this.columnType = columnType;
    this.strValue = strValue;
  }

  @Override
  public final String getName() {
    return strValue;
  }

  @Override
  public final OlapBuilderInputType getColumnType() {
    return columnType;
  }

  @Override
  public final String getStrValue() {
    return strValue;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    // instanceof allows keys of different subclasses to be equal when their text matches.
    if (!(o instanceof OlapBuilderAbstractTablePartitionKey)) return false;
    OlapBuilderAbstractTablePartitionKey that = (OlapBuilderAbstractTablePartitionKey) o;
    // only the string value is compared
    return strValue.equals(that.strValue);
  }

  @Override
  public final int hashCode() {
    return strValue.hashCode();
  }

  @Override
  public final String toString() {
    return strValue;
  }

  /**
   * Return the partition key as a proper jdbc-ready Object.
   */
  public Object asPartitionKeyObject() {
    // Conversion is delegated to the column type's converter, which receives the raw text.
    return columnType.getTypeConverter().toJdbcForPartitionKey(strValue);
  }
}
