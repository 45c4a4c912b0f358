/*
 * Axis evaluation context for a sub-select. It passes true to the shared axis constructor and
 * keeps its own slicer, taking the statement's slicer when none is given. That slicer's dimension
 * filter serves both for tuple filtering and for set filtering. The context reports itself as
 * non-static with dynamic-slicer tuple visibility, and it builds a sub-select GF context bound to
 * the chosen slicer. Any dynamic category usage raises an error.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFSubSelectAxisEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapSubSelectAxisEvaluationContext extends OlapAxisEvaluationContext {

    /**
     * The slicer given to the constructor or, if that was null, the statement's slicer; it can
     * still be null when both are absent.
     */
    @Nullable
    private final OlapResSlicer slicer;
    /**
     * Null exactly when slicer is null, otherwise that slicer's dimension filter; both filter
     * getters return it unchanged.
     */
    private final OlapSlicerFilter slicerDimensionFilter;

    public OlapSubSelectAxisEvaluationContext(OlapMdxStatementExecutionContext scontext, @Nullable OlapResSlicer slicer,
                                              OlapAxisInstr axisInstr) {
        super(scontext, axisInstr, true);

        // Falls back to the statement slicer when none is given; the filter below follows the
        // slicer that was chosen.
        this.slicer = (slicer != null) ? slicer : scontext.getSlicer();
        // Tests the field, so the inherited statement slicer also contributes its filter.
        this.slicerDimensionFilter = (this.slicer == null) ? null : this.slicer.getSlicerDimensionFilter();
    }

    @Override
    public String getUsage() {
        return "sub-select";
    }

    @Override
    @Nullable
    public OlapResSlicer getSlicer() {
        return slicer;
    }

    @Override
    @Nullable
    public OlapSlicerFilter getSlicerTupleFilter() {
        return slicerDimensionFilter;
    }

    @Override
    @Nullable
    public OlapSlicerFilter getSlicerTupleFilterForSetFiltering() {
        return slicerDimensionFilter;
    }

    @Override
    public void assertDynamicCategoryUsage(OlapEntityIdentifier id, OlapNonScalarEntity entity) {
        // Always throws, whatever the entity, reporting the identifier and the usage name
        // "sub-select" with the DYNAMIC_CATEGORY_USAGE code.
        throw new OlapEvaluationException(this, OlapErrorCode.DYNAMIC_CATEGORY_USAGE,
                id.asString(), getUsage());
    }

    @Override
    public GFContext createGFContext() {
        // The GF context receives the resolved slicer, so it sees the same one the filter getters
        // are based on.
        return new GFSubSelectAxisEvalContext(this, slicer);
    }

    @Override
    public boolean isStatic() {
        return false;
    }

    @Override
    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return GFEvalTupleVisibility.DYNAMIC_SLICER;
    }

    @Override
    protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
        // The fork receives the already resolved slicer, so when it is non-null the new
        // constructor keeps it as is rather than reading the statement's slicer again.
        return new OlapSubSelectAxisEvaluationContext(statementExecutionContext, slicer, axisInstr);
    }
}
