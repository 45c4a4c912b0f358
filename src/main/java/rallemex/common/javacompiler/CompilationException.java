/*
 * Carries the compiler diagnostics that made a compilation fail. Each nested Error copies kind,
 * line, positions and message out of a Diagnostic, so the data outlives the compiler run. The
 * exception message joins one "Error at line N : message" entry per error, separated by newlines.
 */
package rallemex.common.javacompiler;

import java.io.Serial;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

public class CompilationException extends Exception {
	@Serial
	private static final long serialVersionUID = 5272588827551900536L;
	
	public static class Error {
		private final Diagnostic.Kind kind;
		private final int lineNumber;
		private final int startPosition;
		private final int endPosition;
		private final String errorMessage;
		
		public Error(Diagnostic<? extends JavaFileObject> d) {
			kind = d.getKind();
			// Diagnostic returns long values, which are cast to int here; an unknown position
			// (Diagnostic.NOPOS, -1) stays -1.
			lineNumber = (int) d.getLineNumber();
			startPosition = (int) d.getStartPosition();
			endPosition = (int) d.getEndPosition();
			// Locale.US keeps the message text independent of the JVM's default locale.
			errorMessage = d.getMessage(Locale.US);
		}
		
		public Diagnostic.Kind getKind() {
			return kind;
		}
		
		public int getLineNumber() {
			return lineNumber;
		}
		
		public int getStartPosition() {
			return startPosition;
		}
		
		public int getEndPosition() {
			return endPosition;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
	}
	
	private final List<Error> errors;
	
	public CompilationException(List<Error> errors) {
		super(asMessage(errors));
		this.errors = errors;
	}
	
	private static String asMessage(List<Error> errors) {
		return errors
				 .stream()
				 .map(error -> "Error at line " + error.lineNumber + " : " + error.errorMessage)
				 .collect(Collectors.joining("\n"));
	}
	
	public List<Error> getErrors() {
		return errors;
	}
}
