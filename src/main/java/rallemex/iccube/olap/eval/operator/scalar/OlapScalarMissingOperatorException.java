/*
 * Unchecked exception reporting that no scalar operator exists for the given operand types, with a
 * message built from the operator name and each operand's simple class name.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public class OlapScalarMissingOperatorException extends RuntimeException {

  private static final long serialVersionUID = -4670531888880241455L;

  /**
   * Message reads like "missing operator minus(OlapDateEntity, OlapStringEntity)"; passing null
   * for either entity throws NullPointerException instead.
   */
  public OlapScalarMissingOperatorException(
      String operator, OlapScalarEntity ent1, OlapScalarEntity ent2) {
    super(
        "missing operator "
            + operator
            + "("
            + ent1.getClass().getSimpleName()
            + ", "
            + ent2.getClass().getSimpleName()
            + ")");
  }

  public OlapScalarMissingOperatorException(String operator, OlapScalarEntity entity) {
    super("missing operator " + operator + "(" + entity.getClass().getSimpleName() + ")");
  }
}
