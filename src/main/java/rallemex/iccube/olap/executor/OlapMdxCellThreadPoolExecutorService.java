/*
 * Creates an MDX pool named "MDX-CELL" with the given thread count.
 */
package rallemex.iccube.olap.executor;

public class OlapMdxCellThreadPoolExecutorService extends OlapMdxThreadPoolExecutorService
{
  public OlapMdxCellThreadPoolExecutorService(int threadCount)
  {
    super("MDX-CELL", threadCount);
  }
}
