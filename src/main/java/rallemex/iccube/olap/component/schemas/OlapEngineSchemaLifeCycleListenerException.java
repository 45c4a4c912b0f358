package rallemex.iccube.olap.component.schemas;

/**
 * Exception thrown by any schema lifecycle listener.
 */
public class OlapEngineSchemaLifeCycleListenerException extends Exception {
  private static final long serialVersionUID = 2464214103288273005L;

  /**
   * Wraps the underlying failure so listener errors share one checked type.
   */
  public OlapEngineSchemaLifeCycleListenerException(Throwable cause) {
    super(cause);
  }

}
