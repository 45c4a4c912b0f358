/*
 * Read-only subset of a cached table's rows, as returned by IOlapCachedTable.filter. It offers a
 * count, per-column min, max, sum, non-null count and named aggregates, a row stream and a link
 * back to its table.
 */
package rallemex.iccube.pub.view;

import rallemex.iccube.builder.model.impl.view.javascript.tablecache.OlapBuilderCacheRowWrapper;

import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public interface IOlapCachedRowList {
    int count();

    @Nullable Object min(String columnName);
    @Nullable Object max(String columnName);
    @Nullable Object sum(String columnName);

    int countNotNull(String columnName);

    @Nullable Object aggregate(String columnName, String aggType);

    Stream<OlapBuilderCacheRowWrapper> stream();

    IOlapCachedTable table();
}
