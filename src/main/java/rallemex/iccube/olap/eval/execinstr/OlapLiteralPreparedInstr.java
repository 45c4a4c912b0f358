/*
 * Holds a literal's constant value in one of two fields: valueAsNull for entities reporting MDX
 * null, value for other scalars. The constructors reject any other entity. asUnaryOperation folds
 * plus, minus and NOT into a new literal through the private constructor, so no operator node is
 * needed at evaluation time. buildGFTree emits a GFLiteralNode carrying whichever field is set.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFLiteralNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.literal.OlapLiteralInstr;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.operator.unary.OlapUnaryOperator;

import org.jetbrains.annotations.Nullable;

public class OlapLiteralPreparedInstr extends OlapPreparedInstr<OlapLiteralInstr> {
    /**
     * Exactly one of valueAsNull and value is non-null after construction; the rest of the class
     * branches on that.
     */
    @Nullable
    private final OlapEntity valueAsNull;
    @Nullable
    private final OlapScalarEntity value;

    public OlapLiteralPreparedInstr(
            OlapLiteralInstr instr,
            OlapEntity value) {
        super(instr);

        // The null test comes first, so an entity that reports MDX null is stored in valueAsNull
        // even if it is also an OlapScalarEntity.
        if (value.isMdxNull()) {
            valueAsNull = value.asConstant();
            this.value = null;
        } else if (value instanceof OlapScalarEntity) {
            this.valueAsNull = null;
            this.value = ((OlapScalarEntity) value).asConstant();
        } else {
            throw new RuntimeException("internal error: inconsistent literal setup [" + value.getFriendlyTypeName() + "]");
        }
    }

    /**
     * Copy constructor used by asUnaryOperation: it keeps the other literal's instruction via
     * super(other) and stores the folded value under the same null/scalar rules.
     */
    private OlapLiteralPreparedInstr(
            OlapLiteralPreparedInstr other,
            OlapEntity value) {
        super(other);

        if (value.isMdxNull()) {
            valueAsNull = value.asConstant();
            this.value = null;
        } else if (value instanceof OlapScalarEntity) {
            this.valueAsNull = null;
            this.value = ((OlapScalarEntity) value).asConstant();
        } else {
            throw new RuntimeException("internal error: inconsistent literal setup [" + value.getFriendlyTypeName() + "]");
        }
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    /**
     * True only when the stored null is an OlapNullEntity; any other MDX-null entity gives false
     * here, though isNumeric still reports it as numeric.
     */
    @Override
    public boolean isNullLiteral() {
        return valueAsNull instanceof OlapNullEntity;
    }

    /**
     * Null literals count as numeric, so unary operators accept them.
     */
    public boolean isNumeric() {
        return valueAsNull != null || value instanceof OlapNumericEntity;
    }

    /**
     * Folds a unary operator into a literal and throws for non-numeric values. Plus returns this
     * instance unchanged; minus and NOT build a new literal with the computed value.
     */
    public OlapPreparedInstr asUnaryOperation(OlapUnaryOperator operator) {
        if (!isNumeric()) {
            throw new RuntimeException("internal error: inconsistent non-numeric literal usage");
        }

        switch (operator.getName()) {
            case UNARY_PLUS: {
                return this;
            }

            case UNARY_MINUS: {
                // Minus of a null literal stays the same null literal.
                if (valueAsNull != null) {
                    return this;
                } else {
                    return new OlapLiteralPreparedInstr(this, OlapScalarOperators.unaryMinus(value));
                }
            }

            case NOT: {
                // NOT of a null literal yields TRUE; for a scalar, the result is the negation of
                // OlapScalarOperators.isTrue(value).
                if (valueAsNull != null) {
                    return new OlapLiteralPreparedInstr(this, OlapBooleanEntity.TRUE);
                } else {
                    boolean res = !OlapScalarOperators.isTrue(value);
                    return new OlapLiteralPreparedInstr(this, OlapBooleanEntity.value(res));
                }
            }

            default: {
                // Any other operator name reaching this switch is a programming error.
                throw new CdShouldNotBeHereProgrammingException();
            }
        }
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        if (valueAsNull != null) {
            return new GFLiteralNode(markedForValueEvaluation, instr, valueAsNull);
        } else {
            return new GFLiteralNode(markedForValueEvaluation, instr, value);
        }
    }
}
