/*
 * Base for named operators, holding the operator name and giving subclasses shared helpers: two
 * syntax-error reporters that always throw, and shortcuts to the shared boolean and empty
 * entities.
 */
package rallemex.iccube.olap.eval.operator.common;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;

import org.jetbrains.annotations.Nullable;

public abstract class OlapOperator {

    private final OlapOperatorName name;

    public OlapOperator(OlapOperatorName name) {
        this.name = name;
    }

    public OlapOperatorName getName() {
        return name;
    }

    /**
     * Declared to return an entity but always throws, so callers can write return
     * onOperatorSyntaxError(...) to end a branch.
     */
    public OlapEntity onOperatorSyntaxError(IOlapEvaluationExceptionContext context, OlapEntity operand) {
        throw new OlapEvaluationException(context, OlapErrorCode.UNARY_OPERATOR_SYNTAX_ERROR, getName().mdx(), operand.getFriendlyTypeName());
    }

    public OlapEntity onOperatorSyntaxError(IOlapEvaluationExceptionContext context, OlapEntity left, @Nullable OlapEntity right) {
        String lType = left.getFriendlyTypeName();
        // A missing right operand is reported with the type name n/a instead of failing on null.
        String rType = right != null ? right.getFriendlyTypeName() : "n/a";
        throw new OlapBinaryOperatorSyntaxErrorEvaluationException(context, getName().mdx(), lType, rType);
    }

    protected OlapBooleanEntity asBoolean(boolean value) {
        return OlapBooleanEntity.value(value);
    }

    protected OlapBooleanEntity asFalse() {
        return OlapBooleanEntity.FALSE;
    }

    protected OlapBooleanEntity asTrue() {
        return OlapBooleanEntity.TRUE;
    }

    protected OlapEmptyEntity asEmpty() {
        return OlapEmptyEntity.INSTANCE;
    }
}
