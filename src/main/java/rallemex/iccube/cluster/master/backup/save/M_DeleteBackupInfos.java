/*
 * Collects the per-backup deletion results returned by the backup manager's deleteBackups and
 * cleanAllBackups.
 */
package rallemex.iccube.cluster.master.backup.save;

import java.util.ArrayList;
import java.util.List;

//====================================================================================================================
public class M_DeleteBackupInfos {

  //--------------------------
  private final List<M_DeleteBackupInfo> infos;

  //------------------------------
  public M_DeleteBackupInfos() {
    // Starts from an empty, growable list so that results can be added through getInfos.
    this(new ArrayList<>());
  }

  //-------------------
  public M_DeleteBackupInfos(
      final List<M_DeleteBackupInfo> infos
  ) {
    this.infos = infos;
  }

  //---------------------
  public List<M_DeleteBackupInfo> getInfos() {
    // Returns the held list itself, so entries a caller adds appear in this object.
    return this.infos;
  }
}
//----------------------------
//----------------------------
