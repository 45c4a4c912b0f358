/*
 * Satisfies the table cache helper contract without caching: setup and cleanup do nothing, reads
 * get no cached reader, and writing returns the given reader unchanged.
 */
package rallemex.iccube.builder;

import rallemex.common.collection.CdSetList;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;

import org.jetbrains.annotations.Nullable;

/**
 * No caching helper (disables tables caching)
 */
public class OlapBuilderNilCacheTableHelper implements OlapBuilderCacheTableHelper {

  @Override
  public void setupTableCache(@Nullable CdSetList<IOlapBuilderDataTableDef> tables) {
  }

  @Override
  public void cleanupTableCache() {
  }

  /**
   * Always null, so callers receive no cached reader for any table.
   */
  @Override
  @Nullable
  public IOlapBuilderTableRowReader createReadingRowReader(IOlapBuilderDataTableDef table) {
    return null;
  }

  /**
   * The source reader comes back as is, and nothing is wrapped or stored.
   */
  @Override
  public IOlapBuilderTableRowReader createWritingRowReader(IOlapBuilderTableRowReader reader) {
    return reader;
  }
}
