/*
 * Wraps an existing select statement context for a drillthrough run. It copies that context's
 * request context, properties, annotations, listener, schema and cube into a new select context,
 * and creates an OlapDrillthroughCollector from the row limit and return list. Cell-evaluation
 * callbacks are passed on to the collector. factPageAggregationHelper hands the same collector to
 * cell-level fact page aggregation, and getCollection reads the result back from it.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cluster.node.context.N_CellDrillthroughContext;
import rallemex.iccube.cluster.node.context.N_FactPageAggregationHelper;
import rallemex.iccube.cluster.node.context.N_NoDrillthroughContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollection;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollector;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;

import java.util.List;

@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapDrillthroughStatementExecutionContext extends OlapSelectStatementExecutionContext {
    private final OlapDrillthroughCollector collector;

    public OlapDrillthroughStatementExecutionContext(OlapSelectStatementExecutionContext statementExecutionContext, int maxRows, List<OlapDrillthroughReturn> returns) {
        // The collector is built from the wrapped context, not from this one, because `this`
        // cannot be used before the delegated constructor call finishes.
        this(statementExecutionContext, new OlapDrillthroughCollector(statementExecutionContext, maxRows, returns));
    }

    private OlapDrillthroughStatementExecutionContext(OlapSelectStatementExecutionContext statementExecutionContext, OlapDrillthroughCollector collector) {
        // Both boolean flags are passed as false, whatever the wrapped context was created with.
        super(statementExecutionContext.getRequestContext(), statementExecutionContext.getRequestProperties(), statementExecutionContext.getAnnotations(), statementExecutionContext.getInstrExecListener(), false, false, statementExecutionContext.getSchema(), statementExecutionContext.getCube());
        this.collector = collector;
    }

    @Override
    public String getUsage() {
        return "drillthrough " + super.getUsage();
    }

    public OlapDrillthroughCollection getCollection() {
        return collector.getCollection();
    }

    @Override
    public void onCellsEvaluationStarted(boolean cellOrdinalOnly) {
        // The superclass is notified before the collector.
        super.onCellsEvaluationStarted(cellOrdinalOnly);
        collector.onCellsEvaluationStarted();
    }

    @Override
    public void onMultiCellsEvaluationStarted() {
        // Only the collector is notified; the superclass version is not called.
        collector.onMultiCellsEvaluationStarted();
    }

    @Override
    public void onCellsEvaluationDone() {
        // As with the multi-cell start, only the collector hears about the end of cell evaluation.
        collector.onCellsEvaluationDone();
    }

    @Override
    public boolean isDrillthroughActive() {
        return true;
    }

    @Override
    public N_FactPageAggregationHelper factPageAggregationHelper(GFContext context) {
        // Each cell evaluation gets a new N_CellDrillthroughContext over the one shared collector.
        // Every other evaluation gets the shared N_NoDrillthroughContext instance, which is passed
        // no collector.
        if (context.isCellEvaluation()) {
            return new N_CellDrillthroughContext(collector, context);
        }

        return N_NoDrillthroughContext.INSTANCE;
    }
}
