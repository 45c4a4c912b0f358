/*
 * Evaluates the cell properties requested for one cell into an array aligned with the request
 * list, optionally bracketed by listener events. Each property is evaluated separately, so a
 * failure is stored as an error entity in its slot while the other properties are still computed.
 * Off axes every property is evaluated; on axes only the cell ordinal and the value are, and the
 * other slots stay null.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.scalar.OlapErrorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

public abstract class GFCellPropertiesHelper {

    /**
     * The result array is always as long as the requested property list.
     */
    public static OlapScalarEntity[] evalRequestedCellProperties(GFCellPropertyEvalContext context) {
        OlapInstrExecListener listener = context.getInstrExecListener();
        if (listener != null) {
            listener.beginCellProperties();
        }
        OlapScalarEntity[] res = doEvalRequestedCellProperties(context);
        if (listener != null) {
            listener.endCellProperties();
        }
        return res;
    }

    private static OlapScalarEntity[] doEvalRequestedCellProperties(GFCellPropertyEvalContext context) {
        List<OlapCellProperty> requestedCellProperties = context.getRequestedCellProperties();
        int propertyCount = requestedCellProperties.size();
        // Slots start as null, and a slot stays null when its property is skipped or when the cell
        // tuple is not OK.
        OlapScalarEntity[] pvalues = new OlapScalarEntity[propertyCount];
        OlapTuple cellTuple = context.getCellTuple();
        // When the cell tuple is not OK, no property is evaluated and an all-null array is
        // returned.
        if (cellTuple.isOK()) {
            for (int idx = 0; idx < propertyCount; idx++) {
                OlapCellProperty property = requestedCellProperties.get(idx);
                // References are cleared before each property so that one evaluation's state does
                // not leak into the next.
                context.clearReferences();
                try {
                    safeEval(context, pvalues, idx, property);
                } catch (OlapEvaluationException ex) {
                    // called for each error property
                    OlapLoggers.MDX_EVALUATION.error("[mdx] cell on error", ex);
                    // The error entity goes in this slot only; the loop continues with the
                    // remaining properties.
                    pvalues[idx] = new OlapErrorEntity(ex);
                }
            }
        }

        return pvalues;
    }

    private static void safeEval(GFCellPropertyEvalContext context, OlapScalarEntity[] pvalues, int idx, OlapCellProperty property) {
        try {
            OlapMdxStatementExecutionContext scontext = context.getStatementExecutionContext();
            // Off axes, every requested property is computed; on axes, only cell ordinal and value
            // are computed and other slots are left untouched.
            if (!scontext.isOnAxes()) {
                // not on axes : eval all props
                OlapScalarEntity cellValue = context.getCellValueAsScalar();
                pvalues[idx] = property.eval(context, cellValue);
            } else if (property.isCellOrdinal() || property.isValue()) {
                OlapScalarEntity cellValue = context.getCellValueAsScalar();
                pvalues[idx] = property.eval(context, cellValue);
            }
        } catch (RuntimeException ex) {
            // Wraps any runtime failure with the property name and message as a cell-property
            // evaluation error, which the per-property catch in the caller turns into an error
            // entity.
            throw new OlapEvaluationException(ex,
                new OlapError(OlapErrorCode.CELL_PROPERTY_EVAL_ERROR, property.getName(), ex.getMessage()));
        }
    }

}
