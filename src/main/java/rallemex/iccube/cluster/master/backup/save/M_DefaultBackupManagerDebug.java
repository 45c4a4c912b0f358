/*
 * Counts the partition loads reported to it, and the getter exposes the total.
 */
package rallemex.iccube.cluster.master.backup.save;

//====================================================================================================================
public class M_DefaultBackupManagerDebug {

  //--------------------------------
  private volatile int loadedPartitionCount = 0;

  //--------------------------------
  public M_DefaultBackupManagerDebug() {
    super();
  }

  //--------------------------------
  public void registerLoadedPartition(
      final String keyValue
  ) {
    // Each call adds one whatever key is passed; volatile makes the latest value visible to other
    // threads.
    this.loadedPartitionCount++;
  }

  //--------------------------------
  public int getLoadedPartitionCount() {
    return this.loadedPartitionCount;
  }
}
//----------------------------
//----------------------------
