/*
 * Source of user definitions passed to IOlapAuthenticationService.refresh.
 */
package rallemex.iccube.pub.authentication;

public interface IOlapUserDefinitions {

	Iterable<? extends IOlapUserDefinition> getDefinitions();

}
