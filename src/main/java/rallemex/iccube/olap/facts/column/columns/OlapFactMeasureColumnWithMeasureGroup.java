/*
 * Base for column ids tied to a cube and measure group, adding a per-id counter for write-back
 * ids. Distinct count defaults to false here.
 */
package rallemex.iccube.olap.facts.column.columns;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class OlapFactMeasureColumnWithMeasureGroup implements IOlapFactColumnId {
    protected final String cubeName;
    protected final String measureGroupName;

    /**
     * Each id instance has its own counter, so write-back ids are unique only within one column
     * id.
     */
    private final AtomicInteger writeBackIdGenerator = new AtomicInteger(0);

    public OlapFactMeasureColumnWithMeasureGroup(String cubeName, String measureGroupName) {
        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }

    public boolean isDistinctCount() {
        return false;
    }

    /**
     * Atomic, so concurrent callers never get the same id; the first call returns 1.
     */
    public int incrementAndGetWriteBackId() {
        return writeBackIdGenerator.incrementAndGet();
    }
}
