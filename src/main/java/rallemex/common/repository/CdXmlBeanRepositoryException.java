/*
 * Unchecked exception for repository failures, such as marshalling errors, with an optional cause.
 */
package rallemex.common.repository;

import rallemex.common.exception.CdRuntimeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CdXmlBeanRepositoryException extends CdRuntimeException {
  private static final long serialVersionUID = -174401112185742358L;

  /**
   * Builds the exception with no cause by passing null to the two-argument constructor.
   */
  public CdXmlBeanRepositoryException(final @NotNull String message) {
    this(null, message);
  }

  public CdXmlBeanRepositoryException(final @Nullable Throwable cause, final @NotNull String message) {
    super(cause, message);
  }
}
