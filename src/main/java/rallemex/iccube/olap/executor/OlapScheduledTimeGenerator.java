package rallemex.iccube.olap.executor;

/**
 * The generator of the next scheduled time.
 */
public interface OlapScheduledTimeGenerator
{
  /**
   * Once this returns true, callers should stop requesting further times.
   */
  public boolean isTerminated ();
  
  /**
   * Generates the next time.
   *
   * @param seedCount The seed count 
   * @param onlySeed The seed-only flag
   * @param seed The last generated time.
   * @return The next time in milliseconds
   */
  public long generateNextTimeMS (int seedCount, boolean onlySeed, long seed);
}
