/*
 * Picks a rollup processor from a measure's hierarchy aggregation type and evaluates fact tuples
 * through it. A static table indexed by ordinal gives special processors to seven types. All other
 * types share one default processor instance. Measure vectors may use only the default processor:
 * evalTuple throws otherwise, and isAggregationForMeasureVectorSupported requires both the type's
 * own flag and a default processor.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.facts.aggregation.rollup.OlapAvgChildrenRollupProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.rollup.OlapCloseNoEmptyRollupProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.rollup.OlapCloseRollupProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.rollup.OlapDefaultRollupProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.rollup.OlapOpenNoEmptyRollupProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.rollup.OlapOpenRollupProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.rollup.OlapScalarEntityRollupProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.rollup.OlapSumChildrenRollupProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.rollup.OlapUnaryOperatorProcessor;

import java.util.Arrays;

public abstract class OlapFactsRollupSolver {

    /**
     * Sized exactly to the number of types, so every ordinal has an entry.
     */
    private static final OlapScalarEntityRollupProcessor[] rollupProcessors =
            new OlapScalarEntityRollupProcessor[OlapAggregationType.values().length];

    static {
        // All types not overridden below share this single default instance.
        Arrays.fill(rollupProcessors, new OlapDefaultRollupProcessor());

        rollupProcessors[OlapAggregationType.AVG_CHILDREN.ordinal()] = new OlapAvgChildrenRollupProcessor();
        rollupProcessors[OlapAggregationType.SUM_CHILDREN.ordinal()] = new OlapSumChildrenRollupProcessor();

        rollupProcessors[OlapAggregationType.OPEN.ordinal()] = new OlapOpenRollupProcessor();
        rollupProcessors[OlapAggregationType.CLOSE.ordinal()] = new OlapCloseRollupProcessor();

        rollupProcessors[OlapAggregationType.OPEN_NO_EMPTY.ordinal()] = new OlapOpenNoEmptyRollupProcessor();
        rollupProcessors[OlapAggregationType.CLOSE_NO_EMPTY.ordinal()] = new OlapCloseNoEmptyRollupProcessor();

        rollupProcessors[OlapAggregationType.UNARY_OPERATOR.ordinal()] = new OlapUnaryOperatorProcessor();
    }

    /**
     * Private constructor on an abstract class: no instances exist and all access is static.
     */
    private OlapFactsRollupSolver() {
    }

    public static OlapScalarEntity evalTuple(GFContext context, GFFactsEvalTuple evalTuple) {
        OlapMeasureMember measure = evalTuple.getMeasure();
        // The lookup uses the hierarchy aggregation type, which may differ from the type used when
        // aggregating facts.
        OlapAggregationType aggregationType = measure.getHierarchyAggregationType();
        OlapScalarEntityRollupProcessor rollupProcessor = rollupProcessors[aggregationType.ordinal()];
        // For example, a measure vector whose hierarchy type is CLOSE finds a special processor
        // and fails here before any evaluation.
        if (measure.isMeasureVector() && !rollupProcessor.isDefault()) {
            throw new RuntimeException("internal error: inconsistent multi-column evaluation");
        }
        OlapScalarEntity res;
        res = rollupProcessor.evalTuple(context, evalTuple);
        return res;
    }

    public static boolean isAggregationForMeasureVectorSupported(OlapAggregationType aggregation) {
        if (!aggregation.isAggregationForMeasureVectorSupported()) {
            return false;
        }
        // Both tests must pass; a type flagged as supporting measure vectors still returns false
        // if its slot holds a special processor.
        OlapScalarEntityRollupProcessor processor = rollupProcessors[aggregation.ordinal()];
        return processor.isDefault();
    }

    public static boolean isDefaultRollupProcessor(OlapMeasureMember measure) {
        return isDefaultRollupProcessor(measure.getHierarchyAggregationType());
    }

    public static boolean isDefaultRollupProcessor(OlapAggregationType aggregationType) {
        OlapScalarEntityRollupProcessor rollupProcessor = rollupProcessors[aggregationType.ordinal()];
        return rollupProcessor.isDefault();
    }

}
