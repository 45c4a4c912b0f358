/*
 * Fills the shared OlapScalarOperators registry with divide functions keyed by the classes of the
 * dividend and divisor entities. Each registered division of an empty dividend returns that empty
 * entity unchanged. An empty divisor is replaced by a numeric 0.0, so the dividend's own divide
 * method decides what division by zero gives. INVALID throws OlapScalarMissingOperatorException
 * for any pair it is given.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericWithUnitEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public class OlapScalarDivideOperator {

    protected static final Divide INVALID = new Divide() {
        @Override
        public OlapScalarEntity divide(OlapScalarEntity ent1, OlapScalarEntity ent2) {
            throw new OlapScalarMissingOperatorException("divide", ent1, ent2);
        }
    };

    /**
     * The order of the pair matters: Numeric(6) / Empty runs 6.divide(0.0), while Empty /
     * Numeric(6) just returns the empty entity.
     */
    protected static void register() {
        //Empty
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, (Divide<OlapEmptyEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        //Numeric
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, (Divide<OlapNumericEntity, OlapNumericEntity>) OlapNumericEntity::divide);
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, (Divide<OlapNumericEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1.divide(new OlapNumericEntity(0.0)));
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, (Divide<OlapEmptyEntity, OlapNumericEntity>) (ent1, ent2) -> ent1);
        //NumericWithUnit
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapNumericWithUnitEntity.class, (Divide<OlapNumericWithUnitEntity, OlapNumericWithUnitEntity>) OlapNumericWithUnitEntity::divide);
        //NumericWithUnit --- Numeric
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericWithUnitEntity.class, (Divide<OlapNumericEntity, OlapNumericWithUnitEntity>) OlapNumericEntity::divide);
        // OlapNumericEntity::divide takes a NumericWithUnit receiver here, which Java allows only
        // because OlapNumericWithUnitEntity is a subtype of OlapNumericEntity, so the unit value
        // divides through the plain numeric method.
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapNumericEntity.class, (Divide<OlapNumericWithUnitEntity, OlapNumericEntity>) OlapNumericEntity::divide);
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapEmptyEntity.class, (Divide<OlapNumericWithUnitEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1.divide(new OlapNumericEntity(0.0)));
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericWithUnitEntity.class, (Divide<OlapEmptyEntity, OlapNumericWithUnitEntity>) (ent1, ent2) -> ent1);
        //DoubleVector
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapNumericEntity.class, (Divide<OlapDoubleVectorEntity, OlapNumericEntity>) OlapDoubleVectorEntity::divide);
        // Vectors divide by a single number or by another vector through
        // OlapDoubleVectorEntity.divide.
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity.class, (Divide<OlapDoubleVectorEntity, OlapDoubleVectorEntity>) OlapDoubleVectorEntity::divide);
        //DoubleMatrix
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapNumericEntity.class, (Divide<OlapDoubleMatrixEntity, OlapNumericEntity>) OlapDoubleMatrixEntity::divide);
        // A matrix divided by empty becomes a matrix divided by 0.0, as in the numeric cases.
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapEmptyEntity.class, (Divide<OlapDoubleMatrixEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1.divide(new OlapNumericEntity(0.0)));
    }

    /**
     * Typed divide function for one pair of entity classes, returning the quotient as a scalar
     * entity.
     */
    protected interface Divide<T extends OlapScalarEntity, P extends OlapScalarEntity> {
        OlapScalarEntity divide(T ent1, P ent2);
    }
}
