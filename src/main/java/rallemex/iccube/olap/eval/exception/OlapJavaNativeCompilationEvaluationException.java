/*
 * Reports a failure to compile a native Java function. The function name and the message become
 * the error parameters under JAVA_NATIVE_FUNCTION_COMPILATION_ERROR. The source code and the
 * compiler exception are kept so callers can inspect them.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.common.javacompiler.CompilationException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapJavaNativeCompilationEvaluationException extends OlapEvaluationException {
    private static final long serialVersionUID = -8560694352389722799L;

    private final String sourceCode;
    /**
     * Kept whole rather than copied; getCompilationErrors delegates to it on every call, so it
     * must not be null.
     */
    private final CompilationException compilationException;

    public OlapJavaNativeCompilationEvaluationException(@Nullable OlapErrorLocation errorLocation, String functionName, String message,
                                                        String sourceCode, CompilationException compilationException) {
        super(errorLocation, OlapErrorCode.JAVA_NATIVE_FUNCTION_COMPILATION_ERROR, functionName, message);
        this.sourceCode = sourceCode;
        this.compilationException = compilationException;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public List<CompilationException.Error> getCompilationErrors() {
        return compilationException.getErrors();
    }
}
