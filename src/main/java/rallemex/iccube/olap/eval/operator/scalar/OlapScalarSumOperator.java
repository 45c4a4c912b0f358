/*
 * Fills the sum table. The empty entity acts as the identity: paired with numbers, unit numbers,
 * strings or comparable vectors in either order it returns the other operand, and with a date or
 * date-time on the left it returns that date. Empty plus empty yields the shared
 * OlapEmptyEntity.INSTANCE. Like-typed pairs delegate to the entity's own sum, dates and
 * date-times add a number through plus, and a number on the left of a vector or matrix is swapped
 * so that the vector's or matrix's own sum runs. Unregistered pairs keep INVALID and throw
 * OlapScalarMissingOperatorException.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericWithUnitEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;

public class OlapScalarSumOperator {

    protected interface Sum<T extends OlapScalarEntity, P extends OlapScalarEntity> {

        OlapScalarEntity sum(T ent1, P ent2);

    }

    /**
     * Raw-typed, so it fits every slot of the sum table; it runs only for pairs that no register
     * call claimed.
     */
    protected static final Sum INVALID = new Sum() {

        @Override
        public OlapScalarEntity sum(OlapScalarEntity ent1, OlapScalarEntity ent2) {
            throw new OlapScalarMissingOperatorException("sum", ent1, ent2);
        }

    };

    protected static void register() {
        // Returns the shared instance rather than either operand.
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, (Sum<OlapEmptyEntity, OlapEmptyEntity>) (ent1, ent2) -> OlapEmptyEntity.INSTANCE);

        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, (Sum<OlapNumericEntity, OlapNumericEntity>) (OlapNumericEntity::sum));
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, (Sum<OlapNumericEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, (Sum<OlapEmptyEntity, OlapNumericEntity>) (ent1, ent2) -> ent2);

        // Unit numbers add only to unit numbers or empty; a unit number with a plain number has no
        // entry here, so that sum fails through INVALID.
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapNumericWithUnitEntity.class, (Sum<OlapNumericWithUnitEntity, OlapNumericWithUnitEntity>) (OlapNumericWithUnitEntity::sum));
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapEmptyEntity.class, (Sum<OlapNumericWithUnitEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericWithUnitEntity.class, (Sum<OlapEmptyEntity, OlapNumericWithUnitEntity>) (ent1, ent2) -> ent2);

        // Only OlapStringEntity pairs are registered, using the sum declared on
        // OlapAbstractStringEntity.
        OlapScalarOperators.register(OlapStringEntity.class, OlapStringEntity.class, (Sum<OlapStringEntity, OlapStringEntity>) OlapAbstractStringEntity::sum);
        OlapScalarOperators.register(OlapStringEntity.class, OlapEmptyEntity.class, (Sum<OlapStringEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapStringEntity.class, (Sum<OlapEmptyEntity, OlapStringEntity>) (ent1, ent2) -> ent2);

        // Only date plus number is registered; number plus date has no slot, so operand order
        // matters for dates and date-times.
        OlapScalarOperators.register(OlapDateEntity.class, OlapNumericEntity.class, (Sum<OlapDateEntity, OlapNumericEntity>) OlapDateEntity::plus);
        OlapScalarOperators.register(OlapDateEntity.class, OlapEmptyEntity.class, (Sum<OlapDateEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapNumericEntity.class, (Sum<OlapDateTimeEntity, OlapNumericEntity>) OlapDateTimeEntity::plus);
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapEmptyEntity.class, (Sum<OlapDateTimeEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);

        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapNumericEntity.class, (Sum<OlapDoubleVectorEntity, OlapNumericEntity>) (OlapDoubleVectorEntity::sum));
        // Swapping the operands reuses the vector's sum, so number + vector is computed as vector
        // + number.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapDoubleVectorEntity.class, (Sum<OlapNumericEntity, OlapDoubleVectorEntity>) (ent1, ent2) -> ent2.sum(ent1));
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity.class, (Sum<OlapDoubleVectorEntity, OlapDoubleVectorEntity>) (OlapDoubleVectorEntity::sum));

        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapNumericEntity.class, (Sum<OlapDoubleMatrixEntity, OlapNumericEntity>) (OlapDoubleMatrixEntity::sum));
        // Same swap as for vectors: number + matrix is computed as matrix + number.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapDoubleMatrixEntity.class, (Sum<OlapNumericEntity, OlapDoubleMatrixEntity>) (ent1, ent2) -> ent2.sum(ent1));
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapDoubleMatrixEntity.class, (Sum<OlapDoubleMatrixEntity, OlapDoubleMatrixEntity>) (OlapDoubleMatrixEntity::sum));

        // Comparable vectors also accept a string on the right, again through the vector's sum; a
        // string on the left has no entry.
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapComparableVectorEntity.class, (Sum<OlapEmptyEntity, OlapComparableVectorEntity>) (ent1, ent2) -> ent2);
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapEmptyEntity.class, (Sum<OlapComparableVectorEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapComparableVectorEntity.class, (Sum<OlapComparableVectorEntity, OlapComparableVectorEntity>) OlapComparableVectorEntity::sum);
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapStringEntity.class, (Sum<OlapComparableVectorEntity, OlapStringEntity>) OlapComparableVectorEntity::sum);
    }

}
