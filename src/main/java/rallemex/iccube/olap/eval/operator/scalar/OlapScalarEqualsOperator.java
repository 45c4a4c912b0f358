/*
 * Registers equality rules with OlapScalarOperators, one lambda per ordered pair of entity
 * classes. Each rule receives both operands already typed as its pair and returns a plain boolean.
 * Numbers compare with exact double ==, while text, dates and date-times compare with equals. An
 * empty operand counts as equal to a number only when that number is 0. These rules exist only
 * once register has been called, and INVALID is a ready-made rule that rejects any pair by
 * throwing OlapScalarMissingOperatorException.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericWithUnitEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;

public class OlapScalarEqualsOperator {

  /**
   * Raw Equals that accepts any two scalars and always throws, with a message naming "Equals" and
   * both runtime class names; it never returns a result.
   */
  protected static final Equals INVALID = new Equals() {
    @Override
    public boolean equals(OlapScalarEntity ent1, OlapScalarEntity ent2) {
      throw new OlapScalarMissingOperatorException("Equals", ent1, ent2);
    }
  };

  @SuppressWarnings("unchecked")
  protected static void register() {
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapEmptyEntity.class,
        (Equals<OlapEmptyEntity, OlapEmptyEntity>) (ent1, ent2) -> true);

    // Exact double comparison: 1.0 and 1.0000001 differ, 0.0 equals -0.0, and NaN never equals
    // NaN, not even itself.
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapNumericEntity.class,
        (Equals<OlapNumericEntity, OlapNumericEntity>) (ent1, ent2) -> ent1.value() == ent2.value());
    // An empty operand stands for zero here, so empty vs 0 gives true and empty vs 3.5 gives
    // false; the mirrored registration below covers empty on the left.
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapEmptyEntity.class,
        (Equals<OlapNumericEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1.value() == 0d);
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapNumericEntity.class,
        (Equals<OlapEmptyEntity, OlapNumericEntity>) (ent1, ent2) -> ent2.value() == 0d);

    // Both value and unit must match, and units compare with equals, so 5 in one unit and 5 in
    // another are unequal.
    OlapScalarOperators.register(
        OlapNumericWithUnitEntity.class,
        OlapNumericWithUnitEntity.class,
        (Equals<OlapNumericWithUnitEntity, OlapNumericWithUnitEntity>)
            (ent1, ent2) -> ent1.value() == ent2.value() && ent1.getUnit().equals(ent2.getUnit()));
    // Mixing a plain number with a with-unit number ignores the unit entirely, so 5 equals 5 of
    // any unit, in either operand order.
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapNumericWithUnitEntity.class,
        (Equals<OlapNumericEntity, OlapNumericWithUnitEntity>)
            (ent1, ent2) -> ent1.value() == ent2.value());
    OlapScalarOperators.register(
        OlapNumericWithUnitEntity.class,
        OlapNumericEntity.class,
        (Equals<OlapNumericWithUnitEntity, OlapNumericEntity>)
            (ent1, ent2) -> ent1.value() == ent2.value());
    OlapScalarOperators.register(
        OlapNumericWithUnitEntity.class,
        OlapEmptyEntity.class,
        (Equals<OlapNumericWithUnitEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1.value() == 0d);
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapNumericWithUnitEntity.class,
        (Equals<OlapEmptyEntity, OlapNumericWithUnitEntity>) (ent1, ent2) -> ent2.value() == 0d);

    OlapScalarOperators.register(
        OlapStringEntity.class,
        OlapStringEntity.class,
        (Equals<OlapStringEntity, OlapStringEntity>) (ent1, ent2) -> ent1.value().equals(ent2.value()));

    OlapScalarOperators.register(
        OlapDateEntity.class,
        OlapDateEntity.class,
        (Equals<OlapDateEntity, OlapDateEntity>) (ent1, ent2) -> ent1.value().equals(ent2.value()));
    OlapScalarOperators.register(
        OlapDateTimeEntity.class,
        OlapDateTimeEntity.class,
        (Equals<OlapDateTimeEntity, OlapDateTimeEntity>)
            (ent1, ent2) -> ent1.value().equals(ent2.value()));
    OlapScalarOperators.register(
        OlapStringEntity.class,
        OlapStringEntity.class,
        (Equals<OlapStringEntity, OlapStringEntity>)
            (ent1, ent2) -> ent1.value().equals(ent2.value()));
    OlapScalarOperators.register(
        OlapBooleanEntity.class,
        OlapBooleanEntity.class,
        (Equals<OlapBooleanEntity, OlapBooleanEntity>) (a, b) -> b.value() == a.value());
    // A boolean equals a number by truthiness: true matches any non-zero value (true vs 2 gives
    // true, and NaN also counts as non-zero), while false matches only 0.
    OlapScalarOperators.register(
        OlapBooleanEntity.class,
        OlapNumericEntity.class,
        (Equals<OlapBooleanEntity, OlapNumericEntity>)
            (booleanEntity, numericEntity) ->
                booleanEntity.value() ? numericEntity.value() != 0d : numericEntity.value() == 0d);
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapBooleanEntity.class,
        (Equals<OlapNumericEntity, OlapBooleanEntity>)
            (numericEntity, booleanEntity) ->
                booleanEntity.value() ? numericEntity.value() != 0d : numericEntity.value() == 0d);
    // Delegates to the first vector's equals method with the second vector as its argument, so
    // whatever that method treats as equal decides the result.
    OlapScalarOperators.register(
        OlapDoubleVectorEntity.class,
        OlapDoubleVectorEntity.class,
        (Equals<OlapDoubleVectorEntity, OlapDoubleVectorEntity>)
            OlapDoubleVectorEntity::equals);
    // Matrices use their same method rather than equals, with the first matrix as receiver.
    OlapScalarOperators.register(
        OlapDoubleMatrixEntity.class,
        OlapDoubleMatrixEntity.class,
        (Equals<OlapDoubleMatrixEntity, OlapDoubleMatrixEntity>)
            OlapDoubleMatrixEntity::same);

    // Comparable vectors are equal when compare reports 0, meaning neither orders before the
    // other.
    OlapScalarOperators.register(
        OlapComparableVectorEntity.class,
        OlapComparableVectorEntity.class,
        (Equals<OlapComparableVectorEntity, OlapComparableVectorEntity>)
            (ent1, ent2) -> ent1.compare(ent2) == 0);
  }

  /**
   * Typed equality rule for one ordered pair of operand classes, where T is the left operand and P
   * the right.
   */
  protected interface Equals<T extends OlapScalarEntity, P extends OlapScalarEntity> {
    boolean equals(T ent1, P ent2);
  }
}
