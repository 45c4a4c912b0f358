/*
 * Fills the unary-minus table, keyed by a single operator index. Empty returns itself, numbers and
 * unit numbers share OlapNumericEntity's negation, and vectors and matrices negate through their
 * own methods. Any other type keeps INVALID, which throws OlapScalarMissingOperatorException for
 * the lone operand.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericWithUnitEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public class OlapScalarUnaryMinusOperator {

    protected interface UnaryMinus<T extends OlapScalarEntity> {
        OlapScalarEntity unaryMinus(T ent1);
    }

    /**
     * Raw-typed, so it can fill every slot of the 16-entry unary table before this class's
     * register runs.
     */
    protected static final UnaryMinus INVALID = new UnaryMinus() {

        @Override
        public OlapScalarEntity unaryMinus(OlapScalarEntity ent1) {
            throw new OlapScalarMissingOperatorException("unary minus", ent1);
        }

    };

    protected static void register() {
        OlapScalarOperators.register(OlapEmptyEntity.class, (ent1) -> ent1);
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity::unaryMinus);
        OlapScalarOperators.register(OlapNumericWithUnitEntity.class, OlapNumericEntity::unaryMinus);
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity::unaryMinus);
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapDoubleMatrixEntity::unaryMinus);
    }

}
