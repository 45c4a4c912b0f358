/*
 * Builder error for Java source that failed to compile, reported under NATIVE_FUNCTION_ERROR with
 * "functions" and the compiler message as parameters. It also keeps the source text and the
 * compilation exception, so callers can show more than the message.
 */
package rallemex.iccube.builder.errors;

import rallemex.common.javacompiler.CompilationException;

//---------------------------------------------------------------------------------------------------------------------
public class OlapBuilderJavaCompilationError extends OlapBuilderError {
//----------------------------------------------------------------------------------------------------------------------

    private static final long serialVersionUID = 5678710581339923220L;

    private final String source;
    private final CompilationException compilationError;

    public OlapBuilderJavaCompilationError(String source, CompilationException compilationError) {
        // The compilation exception must not be null, because its message is read here before the
        // fields are set.
        super(OlapBuilderErrorCode.NATIVE_FUNCTION_ERROR, "functions", compilationError.getMessage());
        this.source = source;
        this.compilationError = compilationError;
    }

    public String getSource() {
        return source;
    }

    public CompilationException getCompilationError() {
        return compilationError;
    }

//----------------------------------------------------------------------------------------------------------------------
}
