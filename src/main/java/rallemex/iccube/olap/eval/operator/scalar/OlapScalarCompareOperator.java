/*
 * Fills the shared OlapScalarOperators registry with compare functions keyed by the classes of the
 * left and right scalar entities, each returning a negative, zero or positive int. Empty entities
 * count as 0 against numbers and as false against booleans. They sort below any date, date-time,
 * string or comparable vector. Booleans meet numbers as 1.0 or 0.0, and a date-time meets a date
 * through its date part only. INVALID throws OlapScalarMissingOperatorException for any pair it is
 * given.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericWithUnitEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;

public class OlapScalarCompareOperator {

    /**
     * Throws for whatever pair it receives instead of returning an order, naming the compare
     * operation and both entities.
     */
    protected static final Compare INVALID = (ent1, ent2) -> {
        throw new OlapScalarMissingOperatorException("compare", ent1, ent2);
    };

    /**
     * Each ordered pair of classes is registered on its own, so both directions are written out.
     * Two empty entities are equal, and numeric pairs use Double.compare, so NaN sorts above every
     * number and -0.0 below 0.0.
     */
    protected static void register() {
        //Empty
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, (Compare<OlapEmptyEntity, OlapEmptyEntity>) (ent1, ent2) -> 0);
        //Numeric
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, (Compare<OlapNumericEntity, OlapNumericEntity>) (ent1, ent2) -> Double.compare(ent1.value(), ent2.value()));
        // An empty side stands for 0: compare(Numeric(-2), Empty) is Double.compare(-2, 0) = -1,
        // and compare(Empty, Numeric(3)) is also -1.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, (Compare<OlapNumericEntity, OlapEmptyEntity>) (ent1, ent2) -> Double.compare(ent1.value(), 0));
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, (Compare<OlapEmptyEntity, OlapNumericEntity>) (ent1, ent2) -> Double.compare(0, ent2.value()));
        //Numeric --- Boolean
        OlapScalarOperators.register(OlapNumericEntity.class, OlapBooleanEntity.class, (Compare<OlapNumericEntity, OlapBooleanEntity>) (ent1, ent2) -> Double.compare(ent1.value(), toNumeric(ent2)));
        // Booleans go through toNumeric, so compare(Boolean(true), Numeric(0.5)) is
        // Double.compare(1.0, 0.5) = 1.
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapNumericEntity.class, (Compare<OlapBooleanEntity, OlapNumericEntity>) (ent1, ent2) -> Double.compare(toNumeric(ent1), ent2.value()));
        //NumericWithUnit
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapNumericWithUnitEntity.class, (Compare<OlapNumericWithUnitEntity, OlapNumericWithUnitEntity>) (ent1, ent2) -> Double.compare(ent1.value(), ent2.value()));
        //NumericWithUnit --- Numeric
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapNumericEntity.class, (Compare<OlapNumericWithUnitEntity, OlapNumericEntity>) (ent1, ent2) -> Double.compare(ent1.value(), ent2.value()));
        // Here, and for two unit values, only value() is compared; the units play no part in the
        // order.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericWithUnitEntity.class, (Compare<OlapNumericEntity, OlapNumericWithUnitEntity>) (ent1, ent2) -> Double.compare(ent1.value(), ent2.value()));
        // Empty again stands for 0 against a value with a unit.
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapEmptyEntity.class, (Compare<OlapNumericWithUnitEntity, OlapEmptyEntity>) (ent1, ent2) -> Double.compare(ent1.value(), 0));
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericWithUnitEntity.class, (Compare<OlapEmptyEntity, OlapNumericWithUnitEntity>) (ent1, ent2) -> Double.compare(0, ent2.value()));
        //NumericWithUnit --- Boolean
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapBooleanEntity.class, (Compare<OlapNumericWithUnitEntity, OlapBooleanEntity>) (ent1, ent2) -> Double.compare(ent1.value(), toNumeric(ent2)));
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapNumericWithUnitEntity.class, (Compare<OlapBooleanEntity, OlapNumericWithUnitEntity>) (ent1, ent2) -> Double.compare(toNumeric(ent1), ent2.value()));
        //Date
        OlapScalarOperators.register(OlapDateEntity.class, OlapDateEntity.class, (Compare<OlapDateEntity, OlapDateEntity>) (ent1, ent2) -> ent1.value().compareTo(ent2.value()));
        // Any date sorts above empty and empty below any date, without looking at the date itself.
        OlapScalarOperators.register(OlapDateEntity.class, OlapEmptyEntity.class, (Compare<OlapDateEntity, OlapEmptyEntity>) (ent1, ent2) -> +1);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDateEntity.class, (Compare<OlapEmptyEntity, OlapDateEntity>) (ent1, ent2) -> -1);
        //DateTime
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapDateTimeEntity.class, (Compare<OlapDateTimeEntity, OlapDateTimeEntity>) (ent1, ent2) -> ent1.value().compareTo(ent2.value()));
        //Date --- DateTime
        OlapScalarOperators.register(OlapDateEntity.class, OlapDateTimeEntity.class, (Compare<OlapDateEntity, OlapDateTimeEntity>) (ent1, ent2) -> ent1.value().compareTo(ent2.value().toLocalDate()));
        // The date-time is cut to its date first, so a date-time at any hour of a day compares
        // equal (0) to that day's date.
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapDateEntity.class, (Compare<OlapDateTimeEntity, OlapDateEntity>) (ent1, ent2) -> ent1.value().toLocalDate().compareTo(ent2.value()));
        // A date-time sorts above empty and empty below it.
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapEmptyEntity.class, (Compare<OlapDateTimeEntity, OlapEmptyEntity>) (ent1, ent2) -> +1);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDateTimeEntity.class, (Compare<OlapEmptyEntity, OlapDateTimeEntity>) (ent1, ent2) -> -1);
        //Date --- Empty
        OlapScalarOperators.register(OlapDateEntity.class, OlapEmptyEntity.class, (Compare<OlapDateEntity, OlapEmptyEntity>) (ent1, ent2) -> +1);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDateEntity.class, (Compare<OlapEmptyEntity, OlapDateEntity>) (ent1, ent2) -> -1);
        //String
        OlapScalarOperators.register(OlapStringEntity.class, OlapStringEntity.class, (Compare<OlapStringEntity, OlapStringEntity>) (ent1, ent2) -> ent1.value().compareTo(ent2.value()));
        // Any string sorts above empty and empty below any string.
        OlapScalarOperators.register(OlapStringEntity.class, OlapEmptyEntity.class, (Compare<OlapStringEntity, OlapEmptyEntity>) (ent1, ent2) -> +1);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapStringEntity.class, (Compare<OlapEmptyEntity, OlapStringEntity>) (ent1, ent2) -> -1);
        //Boolean
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapBooleanEntity.class, (Compare<OlapBooleanEntity, OlapBooleanEntity>) (ent1, ent2) -> Boolean.compare(ent1.value(), ent2.value()));
        // Empty counts as false and Boolean.compare puts false before true, so
        // compare(Boolean(true), Empty) = 1 and compare(Boolean(false), Empty) = 0.
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapEmptyEntity.class, (Compare<OlapBooleanEntity, OlapEmptyEntity>) (ent1, ent2) -> Boolean.compare(ent1.value(), false));
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapBooleanEntity.class, (Compare<OlapEmptyEntity, OlapBooleanEntity>) (ent1, ent2) -> Boolean.compare(false, ent2.value()));
        //Empty --- ComparableVector
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapComparableVectorEntity.class, (Compare<OlapEmptyEntity, OlapComparableVectorEntity>) (ent1, ent2) -> -1);
        // Comparable vectors sort above empty; two vectors are ordered by
        // OlapComparableVectorEntity.compare.
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapEmptyEntity.class, (Compare<OlapComparableVectorEntity, OlapEmptyEntity>) (ent1, ent2) -> +1);
        //ComparableVector
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapComparableVectorEntity.class, (Compare<OlapComparableVectorEntity, OlapComparableVectorEntity>) OlapComparableVectorEntity::compare);
    }

    /**
     * Maps true to 1.0 and false to 0.0 so booleans can join numeric comparisons.
     */
    private static double toNumeric(OlapBooleanEntity ent1) {
        return ent1.value() ? 1.0d : 0.0d;
    }

    /**
     * Typed compare function for one pair of entity classes; the sign of the result gives the
     * order of ent1 relative to ent2.
     */
    protected interface Compare<T extends OlapScalarEntity, P extends OlapScalarEntity> {
        int compare(T ent1, P ent2);
    }
}
