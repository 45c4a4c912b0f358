/*
 * Evaluates the cell values of a select statement, either into an axis-based result or into a tidy
 * table. The constructor keeps the permit, the calling instruction, the per-axis emptiness flags,
 * the requested cell properties and the ordinal-only flag. Each of the two public methods builds a
 * fresh regular cells executor from those fields plus the context and axis sets. It then builds
 * the matching result container, lets the executor fill it and returns it. No state changes
 * between calls, so both methods can be called repeatedly on one instance.
 */
package rallemex.iccube.olap.eval.facts.cells;

import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.exception.OlapMdxEvaluationCancelled;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFCellsExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFRegularCellsExecutor;
import rallemex.iccube.olap.eval.result.OlapEvalResult;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.OlapSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

public class OlapFactsCellDataEvaluator {

    private final OlapMdxExecutionPermit permit;
    private final OlapSelectInstr caller;
    /**
     * Stored as given, not copied, and handed to both the executor and the result of every
     * evaluation made by this instance.
     */
    private final boolean[] hasNonEmpties;
    private final List<OlapCellProperty> requestCellProperties;
    private final boolean isEvalOrdinalOnly;

    public OlapFactsCellDataEvaluator(
        OlapMdxExecutionPermit permit,
        OlapSelectInstr caller,
        boolean[] hasNonEmpties,
        List<OlapCellProperty> requestCellProperties,
        boolean isEvalOrdinalOnly
    ) {
        this.permit = permit;
        this.caller = caller;
        this.hasNonEmpties = hasNonEmpties;                 // emptiness per axis
        this.requestCellProperties = requestCellProperties; // cp requested
        this.isEvalOrdinalOnly = isEvalOrdinalOnly;         // 'ordinal' only evaluation request
    }

    /**
     * Sizes the result by the context's maximum MDX cell count; the executor writes into it and
     * may throw the cancellation exception, in which case no result is returned.
     */
    public OlapEvalResult evaluateCellValues(OlapSelectStatementExecutionContext context, OlapTupleSet<OlapTuple>[] axesAsSets)
        throws OlapMdxEvaluationCancelled
    {
        //
        // Evaluate
        //
        GFCellsExecutor executor =
            new GFRegularCellsExecutor(
                context,
                permit,
                caller,
                isEvalOrdinalOnly,
                hasNonEmpties,
                axesAsSets,
                requestCellProperties
            );
        final OlapEvalResult result =
            new OlapEvalResult(
                context.getMdxCellCountMax(),
                hasNonEmpties
            );

        executor.evaluateCellValues(result);
        return result;
    }

    public OlapResMdxTidyTable evaluateCellValuesT(
        OlapSelectStatementExecutionContext context,
        OlapAxisInstr[] axisInstrs,
        OlapTupleSet<OlapTuple>[] axesAsSets,
        String cubeName
    )
        throws OlapMdxEvaluationCancelled
    {
        //
        // Evaluate
        //
        GFCellsExecutor executor =
            new GFRegularCellsExecutor(
                context,
                permit,
                caller,
                isEvalOrdinalOnly,
                hasNonEmpties,
                axesAsSets,
                requestCellProperties
            );
        // Four context limits bound the tidy table: rows, columns, cells and the NE cell count,
        // passed to the table in that order.
        final int tidyMaxRowCount = context.getTidyMaxRowCount();
        final int tidyMaxColumnCount = context.getTidyMaxColumnCount();
        final int tidyMaxCellCount = context.getTidyMaxCellCount();
        final int tidyMaxCellCountNE = context.getTidyMaxCellCountNE();

        // Unlike the axis-based result, the table also needs the axis instructions and cube name,
        // and it receives the requested properties and the ordinal-only flag directly.
        final OlapResMdxTidyTable result =
            new OlapResMdxTidyTable(
                context,
                tidyMaxRowCount, tidyMaxColumnCount, tidyMaxCellCount, tidyMaxCellCountNE,
                caller,
                axisInstrs,
                cubeName,
                requestCellProperties,
                isEvalOrdinalOnly
            );

        executor.evaluateCellValues(result);
        return result;
    }
}
