/*
 * Pairs an instruction-execution listener with a counter used to limit detailed per-tuple
 * listening during lambda iteration; setup returns null when no listener is active.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import org.jetbrains.annotations.Nullable;

public class GFApplyLambdaListener {

    public final OlapInstrExecListener listener;
    /**
     * Counts listened tuples; the executor stops detailed listening once it reaches 25.
     */
    public int countForInstrListening;

    public GFApplyLambdaListener(OlapInstrExecListener listener) {
        this.listener = listener;
    }

    @Nullable
    public static GFApplyLambdaListener setup(GFContext context) {
        OlapInstrExecListener listener = context.getInstrExecListener();
        return listener != null && context.isInstrExecListening() ? new GFApplyLambdaListener(listener) : null;
    }
}
