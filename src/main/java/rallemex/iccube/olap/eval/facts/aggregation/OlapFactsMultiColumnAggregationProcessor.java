/*
 * Aggregates several fact columns in one pass over the same row selection. Bitmap callbacks go
 * through a MultiColumnBufferingCallback. Each flush walks every column slot and feeds the
 * matching per-column aggregator from the shared multi-column aggregator. Null column slots are
 * skipped. An OlapException in one column is stored against that column's index with setError, so
 * the other columns go on. The result comes from aggregator.asScalarEntity, and partitioned pages
 * skip the buffer and go straight to aggregateFactPage.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.facts.aggregation.multicolumn.OlapFactMultiColumnAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public class OlapFactsMultiColumnAggregationProcessor extends OlapFactsAggregationProcessor {

    private final OlapFactMultiColumnAggregator aggregator;
    private final OlapScalarEntityFactColumn[] columns;

    private final OlapFactsBufferingCallback buffer;

    public OlapFactsMultiColumnAggregationProcessor(OlapScalarEntityFactColumn.Aggregator aggregator, OlapScalarEntityFactColumn[] columns) {
        // The cast requires an OlapFactMultiColumnAggregator; any other Aggregator fails here with
        // a ClassCastException.
        this.aggregator = (OlapFactMultiColumnAggregator) aggregator;
        this.columns = columns;

        this.buffer = new MultiColumnBufferingCallback();
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return aggregator.asScalarEntity();
    }

    @Override
    public boolean onRange(int startRowId, int endRowId) {
        buffer.onRange(startRowId, endRowId);
        // Always returns true, whatever the column aggregation did.
        return true;
    }

    @Override
    public boolean onPoint(int point) {
        buffer.onPoint(point);
        return true;
    }

    @Override
    public boolean onApplied() {
        // Must come after the last point; otherwise up to 1024 buffered row ids never reach the
        // columns.
        buffer.onApplied();
        return true;
    }

    @Override
    public void processingPartitionedFactPage(N_FactPage factPage) {
        aggregator.aggregateFactPage(factPage);
    }

    /**
     * Inner class so it can use the enclosing columns and aggregator; index cc links columns[cc]
     * to aggregator.getAggregator(cc).
     */
    class MultiColumnBufferingCallback extends OlapFactsBufferingCallback {

        @Override
        protected void doOnRange(int startRowId, int endRowId) {
            for (int cc = 0; cc < columns.length; cc++) {
                OlapScalarEntityFactColumn column = columns[cc];

                if (column != null) {
                    try {
                        column.aggregateRange(aggregator.getAggregator(cc), startRowId, endRowId);
                    } catch (OlapException error) {
                        aggregator.setError(cc, error);
                    }
                }
            }
        }

        @Override
        protected void doOnPoints(int[] rowIds, int len) {
            for (int cc = 0; cc < columns.length; cc++) {
                OlapScalarEntityFactColumn column = columns[cc];

                if (column != null) {
                    try {
                        column.aggregatePoints(aggregator.getAggregator(cc), rowIds, len);
                    } catch (OlapException error) {
                        aggregator.setError(cc, error);
                    }
                }
            }
        }

        @Override
        protected void doOnPoint(int rowId) {
            for (int cc = 0; cc < columns.length; cc++) {
                OlapScalarEntityFactColumn column = columns[cc];

                if (column != null) {
                    try {
                        column.aggregatePoint(aggregator.getAggregator(cc), rowId);
                    } catch (OlapException error) {
                        aggregator.setError(cc, error);
                    }
                }
            }
        }

    }

}
