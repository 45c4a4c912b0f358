/*
 * Identifies one table partition by a name, its column type and its value as text.
 */
package rallemex.iccube.builder.datasource.reader;

import rallemex.iccube.builder.type.OlapBuilderInputType;

public interface IOlapBuilderTablePartitionKey {

  String getName();

  OlapBuilderInputType getColumnType();

  String getStrValue();

  boolean equals(Object o);

  int hashCode();

}
