/*
 * Unchecked wrapper that keeps an Exception in its own target field rather than as the cause, so
 * getCause and getMessage stay null.
 */
package rallemex.xmla.model.proxy;

public class XmlaInvocationTargetProxyException extends RuntimeException {

	private static final long serialVersionUID = 996494470547576938L;
	private final Exception target;

	public XmlaInvocationTargetProxyException(Exception target) {
		this.target = target;
	}

	public Exception getTarget() {
		return target;
	}

}
