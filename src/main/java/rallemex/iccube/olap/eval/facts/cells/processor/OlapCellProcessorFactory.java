/*
 * Picks the cell processor implementation from the query's NON EMPTY flag and the
 * mdxEvalFastNonEmptyAxis request property.
 */
package rallemex.iccube.olap.eval.facts.cells.processor;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

public abstract class OlapCellProcessorFactory {
    
    /**
     * Private constructor on an abstract class, so only the static create method is used.
     */
    private OlapCellProcessorFactory() {
    }
    
    static public IOlapCellProcessor create(final OlapSelectStatementExecutionContext context, final boolean forTidyEvaluation, boolean isEvalOrdinalOnly, final OlapTupleSet<OlapTuple>[] axisSets, final boolean[] hasNonEmpties, final boolean hasNonEmpty) {
        // Without NON EMPTY the regular factory gets false; with NON EMPTY but fast mode disabled
        // it still gets true; only when fast mode is on does the dedicated non-empty factory take
        // over.
        if (!hasNonEmpty) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processor setup");
            return OlapCellProcessorRegularFactory.create(context, forTidyEvaluation, isEvalOrdinalOnly, axisSets, hasNonEmpties, false);
        } else {
            final boolean fastNonEmptyEnabled = context.getRequestProperties().isMdxEvalFastNonEmptyAxis();
            if (!fastNonEmptyEnabled) {
                OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processor setup (mdxEvalFastNonEmptyAxis:false)");
                return OlapCellProcessorRegularFactory.create(context, forTidyEvaluation, isEvalOrdinalOnly, axisSets, hasNonEmpties, true);
            } else {
                OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processor setup ( fast NON EMPTY )");
                // hasNonEmpty is always true in this branch.
                return OlapCellProcessorNonEmptyFactory.create(context, forTidyEvaluation, isEvalOrdinalOnly, axisSets, hasNonEmpties, hasNonEmpty);
            }
        }
    }
}
