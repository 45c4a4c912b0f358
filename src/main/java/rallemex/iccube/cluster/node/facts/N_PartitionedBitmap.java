/*
 * Runs a partitioned processor over fact pages, pairing each bitmap visitor with the fact page and
 * partition processor of the same index, one index after another.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapVisitor;

import java.util.List;

public class N_PartitionedBitmap {
    private final OlapFactsBitmapVisitor[] bitmapVisitors;
    private final List<N_FactPage> factPages;

    public N_PartitionedBitmap(OlapFactsBitmapVisitor[] bitmapVisitors, List<N_FactPage> factPages) {
        this.bitmapVisitors = bitmapVisitors;
        this.factPages = factPages;
    }

    /**
     * factPages must hold at least as many entries as bitmapVisitors; each page is handed to its
     * processor before the visitor applies it.
     */
    public void apply(N_PartitionedProcessor processor) {
        for (int ii = 0; ii < bitmapVisitors.length; ii++) {
            OlapFactsBitmapVisitor partitionBitmap = bitmapVisitors[ii];
            OlapFactsAggregationProcessor partitionProcessor = processor.createPartitionProcessor(ii);
            partitionProcessor.processingPartitionedFactPage(factPages.get(ii));
            partitionBitmap.apply(partitionProcessor);
        }
    }
}
