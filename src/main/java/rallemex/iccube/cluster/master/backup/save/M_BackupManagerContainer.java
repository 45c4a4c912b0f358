/*
 * Keeps one backup manager per tenant and creates it from the runtime context the first time that
 * tenant asks. Whether backups are active is decided once, at construction. When they are active,
 * each new tenant gets a default manager. When they are not, or when the default manager cannot
 * lock its directory, the tenant gets a no-backup manager instead. shutdownNow reaches only the
 * managers created or pre-registered so far.
 */
package rallemex.iccube.cluster.master.backup.save;

import rallemex.iccube.common.lock.DirectoryLockException;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.directories.OlapClusterConfiguration;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.context.IOlapEngineApplicationContext;
import rallemex.iccube.pub.tenant.OlapTenant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

//================================================================================================
@SuppressWarnings("MagicConstant")
public class M_BackupManagerContainer {

  //----------------------------
  private final boolean backupActive;
  /**
   * Passed unchanged to every manager this container creates, of either kind.
   */
  private final OlapEngineBackupConfiguration configuration;

  /**
   * Keyed by tenant name, or by the no-tenant key for runtimes without a tenant; computeIfAbsent
   * on this concurrent map runs the factory at most once per key.
   */
  private final Map<String, M_BackupManager> managers = new ConcurrentHashMap<>();

  //----------------------------
  public M_BackupManagerContainer(
      final boolean licensed,
      final OlapEngineBackupConfiguration configuration
  ) {
    this(licensed, configuration, null);
  }

  //-------------------------------
  public M_BackupManagerContainer(
      final boolean licensed,
      final OlapEngineBackupConfiguration configuration,
      final @Nullable M_BackupManager rootBackupManager
  ) {
    // Needs both the license and the configuration's active flag; if either is false, every tenant
    // gets a no-backup manager.
    this.backupActive = licensed && configuration.isActive();
    this.configuration = configuration;

    if(rootBackupManager != null) {
      // Registered under the same key that getOrCreateBackupManager uses for a null tenant, so
      // tenantless runtimes get this manager rather than a new one.
      this.managers.put("$IC3_NO_TENANT_KEY$", rootBackupManager);
    }
  }

  //--------------------------------------------
  public M_BackupManager getOrCreateBackupManager(
      final OlapRuntimeContext runtimeContext
  ) {
    final OlapTenant tenant = runtimeContext.getTenant();
    final String tenantName = tenant != null ? tenant.getName() : "$IC3_NO_TENANT_KEY$";

    // Later calls for the same tenant return the cached manager, even when they pass a different
    // runtime context.
    final M_BackupManager manager = this.managers.computeIfAbsent(tenantName, key -> createBackupManager(runtimeContext));
    return manager;
  }

  //-------------------------------------------
  private M_BackupManager createBackupManager(
      final OlapRuntimeContext runtimeContext
  ) {
    final IOlapEngineApplicationContext appContext = runtimeContext.getAppContext();
    final OlapClusterConfiguration cluster = appContext.getClusterConfiguration();
    final OlapDirectoriesResolved directories = runtimeContext.getDirectoriesResolved();
    final String tenantInfo = OlapTenant.info(runtimeContext.getTenant());

    M_BackupManager manager = null;
    if(this.backupActive) {
      try {
        manager = new M_DefaultBackupManager(
            directories.getVfs(),
            cluster,
            tenantInfo,
            this.configuration,
            directories.getTmpDirectory(),
            directories.getBackupDirectory()
        );
      } catch(final DirectoryLockException ex) {
        OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " could not start the backup manager (backup support disabled)", ex);

        // Falls back to a no-backup manager so callers still get one; the true flag marks this
        // failure case, while the inactive case below passes false.
        manager = new M_NoBackupManager(
            directories.getVfs(),
            this.configuration,
            true
        );
      }
    } else {
      manager = new M_NoBackupManager(
          directories.getVfs(),
          this.configuration,
          false
      );
    }

    return manager;
  }

  //--------------------------
  public void shutdownNow() {
    // A tenant that never requested a manager has none here, so there is nothing to shut down for
    // it.
    for(final M_BackupManager backupManager : this.managers.values()) {
      backupManager.shutdownNow();
    }
  }
}
//----------------------------
//----------------------------
