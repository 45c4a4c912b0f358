/*
 * Evaluates the single cell of a query with no axes and returns its value, or null when the result
 * holds none. It runs a no-axis cells executor over zero-length emptiness and axis arrays and
 * collects into an evaluation result. It then reads back the value reported by processValues.
 */
package rallemex.iccube.olap.eval.facts.cells;

import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.exception.OlapMdxEvaluationCancelled;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFCellsExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFNoAxisCellsExecutor;
import rallemex.iccube.olap.eval.result.OlapEvalResult;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.select.OlapSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapFactsCellDataEvaluatorForNoAxis {

    private final OlapMdxExecutionPermit permit;
    private final OlapSelectInstr caller;
    private final List<OlapCellProperty> requestCellProperties;

    public OlapFactsCellDataEvaluatorForNoAxis(
        OlapMdxExecutionPermit permit,
        OlapSelectInstr caller,
        List<OlapCellProperty> requestCellProperties
    ) {
        this.permit = permit;
        this.caller = caller;
        this.requestCellProperties = requestCellProperties; // cp requested
    }

    @Nullable
    public OlapEvalResultCellValue evaluateCellValue(
        OlapSelectStatementExecutionContext context,
        OlapEvalResultSi                    Si
    )
        throws OlapMdxEvaluationCancelled
    {
        final OlapEvalResultCellValue  cellValue = doEvaluateCellValue(context, Si);
        return cellValue;
    }

    @Nullable
    private OlapEvalResultCellValue doEvaluateCellValue(
        OlapSelectStatementExecutionContext context,
        OlapEvalResultSi                    Si
    )
        throws OlapMdxEvaluationCancelled
    {
        // Empty arrays describe a query with no axes; ordinal-only evaluation is never requested
        // here.
        final boolean[]          hasNonEmpties = new boolean[0];
        final OlapTupleSet<OlapTuple>[] axesAsSets = new OlapTupleSet[0];
        final boolean      isEvalOrdinalOnly = false;

        //
        // Evaluate
        //
        final GFCellsExecutor executor =
            new GFNoAxisCellsExecutor(
                context,
                permit,
                caller,
                isEvalOrdinalOnly,
                hasNonEmpties,
                axesAsSets,
                requestCellProperties
            );

        // Capped by the context's MDX cell count maximum, like the result of the axis-based
        // evaluator.
        final OlapEvalResult result =
            new OlapEvalResult(
                context.getMdxCellCountMax(),
                hasNonEmpties
            );

        executor.evaluateCellValues(result);


        // A one-element array lets the lambda store the value, since a captured local must be
        // effectively final; if processValues reports several values the last one wins, and if it
        // reports none the method returns null.
        final OlapEvalResultCellValue[] values = new OlapEvalResultCellValue[1];

        result.processValues(context, (resultSi, value) -> values[0] = value);
        return values[0];
    }
}
