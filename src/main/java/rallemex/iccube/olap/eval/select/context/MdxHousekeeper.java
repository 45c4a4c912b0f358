/*
 * Single-method callback for a housekeeping step, usable as a lambda.
 */
package rallemex.iccube.olap.eval.select.context;

@FunctionalInterface
public interface MdxHousekeeper {
  void housekeeping();
}
