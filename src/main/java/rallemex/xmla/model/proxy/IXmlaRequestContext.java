/*
 * Gives the session id attached to a request, which may be null.
 */
package rallemex.xmla.model.proxy;

import org.jetbrains.annotations.Nullable;

public interface IXmlaRequestContext<SESSION extends IXmlaSessionContext> {

	@Nullable
	String getSessionId();

}
