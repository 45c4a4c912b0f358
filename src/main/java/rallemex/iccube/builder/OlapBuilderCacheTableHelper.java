/*
 * Contract for caching builder data tables: set up a cache for a set of table definitions, get
 * readers that read from the cache or write into it, and clean it up afterwards.
 */
package rallemex.iccube.builder;

import rallemex.common.collection.CdSetList;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;

import org.jetbrains.annotations.Nullable;

public
interface OlapBuilderCacheTableHelper
{
    void setupTableCache(@Nullable CdSetList<IOlapBuilderDataTableDef> tables);

    void cleanupTableCache();

    @Nullable
    IOlapBuilderTableRowReader createReadingRowReader(IOlapBuilderDataTableDef tableDef);

    IOlapBuilderTableRowReader createWritingRowReader(IOlapBuilderTableRowReader rowReader);
}
