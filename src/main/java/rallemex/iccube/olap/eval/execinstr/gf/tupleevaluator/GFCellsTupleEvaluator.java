/*
 * Owns the per-cells caches: a calculated tuple cache and a facts tuple cache, both built from the
 * statement context. init works out once, for each axis position of a cell, a dimensionality that
 * decides whether facts values may be cached. getFactsTupleFromCacheX then caches a facts tuple
 * only when its axis dimensionality is empty or avoids one of those. init must run before any
 * lookup. onCellValuesProcessed forwards the end-of-cells notification to both caches.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheKey;
import rallemex.iccube.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCaches;
import rallemex.iccube.olap.eval.execinstr.gf.context.factcache.GFFactsTupleCacheMT;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class GFCellsTupleEvaluator extends GFAbstractTupleEvaluator<GFStatementTupleEvaluator> {
    private final GFCalcTupleCaches calcTupleCache;
    private final GFFactsTupleCacheMT evalCache;

    /**
     * Indexed by axis position; a null entry means that position allows no caching. It stays null
     * altogether when a cell has fewer than two tuples.
     */
    private OlapTupleDimensionality[] axisDim4Facts;

    // length of axisDim4Facts[] to be considered (i.e. with some values)
    private int axisCacheLength;

    /**
     * Written last in init; under the Java memory model, a thread that reads true also sees
     * axisDim4Facts and axisCacheLength.
     */
    private volatile boolean initialized;

    public GFCellsTupleEvaluator(final OlapCellsEvaluationContext cellsEvaluationContext) {
        super(cellsEvaluationContext.getStatementContext().getTupleEvaluator());

        this.calcTupleCache = GFCalcTupleCaches.create(cellsEvaluationContext.getStatementContext());
        this.evalCache = new GFFactsTupleCacheMT(cellsEvaluationContext.getStatementContext());

        this.initialized = false;
    }

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        return false;
    }


    @Override
    protected GFCellsTupleEvaluator resolveCells() {
        return this;
    }

    public void onCellValuesProcessed(final OlapSelectStatementExecutionContext sContext) {
        evalCache.onCellValuesProcessed(sContext);
        calcTupleCache.onCellValuesProcessed(sContext);
    }

    public void init(final OlapTuple[] cell) {
        // Only the first call computes anything; later calls with other cells are ignored.
        if (initialized) {
            return;
        }

        axisCacheLength = 0;

        // With one tuple or none, axisCacheLength stays 0, so lookups use only the
        // empty-dimensionality case.
        if (cell.length > 1) {
            axisDim4Facts = new OlapTupleDimensionality[cell.length];

            // The last position is never computed, so axisDim4Facts[cell.length - 1] stays null.
            for (int i = 0; i < cell.length - 1; i++) {
                axisDim4Facts[i] = calcAxisDim4Cache(cell, i);
            }

            // axisCacheLength becomes one past the last non-null entry. For example, entries [X,
            // null, null] give 1.
            for (int i = cell.length - 1; i >= 0; i--) {
                if (axisDim4Facts[i] != null) {
                    axisCacheLength = i + 1;
                    break;
                }
            }
        }

        initialized = true;
    }

    @Nullable
    private static OlapTupleDimensionality calcAxisDim4Cache(final OlapTuple[] cell, final int current) {
        OlapTupleDimensionality dimensionality = cell[cell.length - 1].getTupleDimensionality();
        for (int i = current + 1; i < cell.length - 2; i++) {
            dimensionality = new OlapTupleDimensionality(dimensionality.unionEx(cell[i].getTupleDimensionality()));
        }

        for (int i = 0; i < current + 1; i++) {
            if (cell[i].getTupleDimensionality().intersects(dimensionality)) {
                return null;
            }
        }

        return dimensionality;
    }

    @Nullable
    protected OlapScalarEntity getFactsTupleFromCacheX(final GFContext context, final GFFactsEvalTuple evalTuple, final Supplier<OlapScalarEntity> supplier) {
        // Precondition: init must have run for this cells evaluation.
        if (!initialized) {
            throw new RuntimeException("internal error: inconsistent cells evaluation (missing initialization)");
        }

        final OlapMeasureMember measure = evalTuple.getMeasure();

        // Three states: null means no setting, and only an explicit false bypasses the cache.
        final Boolean measureCached = measure.isCached();
        if (measureCached != null && !measureCached) {
            final OlapScalarEntity value = supplier.get();

            return value;
        }

        final OlapTupleDimensionality axisMembersDimensionality = evalTuple.getAxisTupleDimensionality();
        // A tuple with no axis members is always cached.
        if (axisMembersDimensionality.isEmpty()) {
            final OlapScalarEntity res = evalCache.getFromCache(context, evalTuple, supplier);

            return res;
        }

        // The first position whose dimensionality misses the tuple's axis members allows caching.
        for (int i = 0; i < axisCacheLength; i++) {
            final OlapTupleDimensionality axisDim4Fact = axisDim4Facts[i];

            if (axisDim4Fact != null && !axisDim4Fact.intersects(axisMembersDimensionality)) {
                final OlapScalarEntity res = evalCache.getFromCache(context, evalTuple, supplier);

                return res;
            }
        }

        // Null tells the caller to compute without this cache.
        return null;
    }

    public boolean isWithGlobalCache(final GFContext context, final OlapCalculatedMember calcMember) {
        // Whether a calculated member uses the global cache is decided entirely by the calc tuple
        // cache.
        final boolean withGlobalCache = calcTupleCache.acceptCalcMember(calcMember);

        return withGlobalCache;
    }

    @Override
    public OlapScalarEntity computeCalcTupleFromStatementCache(final GFContext context, final GFCalcTupleCacheKey tupleKey, final Supplier<OlapScalarEntity> supplier) {
        // Calc values always go through this evaluator's own calc tuple cache.
        final OlapScalarEntity value = calcTupleCache.getValue(context, tupleKey, supplier);

        return value;
    }
}
