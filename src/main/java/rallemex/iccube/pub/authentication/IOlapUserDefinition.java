/*
 * Read-only view of one user: identity, locale, roles and password presence.
 */
package rallemex.iccube.pub.authentication;

import java.util.List;
import java.util.Locale;

public interface IOlapUserDefinition {

	String getUUID();

	String getName();

	Locale getLocale();

	List<String> getRoles();

	List<String> getValidatedRoles();

	boolean hasPassword();

}
