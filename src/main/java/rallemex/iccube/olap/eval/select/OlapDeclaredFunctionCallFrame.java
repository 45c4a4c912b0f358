/*
 * Carries the function name and argument values for one call of a declared function. Both fields
 * are final and set once. Forking for parallel lambda processing returns this same instance, so
 * parallel work shares one frame.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.eval.lambda.IOlapLambdaProcessingEnabled;

import org.jetbrains.annotations.Nullable;

/**
 * DON'T NEED TO BE LAMBDA-AWARE
 *
 */
public class OlapDeclaredFunctionCallFrame implements IOlapLambdaProcessingEnabled<OlapDeclaredFunctionCallFrame> {

    private final String function;
    @Nullable
    private final OlapEntity[] args;

    public OlapDeclaredFunctionCallFrame(String function, @Nullable OlapEntity[] args) {
        this.function = function;
        this.args = args;
    }

    @Override
    public OlapDeclaredFunctionCallFrame forkForParallelLambdaProcessing() {
        return this;
    }

    public String getFunctionName() {
        return function;
    }

    /**
     * Never throws for a bad index. A null argument array, a negative index, or an index at or
     * past the end all give the null entity. With two arguments, index 1 returns the second one,
     * while index 2 or -1 returns OlapNullEntity.INSTANCE.
     */
    public OlapEntity getDeclaredFunctionArgument(int index) {
        if (args == null || index < 0 || index >= args.length) {
            return OlapNullEntity.INSTANCE;
        }
        return args[index];
    }

    @Override
    public String toString() {
        return function;
    }
}
