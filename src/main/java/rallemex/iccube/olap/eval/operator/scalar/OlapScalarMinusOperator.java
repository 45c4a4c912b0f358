/*
 * Registers subtraction rules with OlapScalarOperators, one lambda or method reference per ordered
 * pair of operand classes. Each rule gets left and right operands typed to its pair and returns a
 * scalar entity, either newly computed or one of its inputs unchanged. Against numbers, an empty
 * operand behaves like zero: subtracting empty leaves the left value as is, while empty minus a
 * number negates that number. Dates, date-times, vectors, matrices and comparable vectors mostly
 * defer to the entity's own minus method.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericWithUnitEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;

public class OlapScalarMinusOperator {

  /**
   * Raw Minus that always throws OlapScalarMissingOperatorException with operator "minus" and both
   * operand class names.
   */
  protected static final Minus INVALID = new Minus() {
    @Override
    public OlapScalarEntity minus(OlapScalarEntity ent1, OlapScalarEntity ent2) {
      throw new OlapScalarMissingOperatorException("minus", ent1, ent2);
    }
  };

  @SuppressWarnings("unchecked")
  protected static void register() {
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapEmptyEntity.class,
        (Minus<OlapEmptyEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);

    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapNumericEntity.class,
        (Minus<OlapNumericEntity, OlapNumericEntity>) OlapNumericEntity::minus);
    // Subtracting empty returns the left entity itself, so 7 - empty gives the same 7 instance
    // back.
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapEmptyEntity.class,
        (Minus<OlapNumericEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
    // Empty minus a number is the number's negation, so empty - 4 becomes the result of unaryMinus
    // on 4.
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapNumericEntity.class,
        (Minus<OlapEmptyEntity, OlapNumericEntity>) (ent1, ent2) -> ent2.unaryMinus());
    // Both operands carry units, and reconciling or rejecting differing units is left to
    // OlapNumericWithUnitEntity.minus.
    OlapScalarOperators.register(
        OlapNumericWithUnitEntity.class,
        OlapNumericWithUnitEntity.class,
        (Minus<OlapNumericWithUnitEntity, OlapNumericWithUnitEntity>)
            OlapNumericWithUnitEntity::minus);
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapEmptyEntity.class,
        (Minus<OlapNumericEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapNumericEntity.class,
        (Minus<OlapEmptyEntity, OlapNumericEntity>) (ent1, ent2) -> ent2.unaryMinus());

    OlapScalarOperators.register(
        OlapDateEntity.class,
        OlapDateEntity.class,
        (Minus<OlapDateEntity, OlapDateEntity>) OlapDateEntity::minus);
    // Date minus a plain number resolves to whichever OlapDateEntity minus accepts a number as its
    // argument.
    OlapScalarOperators.register(
        OlapDateEntity.class,
        OlapNumericEntity.class,
        (Minus<OlapDateEntity, OlapNumericEntity>) OlapDateEntity::minus);
    // Subtracting empty from a date returns the date unchanged.
    OlapScalarOperators.register(
        OlapDateEntity.class,
        OlapEmptyEntity.class,
        (Minus<OlapDateEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
    OlapScalarOperators.register(
        OlapDateTimeEntity.class,
        OlapDateTimeEntity.class,
        (Minus<OlapDateTimeEntity, OlapDateTimeEntity>) OlapDateTimeEntity::minus);
    OlapScalarOperators.register(
        OlapDateTimeEntity.class,
        OlapNumericEntity.class,
        (Minus<OlapDateTimeEntity, OlapNumericEntity>) OlapDateTimeEntity::minus);
    OlapScalarOperators.register(
        OlapDateTimeEntity.class,
        OlapEmptyEntity.class,
        (Minus<OlapDateTimeEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);

    // Vector minus number delegates to the vector's minus, with the number as argument.
    OlapScalarOperators.register(
        OlapDoubleVectorEntity.class,
        OlapNumericEntity.class,
        (Minus<OlapDoubleVectorEntity, OlapNumericEntity>)
            OlapDoubleVectorEntity::minus);
    // Rewrites n - v as (-v) + n: the right vector is negated with unaryMinus and then sum adds
    // the number, so only the vector's own methods do the work.
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapDoubleVectorEntity.class,
        (Minus<OlapNumericEntity, OlapDoubleVectorEntity>)
            (ent1, ent2) -> ent2.unaryMinus().sum(ent1));
    OlapScalarOperators.register(
        OlapDoubleVectorEntity.class,
        OlapDoubleVectorEntity.class,
        (Minus<OlapDoubleVectorEntity, OlapDoubleVectorEntity>)
            OlapDoubleVectorEntity::minus);

    OlapScalarOperators.register(
        OlapDoubleMatrixEntity.class,
        OlapNumericEntity.class,
        (Minus<OlapDoubleMatrixEntity, OlapNumericEntity>)
            OlapDoubleMatrixEntity::minus);
    OlapScalarOperators.register(
        OlapDoubleMatrixEntity.class,
        OlapDoubleMatrixEntity.class,
        (Minus<OlapDoubleMatrixEntity, OlapDoubleMatrixEntity>)
            OlapDoubleMatrixEntity::minus);

    // Comparable-vector registrations; an empty operand on either side yields the left operand.
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapComparableVectorEntity.class,
        (Minus<OlapEmptyEntity, OlapComparableVectorEntity>) (ent1, ent2) -> ent1);
    OlapScalarOperators.register(
        OlapComparableVectorEntity.class,
        OlapEmptyEntity.class,
        (Minus<OlapComparableVectorEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
    OlapScalarOperators.register(
        OlapComparableVectorEntity.class,
        OlapComparableVectorEntity.class,
        (Minus<OlapComparableVectorEntity, OlapComparableVectorEntity>)
            OlapComparableVectorEntity::minus);
    // Subtracting a string from a comparable vector uses OlapComparableVectorEntity.minus, with
    // the string as its argument.
    OlapScalarOperators.register(
        OlapComparableVectorEntity.class,
        OlapStringEntity.class,
        (Minus<OlapComparableVectorEntity, OlapStringEntity>)
            OlapComparableVectorEntity::minus);
  }

  /**
   * Typed subtraction rule for one ordered pair; the result may be any scalar entity, not
   * necessarily the type of either operand.
   */
  protected interface Minus<T extends OlapScalarEntity, P extends OlapScalarEntity> {
    OlapScalarEntity minus(T ent1, P ent2);
  }
}
