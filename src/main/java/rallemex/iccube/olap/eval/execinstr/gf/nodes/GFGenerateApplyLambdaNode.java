/*
 * Apply-lambda node over a set that also keeps an optional delimiter and an optional
 * keep-duplicate flag and exposes them through getters. It passes -1 as the context limit to the
 * superclass and reports that it evaluates non-scalar entities.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class GFGenerateApplyLambdaNode extends GFApplyLambdaNode {
    @Nullable
    private final String delimiter;
    /**
     * Boxed so that null can stand for a flag that was not given, apart from true and false.
     */
    @Nullable
    private final Boolean keepDuplicate;


    public GFGenerateApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, GFNode lambda, int setArgNb, GFNode set, @Nullable String delimiter, @Nullable Boolean keepDuplicate) {
        // -1 is passed for limitFromContext; this constructor gives callers no way to choose it.
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, -1);
        this.delimiter = delimiter;
        this.keepDuplicate = keepDuplicate;
    }


    @Override
    public boolean isEvaluatingNonScalarEntities() {
        return true;
    }


    @Nullable
    public String getDelimiter() {
        return delimiter;
    }


    @Nullable
    public Boolean getKeepDuplicate() {
        return keepDuplicate;
    }
}
