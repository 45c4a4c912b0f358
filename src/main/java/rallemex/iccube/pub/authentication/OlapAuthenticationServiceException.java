package rallemex.iccube.pub.authentication;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception thrown by the {@link IOlapAuthenticationService}
 */
public class OlapAuthenticationServiceException extends Exception {
	private static final long serialVersionUID = -5018103743612571738L;

	private final boolean fatal;

	/**
	 * Never null through the cause constructors, which start with an empty list; the list
	 * constructor stores the given list as is.
	 */
	private final List<String> errors;

	/**
	 * Constructor
	 * 
	 * @param isFatal whether it's a fatal exception
	 * @param message the exception message
	 */
	public OlapAuthenticationServiceException(boolean isFatal, String message) {
		// Cast picks the Throwable constructor, since a bare null would be ambiguous with the List
		// overload.
		this(isFatal, message, (Throwable) null);
	}

	/**
	 * Constructor
	 * 
	 * @param isFatal whether it's a fatal exception
	 * @param message the exception message
	 * @param cause the root cause exception
	 */
	public OlapAuthenticationServiceException(boolean isFatal, String message, Throwable cause) {
		super(message, cause);
		this.fatal = isFatal;
		this.errors = new ArrayList<String>();
	}

	/**
	 * Constructor
	 * 
	 * @param isFatal whether it's a fatal exception
	 * @param message the exception message
	 * @param errors the list of error messages
	 */
	public OlapAuthenticationServiceException(boolean isFatal, String message, List<String> errors) {
		super(message);
		this.fatal = isFatal;
		this.errors = errors;
	}

	/**
	 * @return <code>true</code> if this is a fatal exception
	 */
	public boolean isFatal() {
		return fatal;
	}

	/**
	 * @return the errors
	 */
	public List<String> getErrors() {
		return errors;
	}

}
