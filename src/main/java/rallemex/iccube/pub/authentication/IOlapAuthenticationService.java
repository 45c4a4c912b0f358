package rallemex.iccube.pub.authentication;

import rallemex.iccube.authentication.definition.OlapUserDefinition;
import rallemex.iccube.pub.authorization.OlapPermissionsException;
import rallemex.iccube.pub.common.IOlapProtocol;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.principal.OlapPrincipalPhoto;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Interface of the authentication service
 * <p>
 * An authentication service is responsible for authenticating icCube Analyzer
 * users.
 * <p>
 * The IOlapAuthenticationService interface defines a pluggable service
 * interface for authenticating users who want to access icCube. The framework
 * allows different ways to authenticate a user profile - it is up to you to
 * decide how you expect a user to log into icCube and on what basis his access
 * and permissions should be determined.
 */
public interface IOlapAuthenticationService {
	/**
	 * Servlet context key for retrieving an {@link IOlapAuthenticationService}
	 * in the servlet context attributes
	 */
	String SERVLET_CONTEXT_KEY = "icCube.authenticationService";

	/**
	 * Returns the name of the authentication service.
	 *
	 * @return the name of the authentication service
	 */
	String getName();

	/**
	 * Configure the authentication service
	 *
	 * @param configuration the olap service configuration object
	 * @throws OlapAuthenticationServiceException thrown if errors
	 */
	void configure(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException;

	/**
	 * Clear external data
	 * <p>
	 * This method aims at clearing externally managed data for the service
	 * (i.e. roles, groups or any other temporary information).
	 *
	 * @param tenant the tenant, possibly <code>null</code>
	 */
	default void clearExternalData(@Nullable String tenant) {
		// DO NOTHING
	}

	/**
	 * Shutdown the authentication service
	 */
	void shutdownNow();

	/**
	 * Subclasses may override this method to change the default logout action
	 *
	 * @return the possible redirection page after a user has logged out
	 */
	default @Nullable String getLogoutRedirectUrl() {
		// Null means no redirect after logout.
		return null;
	}

	/**
	 * Subclasses that do not manage user password should override this method
	 * for dynamic password management
	 *
	 * @return <code>true</code> if the user definition get tab should displayed
	 */
	default boolean isUserDefinitionWithPassword() {
		// True by default, so the password tab is shown unless an implementation manages passwords
		// elsewhere.
		return true;
	}

	/**
	 * Subclasses should tell if user names are case sensitive
	 *
	 * @return whether user names are case-sensitive
	 */
	boolean isUserNameCaseSensitive();

	/**
	 * Subclasses should tell wether we should check password min length
	 *
	 * @return password min length
	 */
	default int getPasswordMinLength() {
		// Zero means no minimum length is enforced.
		return 0;
	}

	/**
	 * Subclasses should instruct the UI on whether or not user definitions are editable
	 *
	 * @return true if user definitions are editable (i.e. not coming from external
	 * files/automation but actually managed by the UI)
	 */
	boolean isEditable();

	/**
	 * Return the revision number of user definitions.
	 *
	 * @return user definitions revision number
	 */
	default int getRevisionNumber() {
		// Zero by default; implementations that track changes return a higher number when user
		// definitions change.
		return 0;
	}

	/**
	 * Return the list of user names
	 */
	List<String> getUserNames();

	/**
	 * Subclasses that manage user definitions should override this method
	 */
	default List<OlapUserDefinition> getSortedUserDefinitions() {
		// A new empty list each call, so callers may change it without touching the service.
		return new ArrayList<OlapUserDefinition>();
	}

	/**
	 * Subclasses that manage user definitions should override this method
	 */
	default @Nullable OlapUserDefinition getUserDefinitionByUUID(String name) {
		return null;
	}

	/**
	 * Subclasses that manage user definitions should override this method
	 */
	default @Nullable OlapUserDefinition getUserDefinitionByName(String name) {
		return null;
	}

	/**
	 * Returns the user's picture or <code>null</code> if none
	 */
	@Nullable
	OlapPrincipalPhoto getUserPhoto(String userName);

	/**
	 * Are given principal and user name the same ?
	 *
	 * Used to compare requested user name with authenticated principal
	 */
	boolean isSameUser(OlapPrincipal user, String userName);

	/**
	 * Tells whether the given definition differs from, or is absent from, what the service already
	 * holds.
	 */
	boolean isNewOrUpdated(IOlapUserDefinition userDefinition);

	/**
	 * Subclasses that manage user definitions should override this method
	 *
	 * Controls refresh of the authentication service to make sure data is
	 * properly refreshed (i.e. user definitions, ...)
	 */
	void refresh(IOlapUserDefinitions userConfigDefinitions) throws OlapAuthenticationServiceException;

	/**
	 * Assert a principal against its authentication information
	 */
	default boolean assertPrincipal(HttpServletRequest req, OlapPrincipal principal) {
		// Accepts every principal unless overridden; the base class offers a static header check
		// for this purpose.
		return true;
	}

	/**
	 * Authenticates the user using the specified parameters.
	 *
	 * @param protocol the olap protocol operation processor
	 * @param req the http servlet request
	 * @param allowAnonymous whether we allow anonymous login
	 * @param userName requested user name
	 * @param password requested user password
	 * @param ssoData authentication data
	 * @return an {@link OlapPrincipal} containing the authenticated user
	 * information
	 */
	@Nullable("authentication failed")
	OlapPrincipal authenticate(IOlapProtocol protocol, HttpServletRequest req, boolean allowAnonymous, @Nullable String userName, @Nullable String password, @Nullable String ssoData)
			throws OlapPermissionsException;

	/**
	 * Allows to handle specific attributes attached to the session on logout.
	 */
	default void logout(HttpSession session) {
	}

}
