/*
 * Creates an MDX pool named "MDX-EXTRA" with the given thread count.
 */
package rallemex.iccube.olap.executor;

public class OlapMdxExtraThreadPoolExecutorService extends OlapMdxThreadPoolExecutorService
{
  public OlapMdxExtraThreadPoolExecutorService(int threadCount)
  {
    super("MDX-EXTRA", threadCount);
  }
}
