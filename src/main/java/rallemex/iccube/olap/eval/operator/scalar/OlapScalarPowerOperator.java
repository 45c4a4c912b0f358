/*
 * Fills the power table for numeric, numeric-with-unit, empty and double-vector operands. Whenever
 * either side is empty, the registered lambda returns the empty operand, so empty propagates
 * through power. Other registered pairs delegate to the entity's own power method. Pairs not
 * registered here keep INVALID, which throws OlapScalarMissingOperatorException naming the
 * operation and both operands.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericWithUnitEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public class OlapScalarPowerOperator {

    protected interface Power<T extends OlapScalarEntity, P extends OlapScalarEntity> {

        OlapScalarEntity power(T ent1, P ent2);

    }

    /**
     * Raw-typed, so one instance can sit in every slot whatever the operand classes; it runs only
     * for pairs that no register call claimed.
     */
    protected static final Power INVALID = new Power() {

        @Override
        public OlapScalarEntity power(OlapScalarEntity ent1, OlapScalarEntity ent2) {
            throw new OlapScalarMissingOperatorException("power", ent1, ent2);
        }

    };

    protected static void register() {
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, (Power<OlapNumericEntity, OlapNumericEntity>) (OlapNumericEntity::power));
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, (Power<OlapNumericEntity, OlapEmptyEntity>) (ent1, ent2) -> ent2);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, (Power<OlapEmptyEntity, OlapNumericEntity>) (ent1, ent2) -> ent1);

        // Unit operands reuse OlapNumericEntity::power in the unit-only order and in both mixed
        // orders, so units get no separate power logic here.
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapNumericWithUnitEntity.class, (Power<OlapNumericWithUnitEntity, OlapNumericWithUnitEntity>) (OlapNumericEntity::power));
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericWithUnitEntity.class, (Power<OlapNumericEntity, OlapNumericWithUnitEntity>) (OlapNumericEntity::power));
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapNumericEntity.class, (Power<OlapNumericWithUnitEntity, OlapNumericEntity>) (OlapNumericEntity::power));
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapEmptyEntity.class, (Power<OlapNumericWithUnitEntity, OlapEmptyEntity>) (ent1, ent2) -> ent2);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericWithUnitEntity.class, (Power<OlapEmptyEntity, OlapNumericWithUnitEntity>) (ent1, ent2) -> ent1);

        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, (Power<OlapEmptyEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);

        // Vectors accept a number or a vector exponent only on the right; a number raised to a
        // vector has no entry and reaches INVALID.
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapNumericEntity.class, (Power<OlapDoubleVectorEntity, OlapNumericEntity>) OlapDoubleVectorEntity::power);
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity.class, (Power<OlapDoubleVectorEntity, OlapDoubleVectorEntity>) (ent1, ent2) -> (OlapScalarEntity) ent1.power(ent2));
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDoubleVectorEntity.class, (Power<OlapEmptyEntity, OlapDoubleVectorEntity>) (ent1, ent2) -> ent1);
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapEmptyEntity.class, (Power<OlapDoubleVectorEntity, OlapEmptyEntity>) (ent1, ent2) -> ent2);
    }

}
