package rallemex.iccube.olap.eval.evaluator;

import rallemex.iccube.olap.eval.extra.OlapMdxExtraExecutor;

/**
 * Extra executor reference with key inside in map and reference counting
 *
 */
public class OlapMdxExtraExecutorReference extends OlapMdxExecutorReference<OlapMdxExtraExecutor> {

  /**
   * Only code in the same package or subclasses can create references, keeping reference counting
   * under the container's control.
   */
  protected OlapMdxExtraExecutorReference(String key, OlapMdxExtraExecutor executor) {
    super(key, executor);
  }

}
