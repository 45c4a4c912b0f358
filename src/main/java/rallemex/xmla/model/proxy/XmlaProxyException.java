/*
 * Abstract checked base for proxy failures; concrete subclasses pass a message and, optionally, a
 * cause.
 */
package rallemex.xmla.model.proxy;

public abstract class XmlaProxyException extends Exception {

	private static final long serialVersionUID = -6377679591630148752L;

	protected XmlaProxyException(String message) {
		super(message);
	}

	protected XmlaProxyException(String message, Throwable cause) {
		super(message, cause);
	}

}
