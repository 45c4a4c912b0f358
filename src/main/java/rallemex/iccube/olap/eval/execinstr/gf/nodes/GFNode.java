/*
 * Abstract node of the evaluation tree: callers enter through execute for any entity, or
 * executeToScalar for a scalar, and both route into doExecute, which calls the subclass's
 * evaluate. When the context has an execution listener that is currently listening, each call is
 * bracketed by begin and end notifications, or by an error notification before the exception is
 * rethrown. doExecute keeps the context's current-node stack in step, honours constrained contexts
 * and cancellation, and converts results to scalars for nodes marked for value evaluation. The
 * on*Error helpers always throw; their generic return type lets callers use them in a return
 * statement.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFStaticCategoryMemberEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFStaticSetEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStatementTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStaticCategoryTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStaticSetTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStaticTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.io.Serializable;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * <code>GFNode</code>
 */
public abstract class GFNode {

    /**
     * When true, doExecute converts a non-scalar result to a scalar before returning it.
     */
    protected final boolean markedForValueEvaluation;

    protected GFNode( boolean markedForValueEvaluation ) {
        this.markedForValueEvaluation = markedForValueEvaluation;
    }

    public GFTupleEvaluator getTupleEvaluator( GFContext context ) {
        OlapMdxStatementExecutionContext sContext = context
                .getStatementExecutionContext();
        GFStatementTupleEvaluator statementEvaluator = sContext
                .getTupleEvaluator();
        // static contexts get a dedicated evaluator built on the statement's static evaluator
        if( context instanceof GFStaticSetEvalContext ) {
            GFStaticTupleEvaluator staticEvaluator = statementEvaluator
                    .getStaticEvaluator();
            GFStaticSetTupleEvaluator setEvaluator = new GFStaticSetTupleEvaluator(
                    staticEvaluator );
            return setEvaluator;
        }
        if( context instanceof GFStaticCategoryMemberEvalContext ) {
            GFStaticTupleEvaluator staticEvaluator = statementEvaluator
                    .getStaticEvaluator();
            GFStaticCategoryTupleEvaluator categoryEvaluator = new GFStaticCategoryTupleEvaluator(
                    staticEvaluator );
            return categoryEvaluator;
        }
        return statementEvaluator;
    }

    public abstract OlapInstrLocationRange getLocationRange();

    public abstract String getMdxForDrillthrough();

    public boolean isMarkedForValueEvaluation() {
        return markedForValueEvaluation;
    }

    public S_NonEmptyBehavior nonEmptyBehavior(
            S_NonEmptyBehaviorFactoryContext context )
            throws OlapNonEmptyBehaviorException {
        // Default non-empty behavior for nodes that do not derive one from their arguments.
        return S_NonEmptyBehavior.one();
    }

    /**
     * When true and the context is constrained, doExecute returns the context's
     * constrained-violation result without evaluating; subclasses return false to opt out.
     */
    public boolean isConstrainedEnabled() {
        return true;
    }

    public boolean isMissingArg() {
        return false;
    }

    public abstract @Nullable("if the dimensionality cannot be determined")
    OlapTupleDimensionality getTupleDimensionality();

    /**
     * Default visit passes only this node to the consumer.
     */
    public void forEachNode( Consumer<GFNode> consumer ) {
        consumer.accept( this );
    }

    /**
     * Executes and returns a <tt>OlapScalarEntity</tt>
     */
    public final OlapScalarEntity executeToScalar( GFContext context,
                                                   GFTupleEvaluator cache, @Nullable
                                                   GFScalarTypeErrorHandler typeErrorHandler ) {
        OlapInstrExecListener listener = context
                .getInstrExecListener();
        // The listener must be both present and listening; otherwise the plain path runs with no
        // notifications.
        if( ( null != listener ) && context.isInstrExecListening() ) {
            return doExecuteToScalarAndListen( context, cache,
                    typeErrorHandler, listener );
        }
        return doExecuteToScalar( context, cache, typeErrorHandler );
    }

    private OlapScalarEntity doExecuteToScalarAndListen( GFContext context,
                                                         GFTupleEvaluator cache,
                                                         @Nullable GFScalarTypeErrorHandler typeErrorHandler,
                                                         OlapInstrExecListener listener ) {
        listener.beginNodeExecute( context.isOnDemand(), this );
        try {
            OlapScalarEntity entity = doExecuteToScalar( context, cache,
                    typeErrorHandler );
            listener.endNodeExecute( this, entity );
            return entity;
        }
        catch( RuntimeException ex ) {
            listener.endNodeExecuteOnError( this, ex );
            throw ex;
        }
    }

    private OlapScalarEntity doExecuteToScalar( GFContext context,
                                                GFTupleEvaluator cache,
                                                @Nullable GFScalarTypeErrorHandler typeErrorHandler ) {
        OlapEntity res = doExecute( context, cache );
        // Conversion order: MDX null becomes the shared empty entity, a scalar is returned as is,
        // a convertible entity goes through toValue, and anything else goes to the error handling
        // below.
        if( res.isMdxNull() ) {
            return OlapEmptyEntity.INSTANCE;
        }
        if( res instanceof OlapScalarEntity ) {
            return (OlapScalarEntity) res;
        }
        if( res.isToValueApplicable( context, cache ) ) {
            OlapScalarEntity scalar = res.toValue( context, cache );
            return scalar;
        }
        // Without a handler, a non-convertible result throws TYPE_MISMATCH with expected type
        // "scalar" and the entity's friendly type name; with a handler, the handler decides the
        // returned value.
        if( null == typeErrorHandler ) {
            return onTypeMismatchError( context, "scalar",
                    res.getFriendlyTypeName() );
        }
        return typeErrorHandler.onTypeError( context, res );
    }

    /**
     * Executes and returns a <tt>OlapEntity</tt>
     */
    public final OlapEntity execute( GFContext context,
                                     GFTupleEvaluator cache ) {
        OlapInstrExecListener listener = context
                .getInstrExecListener();
        if( ( null != listener ) && context.isInstrExecListening() ) {
            return doExecuteAndListen( context, cache, listener );
        }
        return doExecute( context, cache );
    }

    private OlapEntity doExecuteAndListen( GFContext context,
                                           GFTupleEvaluator cache,
                                           OlapInstrExecListener listener ) {
        listener.beginNodeExecute( context.isOnDemand(), this );
        try {
            OlapEntity entity = doExecute( context, cache );
            listener.endNodeExecute( this, entity );
            return entity;
        }
        catch( RuntimeException ex ) {
            listener.endNodeExecuteOnError( this, ex );
            throw ex;
        }
    }

    private OlapEntity doExecute( GFContext context, GFTupleEvaluator cache ) {
        // The previous current node is saved and restored in finally, so the context's node stack
        // stays correct even when evaluation throws or returns early.
        GFNode prev = context.pushCurrentNode( this );
        try {
            if( context.isConstrained() && isConstrainedEnabled() ) {
                return context.onConstrainedViolation();
            }
            // Cancellation is checked once per node, before evaluate runs.
            context.assertNotCancelling( "node-eval" );
            OlapEntity res = evaluate( context, cache );
            // Results that are already scalar pass through; an MDX null becomes the shared empty
            // entity, and any other result is converted by the context.
            if( ( markedForValueEvaluation ) && ( !( res instanceof OlapScalarEntity ) ) ) {
                if( res.isMdxNull() ) {
                    return OlapEmptyEntity.INSTANCE;
                }
                OlapScalarEntity value = context.toValue( cache, res );
                return value;
            }
            return res;
        }
        finally {
            context.popCurrentNode( prev );
        }
    }

    protected abstract OlapEntity evaluate( GFContext context, GFTupleEvaluator cache );

    public <T> T onExecutionError( IOlapEvaluationExceptionContext context, OlapErrorCode errorCode, Serializable... params ) {
        // Throws an OlapEvaluationException carrying the given error code and parameters.
        throw new OlapEvaluationException( context, errorCode, params );
    }

    public <T> T onTypeMismatchError( IOlapEvaluationExceptionContext context, String expectedType, String actualType ) {
        throw new OlapEvaluationException( context, OlapErrorCode.TYPE_MISMATCH, expectedType, actualType );
    }

    public <T> T onCalcMemberTypeMismatchError( IOlapEvaluationExceptionContext context, OlapCalculatedMember calcMember, OlapEntity entity ) {
        // The error carries the calculated member's unique name, resolved through the context's
        // name context, together with the offending entity's friendly type name.
        throw new OlapEvaluationException( context, OlapErrorCode.CALC_MEMBER_TYPE_MISMATCH, calcMember.getUniqueName( context.getNameContext() ), entity.getFriendlyTypeName() );
    }

    public <T> T onFunctionArgTypeMismatchError( IOlapEvaluationExceptionContext context, String argName, String expectedType, String actualType ) {
        // Passes an empty extra text to the five-argument form, which throws
        // FUNCTION_ARGUMENT_TYPE_MISMATCH.
        return onFunctionArgTypeMismatchError( context, argName, expectedType, actualType, "" );
    }

    public <T> T onFunctionArgTypeMismatchError( IOlapEvaluationExceptionContext context, String argName, String expectedType, String actualType, String extra ) {
        throw new OlapEvaluationException( context, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, argName, expectedType, actualType, extra );
    }

    public String toStringForDebugger() {
        // The default debugger label is the runtime class's simple name, so each subclass shows
        // its own class name unless it overrides this.
        return getClass().getSimpleName();
    }

    public boolean isCrossjoin() {
        return false;
    }

}
