/*
 * Exposes a list of rows found through a cache index as a public row list. The list object is
 * opaque here and may be null. Every count, aggregate and stream call hands it back to the index,
 * with an aggregation type where one is needed, so the index decides how the list is read.
 */
package rallemex.iccube.builder.model.impl.view.javascript.tablecache;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.pub.view.IOlapCachedRowList;
import rallemex.iccube.pub.view.IOlapCachedTable;

import java.util.Collections;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderCacheRowListWrapper implements IOlapCachedRowList {
    private final OlapBuilderCacheTableWrapper tableWrapper;
    private final OlapBuilderTableCacheIndex cacheIndex;
    @Nullable
    private final Object rowList;

    public OlapBuilderCacheRowListWrapper(OlapBuilderCacheTableWrapper tableWrapper, OlapBuilderTableCacheIndex cacheIndex, @Nullable Object rowList) {
        this.tableWrapper = tableWrapper;
        this.cacheIndex = cacheIndex;
        this.rowList = rowList;
    }

    @Override
    public int count() {
        return cacheIndex.count(rowList);
    }

    @Nullable
    @Override
    public Object sum(String columnName) {
        return cacheIndex.aggregate(rowList, columnName, OlapAggregationType.SUM);
    }

    @Override
    public int countNotNull(String columnName) {
        // The non-null count is computed as the COUNT aggregation. Its result must be a Number and
        // is narrowed to int.
        return ((Number) cacheIndex.aggregate(rowList, columnName, OlapAggregationType.COUNT)).intValue();
    }

    @Nullable
    @Override
    public Object min(String columnName) {
        return cacheIndex.aggregate(rowList, columnName, OlapAggregationType.MIN);
    }

    @Nullable
    @Override
    public Object max(String columnName) {
        return cacheIndex.aggregate(rowList, columnName, OlapAggregationType.MAX);
    }

    @Nullable
    @Override
    public Object aggregate(String columnName, String aggregationType) {
        // The type name must match an OlapAggregationType constant exactly, such as "SUM"; any
        // other string makes valueOf throw IllegalArgumentException.
        return cacheIndex.aggregate(rowList, columnName, OlapAggregationType.valueOf(aggregationType));
    }

    @Override
    public Stream<OlapBuilderCacheRowWrapper> stream() {
        if (rowList == null)
            return Collections.<OlapBuilderCacheRowWrapper>emptyList().stream();
        return cacheIndex.stream(tableWrapper, rowList);
    }

    @Override
    public IOlapCachedTable table() {
        return tableWrapper;
    }
}
