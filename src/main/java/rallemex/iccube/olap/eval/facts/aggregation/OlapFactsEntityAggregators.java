/*
 * Maps each aggregation type to a strategy that turns an N_AggregatorHelper into a scalar result.
 * A static table indexed by the type's ordinal is filled once. Types not listed share an
 * aggregator that throws. Every strategy runs through the final aggregate method, which passes the
 * raw result through helper.toEmptyZeroIfNeeded. A separate single aggregator serves measure
 * vectors and accepts only sum-kind types.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.cluster.node.facts.N_AggregatorHelper;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapCountAggrEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Arrays;

public class OlapFactsEntityAggregators {

    /**
     * Has one slot more than there are types; lookups by ordinal never reach that last slot, which
     * keeps the not-supported entry.
     */
    private static final OlapFactsEntityAggregator[] REGULAR_AGGREGATORS =
            new OlapFactsEntityAggregator[OlapAggregationType.values().length + 1];
    private static final OlapFactsEntityAggregator MEASURE_VECTOR_AGGREGATOR =
            new OlapFactsMeasureVectorEntityAggregator();

    static {
        // One shared not-supported instance fills every slot first, so any type that is not
        // assigned below throws when it is aggregated.
        Arrays.fill(REGULAR_AGGREGATORS, new OlapFactsNotSupportedEntityAggregator());

        REGULAR_AGGREGATORS[OlapAggregationType.SUM.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.SUM_HIGH_PRECISION.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.MIN.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.MAX.ordinal()] = new OlapFactsDefaultEntityAggregator();

        REGULAR_AGGREGATORS[OlapAggregationType.AVG_LEAVES.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.DISTINCT_COUNT.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.SUM_SQUARE.ordinal()] = new OlapFactsDefaultEntityAggregator();

        REGULAR_AGGREGATORS[OlapAggregationType.VECTOR.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.VECTOR_SORTED.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.VECTOR_UNIQUE.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.VECTOR_ROW_NUMBER.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.TABLE_ROW_NUMBER.ordinal()] = new OlapFactsDefaultEntityAggregator();

        // Open, close, children and unary-operator types are all aggregated here as plain SUM;
        // their special behaviour belongs to the rollup step.
        REGULAR_AGGREGATORS[OlapAggregationType.OPEN.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.CLOSE.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.OPEN_NO_EMPTY.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.CLOSE_NO_EMPTY.ordinal()] = new OlapFactsSumEntityAggregator();

        REGULAR_AGGREGATORS[OlapAggregationType.AVG_CHILDREN.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.SUM_CHILDREN.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.UNARY_OPERATOR.ordinal()] = new OlapFactsSumEntityAggregator();

        REGULAR_AGGREGATORS[OlapAggregationType.COUNT.ordinal()] = new OlapFactsCountEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.NO_EMPTY.ordinal()] = new OlapFactsNoEmptyEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.NO_EMPTY_ROWS.ordinal()] = new OlapFactsNoEmptyRowsEntityAggregator();

        REGULAR_AGGREGATORS[OlapAggregationType.NONE.ordinal()] = new OlapFactsNoneEntityAggregator();
    }

    /**
     * Never returns null for a valid type, because every slot is filled in the static block.
     */
    public static OlapFactsEntityAggregator regularEntityAggregator(OlapAggregationType aggregationType) {
        OlapFactsEntityAggregator res;
        res = REGULAR_AGGREGATORS[aggregationType.ordinal()];
        return res;
    }

    public static OlapFactsEntityAggregator measureVectorEntityAggregator() {
        return MEASURE_VECTOR_AGGREGATOR;
    }

    public static abstract class OlapFactsEntityAggregator {

        public boolean isDefault() {
            return false;
        }

        /**
         * Final so that every subclass result gets the same empty/zero treatment from the helper.
         */
        public final OlapScalarEntity aggregate(N_AggregatorHelper helper) {
            OlapScalarEntity scalar = doAggregate(helper);
            OlapScalarEntity res = helper.toEmptyZeroIfNeeded(scalar);
            return res;
        }

        protected abstract OlapScalarEntity doAggregate(N_AggregatorHelper helper);

    }

    private static final class OlapFactsDefaultEntityAggregator extends OlapFactsEntityAggregator {

        @Override
        public boolean isDefault() {
            return true;
        }

        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            OlapAggregationType aggregationType = helper.getAggregationType();
            OlapScalarEntity res = helper.aggregate(aggregationType);
            return res;
        }

    }

    private static final class OlapFactsSumEntityAggregator extends OlapFactsEntityAggregator {

        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            OlapScalarEntity res = helper.aggregate(OlapAggregationType.SUM);
            return res;
        }

    }

    private static final class OlapFactsCountEntityAggregator extends OlapFactsEntityAggregator {

        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            // The cardinality shortcut applies only when drillthrough is off and hasNulls is
            // false; otherwise the helper does a full COUNT.
            if (helper.isDrillthroughActive() || helper.hasNulls()) {
                OlapScalarEntity res = helper.aggregate(OlapAggregationType.COUNT);
                return res;
            } else {
                long count = helper.cardinality();
                // For example, a cardinality of 0 gives the empty entity and 5 gives a count
                // entity of 5.
                OlapScalarEntity res = count == 0L ? OlapEmptyEntity.INSTANCE : new OlapCountAggrEntity(count);
                return res;
            }
        }

    }

    private static final class OlapFactsNoEmptyEntityAggregator extends OlapFactsEntityAggregator {

        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            // Without drillthrough and without nulls, emptiness depends only on helper.isNoEmpty:
            // a non-empty selection gives a non-empty result.
            if (helper.isDrillthroughActive() || helper.hasNulls()) {
                OlapScalarEntity res = helper.aggregate(OlapAggregationType.NO_EMPTY);
                return res;
            } else {
                boolean noEmpty = helper.isNoEmpty();
                OlapScalarEntity res = OlapEmptyEntity.asEmpty(!noEmpty);
                return res;
            }
        }

    }

    private static final class OlapFactsNoEmptyRowsEntityAggregator extends OlapFactsEntityAggregator {

        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            // Unlike NO_EMPTY, this does not look at hasNulls; only drillthrough forces the full
            // aggregation.
            if (helper.isDrillthroughActive()) {
                OlapScalarEntity res = helper.aggregate(OlapAggregationType.NO_EMPTY_ROWS);
                return res;
            } else {
                boolean noEmpty = helper.isNoEmpty();
                OlapScalarEntity res = OlapEmptyEntity.asEmpty(!noEmpty);
                return res;
            }
        }

    }

    private static final class OlapFactsNoneEntityAggregator extends OlapFactsEntityAggregator {

        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            long cardinality = helper.cardinality();
            // A value is produced only when exactly one row is selected: 0 rows or 3 rows give
            // empty, and 1 row gives that row's SUM.
            if (cardinality != 1) {
                if (helper.isDrillthroughActive()) {
                    // Under drillthrough, SUM still runs even though its result is discarded and
                    // empty is returned.
                    helper.aggregate(OlapAggregationType.SUM);
                }
                return OlapEmptyEntity.INSTANCE;
            } else {
                OlapScalarEntity res = helper.aggregate(OlapAggregationType.SUM);
                return res;
            }
        }

    }

    private static final class OlapFactsNotSupportedEntityAggregator extends OlapFactsEntityAggregator {

        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            OlapAggregationType type = helper.getAggregationType();
            String measureName = helper.getMeasureName();
            // The message names both the type and the measure so the bad mapping can be found.
            throw new RuntimeException("internal error: the aggregation type [" +
                    type + "] is not supported (measure : " + measureName + ")");
        }

    }

    private static final class OlapFactsMeasureVectorEntityAggregator extends OlapFactsEntityAggregator {

        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            OlapAggregationType aggregationType = helper.getAggregationType();
            // Measure vectors allow only types whose isSum is true; any other type throws before
            // aggregation.
            if (!aggregationType.isSum()) {
                throw new RuntimeException("internal error: inconsistent measures-vector processing [" + aggregationType.name() + "]");
            }
            OlapScalarEntity res = helper.aggregate(aggregationType);
            return res;
        }

    }

}
