/*
 * Declares one callback, onUpdated, with no arguments and no result.
 */
package rallemex.iccube.builder.model.def;

public interface IOlapBuilderObject {
  
  void onUpdated();
}
