/*
 * Identifies a session object by the id string it exposes.
 */
package rallemex.xmla.model.proxy;

public interface IXmlaSessionContext {

	String getSessionId();

}
