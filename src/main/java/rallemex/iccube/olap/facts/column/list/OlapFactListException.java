/*
 * Unchecked exception that carries a message and wraps the IOException that caused it.
 */
package rallemex.iccube.olap.facts.column.list;

import java.io.IOException;

public class OlapFactListException extends RuntimeException {
  private static final long serialVersionUID = 2791230912434275118L;

  public OlapFactListException(String message, IOException e) {
    super(message, e);
  }
}
