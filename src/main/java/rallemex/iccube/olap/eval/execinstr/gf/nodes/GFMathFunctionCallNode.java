/*
 * Base for math function nodes: evaluation first checks the number of argument nodes against the
 * function's declared range, and only then hands off to the subclass's doEvalX. Subclasses read
 * operands through toValue, which turns each argument's result into a scalar, maps MDX null to the
 * shared empty entity, and fails on absent or non-scalar results. asNull lets an optional argument
 * supply a fallback value and yields empty when that argument is not given.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public abstract class GFMathFunctionCallNode extends GFFunctionCallNode {

    public GFMathFunctionCallNode( boolean markedForValueEvaluation,
                                   OlapFunctionCallInstr functionCallInstr,
                                   OlapInstr[] functionCallArgInstrs,
                                   OlapFunction function,
                                   GFNode[] args ) {
        super( markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args );
    }

    /**
     * Final, so no subclass can skip the count check; doEvalX runs only for an accepted count.
     */
    @Override
    public final OlapEntity doEvaluate( GFContext context, GFTupleEvaluator cache ) {
        assertArgumentCount( context );
        OlapEntity res = doEvalX( context, cache );
        return res;
    }

    @SuppressWarnings("EXL_EXCEPTION_LACKS_HANDLING")
    protected void assertArgumentCount( GFContext context ) {
        OlapFunctionArgs argsInfo = getFunction().getArgsInfo();
        // An upper bound of Integer.MAX_VALUE means no limit. Example: a range of 2 to 3 accepts 2
        // or 3 arguments, so 1 or 4 throws.
        if( ( args.length < argsInfo.from )
                || ( ( Integer.MAX_VALUE != argsInfo.to ) && ( args.length > argsInfo.to ) ) ) {
            throw new OlapFunctionEvaluationException(
                    context, function.getName(), OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT,
                    args.length, argsInfo.toString()
            );
        }
    }

    protected abstract OlapEntity doEvalX( GFContext context, GFTupleEvaluator cache );

    protected OlapEntity asNull() {
        return OlapEmptyEntity.INSTANCE;
    }

    protected OlapScalarEntity asEmpty() {
        return OlapEmptyEntity.INSTANCE;
    }

    protected OlapEntity asNull( GFContext context, GFTupleEvaluator cache, int argNb ) {
        // An index past the end or a null slot counts as not given and yields empty; otherwise the
        // argument is evaluated through toValue, so its errors still apply.
        if( ( args.length <= argNb ) || ( null == args[argNb] ) ) {
            return asNull();
        }
        OlapScalarEntity val = toValue( context, cache, argNb );
        return val;
    }

    protected OlapScalarEntity toValue( GFContext context, GFTupleEvaluator cache, int argNb ) {
        GFNode arg = args[argNb];
        OlapEntity entity = arg.execute( context, cache );
        // A null result means the argument produced nothing, and is reported as a missing scalar
        // argument at position argNb.
        if( null == entity ) {
            throw new OlapFunctionEvaluationException(
                    context, functionCallInstr.getFunctionName(),
                    OlapErrorCode.FUNCTION_ARGUMENT_MISSING, argNb, "scalar"
            );
        }
        if( entity.isMdxNull() ) {
            return asEmpty();
        }
        if( entity instanceof OlapScalarEntity ) {
            return (OlapScalarEntity) entity;
        }
        // A non-scalar entity that can yield a value is converted; any other entity throws a type
        // mismatch naming the argument position.
        if( entity.isToValueApplicable( context, cache ) ) {
            OlapScalarEntity val = entity.toValue( context, cache );
            return val;
        }
        return onFunctionArgTypeMismatchError(
                context.getPrepareContext(), String.valueOf( argNb ),
                "scalar", entity.getFriendlyTypeName()
        );
    }

}
