/*
 * Assigns dense positions 0, 1, 2, ... to row indices in order of first request, so sparse row
 * indices pack into contiguous storage.
 */
package rallemex.iccube.olap.entity.result.tidy.builder.nonempty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OlapResMdxTidyNonEmptyIndexer {
    /* indexer - re-assigns non-empty rows */
    final private ConcurrentHashMap</* rowIndex */Integer, /* rowPos */Integer> rowIndex2rowPos = new ConcurrentHashMap<>();
    final private AtomicInteger nextRowPos = new AtomicInteger();

    public int getRowPos(int rowIndex) {
        // computeIfAbsent runs atomically per key, so concurrent callers get the same position for
        // a row; e.g. requests 7, 3, 7 yield 0, 1, 0.
        return rowIndex2rowPos.computeIfAbsent(rowIndex, k -> nextRowPos.getAndIncrement());
    }
}
