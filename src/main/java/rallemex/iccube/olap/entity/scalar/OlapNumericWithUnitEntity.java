/*
 * Numeric scalar tagged with a unit string that is appended when the value is formatted. Sum and
 * minus between two unit entities go ahead only when the units are equal, and they keep the unit
 * through the overridden withNewValue; otherwise the result is an error entity or the empty
 * entity, depending on errorOnMismatch. Multiply and divide return plain non-constant R8 numbers
 * with no unit.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

public class OlapNumericWithUnitEntity extends OlapNumericEntity {
    public static int operatorIndex = OlapScalarOperators.createIndex(OlapNumericWithUnitEntity.class);

    private final String unit;
    private final boolean errorOnMismatch;

    @SuppressWarnings("SameParameterValue")
    public OlapNumericWithUnitEntity(CdXmlaSchemaType kind, double value, boolean constant, String unit, boolean errorOnMismatch) {
        super(kind, value, constant);
        // A null unit is stored as empty, so two entities built with null units match each other.
        this.unit = unit == null ? "" : unit;
        this.errorOnMismatch = errorOnMismatch;
    }

    public OlapNumericWithUnitEntity(double v, String unit, boolean errorOnMismatch) {
        this(DOUBLE_TYPE, v, true, unit, errorOnMismatch);
    }

    @Override
    public int getOperatorIndex() {
        return operatorIndex;
    }

    public String getUnit() {
        return unit;
    }

    public OlapScalarEntity minus(OlapNumericWithUnitEntity other) {
        // This overload is used when both operands are statically unit entities; e.g. 5 kg minus 2
        // kg gives 3 kg, while 5 kg minus 2 m gives an error or empty entity.
        if (isMismatch(other)) {
            return onMismatch(other);
        } else {
            return super.minus(other);
        }
    }

    public OlapScalarEntity sum(OlapNumericWithUnitEntity other) {
        if (isMismatch(other)) {
            return onMismatch(other);
        } else {
            return super.sum(other);
        }
    }

    @SuppressWarnings("RedundantCast")
    public OlapScalarEntity multiply(OlapNumericWithUnitEntity other) {
        // the result is a plain number without unit
        return new OlapNumericEntity(DOUBLE_TYPE, other.value * value, false);
    }

    @SuppressWarnings("RedundantCast")
    public OlapScalarEntity divide(OlapNumericWithUnitEntity other) {
        // the result is a plain number without unit
        return new OlapNumericEntity(DOUBLE_TYPE, value / other.value, false);
    }

    private boolean isMismatch(OlapNumericWithUnitEntity other) {
        // The comparison is exact and case-sensitive, so kg and KG do not match.
        return !unit.equals(other.getUnit());
    }

    private OlapAbstractScalarEntity onMismatch(OlapNumericWithUnitEntity other) {
            if (errorOnMismatch)
                return new OlapErrorEntity(new WrongUnits(unit, other.getUnit()));
            else
                return OlapEmptyEntity.INSTANCE;
    }

    @Override
    public OlapNumericEntity withNewValue(CdXmlaSchemaType kind, double value) {
        // Keeps the unit and the error flag on results of the inherited arithmetic.
        return new OlapNumericWithUnitEntity(kind, value, false, unit, errorOnMismatch);
    }

    @Override
    protected OlapScalarEntity doAsConstant() {
        return new OlapNumericWithUnitEntity(kind, value, true, unit, errorOnMismatch);
    }

    @Override
    protected String asFormatted(String formatted) {
        // Adds a space and the unit after the formatted number, e.g. 12.50 becomes 12.50 kg.
        return formatted + " " +unit;
    }

    static class WrongUnits extends OlapException {
        protected WrongUnits(String expected, String actual) {
            super("Np matching units [" + expected + "]/[" + actual + "]");
        }
    }
}
