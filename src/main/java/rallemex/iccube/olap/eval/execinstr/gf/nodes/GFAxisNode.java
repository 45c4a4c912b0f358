/*
 * Evaluates the expression placed on a query axis and turns its result into the tuple set that
 * axis will use. The content node runs first. A result that converts to a set may be narrowed by
 * the context's axis dimension filter, and a FILTER BY axis records the result back into the
 * context. MDX null becomes the null entity, and so does a neutral-element set outside a
 * subselect. A dimension, or any other entity that cannot become a set, is reported as an
 * execution error, except that a subcube passes through unchanged inside a subselect.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFAxisEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFAxisTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStatementTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFAxisNode extends GFNode {
    private final OlapAxisInstr instr;
    private final GFNode        content;

    public GFAxisNode(boolean markedForValueEvaluation, OlapAxisInstr instr, GFNode content) {
        super(false);

        this.instr = instr;
        this.content = content;
    }

    @Override
    public GFTupleEvaluator getTupleEvaluator(GFContext context) {
        // A new axis evaluator is created on each call, built around the statement-wide tuple
        // evaluator taken from the statement execution context.
        OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();

        GFStatementTupleEvaluator tupleEvaluator = sContext.getTupleEvaluator();
        GFAxisTupleEvaluator evaluator = new GFAxisTupleEvaluator(tupleEvaluator);

        return evaluator;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return instr.getMdxForDrillthrough();
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        // The axis reports whatever dimensionality its content reports, including null when the
        // content cannot state one.
        return content.getTupleDimensionality();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);

        content.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Callers must pass an axis evaluation context; any other GFContext fails here with a
        // ClassCastException.
        GFAxisEvalContext axisContext = (GFAxisEvalContext) context;

        OlapEntity axis = content.execute(axisContext, evaluator);

        if (axis.isMdxNull()) {
            return OlapNullEntity.INSTANCE;
        }

        if (axis.isToSetApplicable(axisContext.getPrepareContext())) {
            OlapTupleSet<? extends OlapTuple> asSet = axis.toSet(axisContext.getPrepareContext());

            // Inside a subselect a neutral-element set is kept and returned as a set; on an
            // ordinary axis it is replaced by the null entity.
            if (!axisContext.isSubSelect() && asSet.isNeutralElement()) {
                return OlapNullEntity.INSTANCE;
            }

            OlapTupleFilter tupleFilter = axisContext.createDimensionFilterForAxisFiltering();

            OlapTupleSet<? extends OlapTuple> res;
            // A null filter means no axis filtering applies. Otherwise the set's iterator is
            // wrapped in a filtering iterator and rebuilt into a set, so only tuples the filter
            // accepts reach the axis.
            if (tupleFilter != null) {
                OlapIterator<? extends OlapTuple> filtered =
                    OlapIteratorFactory.filter(asSet.getIterator(false), tupleFilter.asOlapTupleIteratorFilter());
                res = OlapSetFactory.instance(filtered);
            } else {
                res = asSet;
            }

            // Only FILTER BY axes record their set in the context, and the recorded set is the one
            // after dimension filtering.
            if (instr.isFromFilterBy()) {
                axisContext.addFilterByInfo(res);
            }

            return res;
        }

        // A dimension reaches this point only because toSet was not applicable to it; the error
        // names the dimension in its log form.
        if (axis instanceof OlapDimension) {
            return (OlapEntity) onExecutionError(
                createErrorContext(axisContext),
                OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY,
                ONames.uname4Log((OlapDimension) axis));
        }

        // Subcube results are accepted only in subselects; on a normal axis they fall through to
        // the type-mismatch error below.
        if (axis instanceof OlapSubCubeEntity && axisContext.isSubSelect()) {
            return axis;
        }

        // The mismatch error labels the expected type as "axis(name)" using the instruction's
        // name, and the actual type by the entity's friendly type name.
        return (OlapEntity) onTypeMismatchError(
            createErrorContext(axisContext),
            "axis(" + instr.getName() + ")",
            axis.getFriendlyTypeName());
    }

    /**
     * Error contexts are built by the axis instruction from the evaluation context's locale, name
     * context and dimensionality-check flag.
     */
    private IOlapEvaluationExceptionContext createErrorContext(GFContext context) {
        return instr.createErrorContext(context.getLocale(), context.getNameContext(), context.isDimensionalityCheck());
    }

    @Override
    public String toStringForDebugger() {
        return instr.toStringForDebugger();
    }
}
