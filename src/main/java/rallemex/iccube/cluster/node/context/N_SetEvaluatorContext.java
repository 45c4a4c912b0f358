/*
 * Keeps what one set evaluation needs across many tuples: the measure, its measure group and
 * definition, and one seed bitmap per fact page. The constructor registers the context in its ref
 * and builds the seeds from the init data. evalSetTuple then builds a fresh aggregator helper for
 * each tuple. The per-page accessors and createSetBitmapVisitor expose the seeds and the narrowed
 * rows for that aggregation. Cancellation and drillthrough state are read from the owning request
 * context on each call.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.facts.N_AggregatorHelper;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.facts.N_SetTupleAggregatorHelper;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsEntityAggregators;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapFactory;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapVisitor;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Node-side context of a set evaluation, owned by a request context. At creation the facts of the
 * seed tuple are selected once per fact page; each iterated tuple then only adds the bitmaps of its
 * members in the iterated hierarchies (tupleD).
 */
public class N_SetEvaluatorContext implements N_CancellingContext {
    private final N_MdxRequestContext owner;
    private final S_SetEvaluatorContextRef ref;
    private final OlapMeasureMember measure;
    private final N_MeasureGroup measureGroup;
    private final S_MeasureDef measureDef;
    /**
     * Built once by the measure group from the seed tuple and never reassigned.
     */
    private final List<FactPageBitmap> factPageBitmaps;

    public N_SetEvaluatorContext(N_MdxRequestContext owner, S_SetEvaluatorContextInitData data) {
        this.owner = owner;
        this.ref = data.getRef();
        // Done first, so the ref already points at this context while the measure group is
        // resolved and the seeds are built.
        this.ref.setReferenced(this);

        this.measure = data.getMeasure();
        // Resolved through the owning request's schema context.
        this.measureGroup = owner.getSchemaContext().getMeasureGroup(data.getMeasureGroupRef());
        // As for the regular tuples, the measure definition comes from the first cluster ref.
        this.measureDef = measureGroup.resolveMeasure(measure.getClusterRefs()[0]);
        // Seeds are built from the seed tuple, tupleD, the overwritten hierarchies, the visual
        // totals and the sub-cubes that the owning request resolves from the init data.
        this.factPageBitmaps = measureGroup.createSetSeedBitmap(owner, data.getTupleDef(), data.getTupleD(),
                data.getOverwrittenHierarchies(), data.getVisualTotals(), owner.resolveRequestSubCubes(data.getSubCubes()));
    }

    public S_SetEvaluatorContextRef getRef() {
        return ref;
    }

    public N_MdxRequestContext getRequestContext() {
        return owner;
    }

    @Override
    public boolean isCancelling() {
        return owner.isCancelling();
    }

    public boolean isDrillthroughActive() {
        return owner.isDrillthroughActive();
    }

    public OlapMeasureMember getMeasure() {
        return measure;
    }

    public S_MeasureDef getMeasureDef() {
        return measureDef;
    }

    public int getFactPageBitmapCount() {
        return factPageBitmaps.size();
    }

    /**
     * Valid indexes run from 0 to getFactPageBitmapCount() - 1; the list throws outside that
     * range.
     */
    public FactPageBitmap getFactPageBitmap(int index) {
        return factPageBitmaps.get(index);
    }

    /**
     * Aggregates the measure over the facts of the seed narrowed by the iterated tuple.
     */
    public OlapScalarEntity evalSetTuple(GFContext gfContext, S_FactTupleDef tupleDef) {
        // A new helper on every call; this context's fields are only read, so the same seeds serve
        // every tuple.
        N_AggregatorHelper helper = new N_SetTupleAggregatorHelper(this, gfContext, measureGroup, tupleDef);
        // The aggregator is chosen from the helper's aggregation type and then aggregates through
        // that same helper.
        return OlapFactsEntityAggregators.regularEntityAggregator(helper.getAggregationType()).aggregate(helper);
    }

    /**
     * The seed bitmap of one fact page; a null seed means the whole page.
     */
    public static class FactPageBitmap {
        /**
         * Indexed by iterated-hierarchy index; a tuple member whose bit is clear is skipped.
         */
        private final OlapBitSet tupleD;
        @Nullable
        private final OlapFactsBitmap seed;
        public final N_FactPage factPage;

        public FactPageBitmap(OlapBitSet tupleD, @Nullable OlapFactsBitmap seed, N_FactPage factPage) {
            this.tupleD = tupleD;
            this.seed = seed;
            this.factPage = factPage;
        }

        public int getNumberOfRows() {
            return factPage.getNumberOfRows();
        }

        public OlapScalarEntityFactColumn getColumn(S_MeasureDef measureDef) {
            return factPage.getColumn(measureDef);
        }

        /**
         * The seed and the bitmaps of the tuple's members whose hierarchy is iterated. Nothing
         * added (noAdds) means every row of the page.
         */
        public IFactsBitmapAndTor createSetBitmap(N_SetEvaluatorContext context, S_FactTupleDef tupleDef) {
            // The and-tor is sized to this page's row count, so every bitmap added must be one of
            // this page's bitmaps.
            IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor(factPage.getNumberOfRows());
            if (seed != null) {
                andTor.add(seed);
            }
            N_MdxRequestContext requestContext = context.getRequestContext();
            // Example: with only bit 1 set in tupleD, a tuple with members in hierarchies 0 and 1
            // adds only the bitmap of its hierarchy-1 member, giving seed AND that bitmap.
            tupleDef.forEach((type, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                if (!tupleD.get(iHierarchyIndex)) {
                    return;
                }
                OlapFactsBitmap bitmap = null;
                // Standard members use the page's own bitmap, and category members use the request
                // context's bitmap for that scope and cache id. Any other type adds nothing.
                if (type.isStandard()) {
                    bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
                } else if (type.isCategory()) {
                    bitmap = requestContext.getOrCreateCategoryBitmap(factPage, info.scope, hierarchyIndex, memberIndex, info.cacheId);
                }
                // A null bitmap adds nothing, which leaves the result wider rather than empty.
                if (bitmap != null) {
                    andTor.add(bitmap);
                }
            });
            return andTor;
        }

        public OlapFactsBitmapVisitor createSetBitmapVisitor(N_SetEvaluatorContext context, S_FactTupleDef tupleDef) {
            IFactsBitmapAndTor andTor = createSetBitmap(context, tupleDef);
            // With no seed and no iterated member, there is nothing to intersect, so an all-ones
            // bitmap of the page's row count stands for every row.
            if (andTor.noAdds()) {
                return OlapFactsBitmapFactory.facts_createBitmapAllOnes(factPage.getNumberOfRows());
            }
            return andTor;
        }
    }
}
