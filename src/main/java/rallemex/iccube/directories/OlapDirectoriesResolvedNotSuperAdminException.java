package rallemex.iccube.directories;

/**
 * Thrown when an operation requires the root directories but the current directories are
 * resolved for a tenant.
 */
public class OlapDirectoriesResolvedNotSuperAdminException
    extends Exception {

  /**
   * The message is passed through unchanged as the exception message.
   */
  public OlapDirectoriesResolvedNotSuperAdminException(String message) {
    super(message);
  }
}
