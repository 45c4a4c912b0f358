/*
 * Supplies the source range to attach to a compilation error, or null when none is known.
 */
package rallemex.iccube.olap.compiler.exception;

import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public interface OlapCompilationExceptionContext {
    @Nullable
    OlapInstrLocationRange getErrorLocation();
}
