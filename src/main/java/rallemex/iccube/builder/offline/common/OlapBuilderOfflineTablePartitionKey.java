/*
 * Partition key for an offline table whose partitions are numbered: the base key is always built
 * with the INTEGER input type and the given name, and idx keeps the partition's integer index.
 */
package rallemex.iccube.builder.offline.common;

import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.iccube.builder.type.OlapBuilderInputType;

/**
 * Integer partition key of an off-line table.
 */
public class OlapBuilderOfflineTablePartitionKey extends OlapBuilderAbstractTablePartitionKey {

  private final int idx;

  public OlapBuilderOfflineTablePartitionKey(String name, int idx) {
    super(OlapBuilderInputType.INTEGER, name);
    this.idx = idx;
  }
}
