/*
 * Evaluation context for schema-level expressions, evaluated against the statement's cube as is;
 * that cube must be factless.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;

@CdThreadSupport(value = CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapSchemaExpressionEvaluationContext extends OlapExpressionEvaluationContext {
    private final OlapCube                         cube;

    public OlapSchemaExpressionEvaluationContext(OlapMdxStatementWithCubeSelectExecutionContext scontext) {
        super(scontext);
        // Unlike the non-empty-behavior and perspective contexts, this context uses the cube
        // directly rather than its underlying cube.
        this.cube = scontext.getCube();
        // A cube with facts makes construction fail with CdDoNotCallMeProgrammingException.
        if (!cube.isFactless()) {
            throw new CdDoNotCallMeProgrammingException();
        }
    }

    @Override
    public String getUsage() {
        return "schema-expression";
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    @Override
    protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
        // The fork repeats the factless check on the statement's current cube.
        return new OlapSchemaExpressionEvaluationContext(
                (OlapMdxStatementWithCubeSelectExecutionContext) statementExecutionContext
        );
    }
}
