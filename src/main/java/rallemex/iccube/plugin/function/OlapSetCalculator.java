package rallemex.iccube.plugin.function;

/**
 * Base contract for a calculator that accumulates values and reports whether it has a result and
 * what that result is.
 */
public interface OlapSetCalculator {

  boolean isResultEmpty();
  double calculate();

}
