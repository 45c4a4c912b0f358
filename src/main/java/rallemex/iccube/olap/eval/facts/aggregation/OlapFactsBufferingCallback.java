/*
 * Collects single row ids in a 1024-slot buffer and hands them over as one doOnPoints call. Before
 * each range it flushes any pending points, so points and ranges reach the subclass in arrival
 * order. onApplied flushes whatever remains.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

public abstract class OlapFactsBufferingCallback {

    private final int[] buffer = new int[1024];
    private int offset;

    public final void onRange(int startRowId, int endRowId) {
        if (offset > 0) {
            doOnPoints(buffer, offset);
            offset = 0;
        }
        doOnRange(startRowId, endRowId);
    }

    public final void onPoint(int rowId) {
        if (offset < buffer.length) {
            buffer[offset++] = rowId;
        } else {
            doOnPoints(buffer, offset);
            buffer[0] = rowId;
            offset = 1;
        }
    }

    /**
     * One pending point goes to doOnPoint instead of doOnPoints; the buffer is always empty
     * afterwards.
     */
    public final void onApplied() {
        if (offset > 1) {
            doOnPoints(buffer, offset);
        } else if (offset > 0) {
            doOnPoint(buffer[0]);
        }
        offset = 0;
    }

    protected abstract void doOnRange(int startRowId, int endRowId);

    protected abstract void doOnPoints(int[] rowIds, int len);

    protected abstract void doOnPoint(int rowId);

}
