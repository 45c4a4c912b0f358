/*
 * Registers multiplication rules with OlapScalarOperators, keyed by the ordered pair of left and
 * right operand classes. Unlike subtraction, an empty operand absorbs a number: number times
 * empty, or empty times number, yields the shared OlapEmptyEntity.INSTANCE. When a plain number is
 * on the left of a with-unit number, vector or matrix, the rule swaps the operands so the other
 * entity's multiply does the work. Matrix times vector and matrix times matrix also go to the
 * matrix's multiply.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericWithUnitEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public class OlapScalarMultiplyOperator {

  /**
   * Raw Multiply that always throws OlapScalarMissingOperatorException, naming "multiply" and both
   * operand classes.
   */
  protected static final Multiply INVALID = new Multiply() {
    @Override
    public OlapScalarEntity multiply(OlapScalarEntity ent1, OlapScalarEntity ent2) {
      throw new OlapScalarMissingOperatorException("multiply", ent1, ent2);
    }
  };

  @SuppressWarnings("unchecked")
  protected static void register() {
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapNumericEntity.class,
        (Multiply<OlapNumericEntity, OlapNumericEntity>) OlapNumericEntity::multiply);
    // Empty absorbs, so 6 * empty gives OlapEmptyEntity.INSTANCE, not 0 and not the 6.
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapEmptyEntity.class,
        (Multiply<OlapNumericEntity, OlapEmptyEntity>) (ent1, ent2) -> OlapEmptyEntity.INSTANCE);
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapNumericEntity.class,
        (Multiply<OlapEmptyEntity, OlapNumericEntity>) (ent1, ent2) -> OlapEmptyEntity.INSTANCE);
    OlapScalarOperators.register(
        OlapNumericWithUnitEntity.class,
        OlapNumericWithUnitEntity.class,
        (Multiply<OlapNumericWithUnitEntity, OlapNumericWithUnitEntity>)
            OlapNumericWithUnitEntity::multiply);
    // The with-unit operand is the receiver of the multiply declared on OlapNumericEntity, taking
    // the plain number as its argument.
    OlapScalarOperators.register(
        OlapNumericWithUnitEntity.class,
        OlapNumericEntity.class,
        (Multiply<OlapNumericWithUnitEntity, OlapNumericEntity>) OlapNumericEntity::multiply);
    // Swapped so that 3 * (5 with unit) runs as (5 with unit).multiply(3).
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapNumericWithUnitEntity.class,
        (Multiply<OlapNumericEntity, OlapNumericWithUnitEntity>)
            (ent1, ent2) -> ent2.multiply(ent1));
    OlapScalarOperators.register(
        OlapNumericWithUnitEntity.class,
        OlapEmptyEntity.class,
        (Multiply<OlapNumericWithUnitEntity, OlapEmptyEntity>)
            (ent1, ent2) -> OlapEmptyEntity.INSTANCE);
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapNumericWithUnitEntity.class,
        (Multiply<OlapEmptyEntity, OlapNumericWithUnitEntity>)
            (ent1, ent2) -> OlapEmptyEntity.INSTANCE);
    OlapScalarOperators.register(
        OlapEmptyEntity.class,
        OlapEmptyEntity.class,
        (Multiply<OlapEmptyEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);

    OlapScalarOperators.register(
        OlapDoubleVectorEntity.class,
        OlapNumericEntity.class,
        (Multiply<OlapDoubleVectorEntity, OlapNumericEntity>) OlapDoubleVectorEntity::multiply);
    // Swapped to vector.multiply(number), relying on a number-by-vector product being the same in
    // either order.
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapDoubleVectorEntity.class,
        (Multiply<OlapNumericEntity, OlapDoubleVectorEntity>) (ent1, ent2) -> ent2.multiply(ent1));
    OlapScalarOperators.register(
        OlapDoubleVectorEntity.class,
        OlapDoubleVectorEntity.class,
        (Multiply<OlapDoubleVectorEntity, OlapDoubleVectorEntity>) OlapDoubleVectorEntity::multiply);

    OlapScalarOperators.register(
        OlapDoubleMatrixEntity.class,
        OlapNumericEntity.class,
        (Multiply<OlapDoubleMatrixEntity, OlapNumericEntity>) OlapDoubleMatrixEntity::multiply);
    OlapScalarOperators.register(
        OlapNumericEntity.class,
        OlapDoubleMatrixEntity.class,
        (Multiply<OlapNumericEntity, OlapDoubleMatrixEntity>) (ent1, ent2) -> ent2.multiply(ent1));
    OlapScalarOperators.register(
        OlapDoubleMatrixEntity.class,
        OlapDoubleMatrixEntity.class,
        (Multiply<OlapDoubleMatrixEntity, OlapDoubleMatrixEntity>) OlapDoubleMatrixEntity::multiply);
    // Matrix times vector resolves to the OlapDoubleMatrixEntity multiply that accepts a vector;
    // only this order is registered here.
    OlapScalarOperators.register(
        OlapDoubleMatrixEntity.class,
        OlapDoubleVectorEntity.class,
        (Multiply<OlapDoubleMatrixEntity, OlapDoubleVectorEntity>) OlapDoubleMatrixEntity::multiply);
  }

  /**
   * Typed multiplication rule for one ordered pair of operand classes, returning any scalar
   * entity.
   */
  protected interface Multiply<T extends OlapScalarEntity, P extends OlapScalarEntity> {
    OlapScalarEntity multiply(T ent1, P ent2);
  }
}
