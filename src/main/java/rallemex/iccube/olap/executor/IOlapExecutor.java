/*
 * Declares pool statistics (queued tasks, maximum and active threads) and a paired freeze and
 * unfreeze for a schema, each given a logger, a role and the calling method.
 */
package rallemex.iccube.olap.executor;

import org.apache.log4j.Logger;

/**
 * Common methods of the executor implementations.
 */
public interface IOlapExecutor
{
  public int getQueuedTaskCount ();
  
  public int getMaxThreadCount ();

  public int getActiveThreadCount ();
  
  public void freezeForSchema (Logger logger, String role, String fromMethod);

  public void unfreezeForSchema (Logger logger, String role, String fromMethod);
}
