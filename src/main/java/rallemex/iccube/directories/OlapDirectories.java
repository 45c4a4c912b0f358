/*
 * Turns a validated directories configuration into plain files, together with the runtime's
 * virtual file system and installed plugins directory. The constructor reads each directory once
 * into final fields, so later changes to the configuration object are not seen here. The getters
 * return the stored files as they are. asOlapEngineDirectories passes the engine's subset of the
 * same files on to an OlapEngineDirectories.
 */
package rallemex.iccube.directories;

import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.runtime.OlapRuntime;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The server directories once the <code>&lt;directories&gt;</code> configuration has been validated
 * (regardless of any tenant); the plugins are those of the runtime installation. See
 * {@link OlapDirectoriesResolved} for the directories resolved for a tenant.
 */
public class OlapDirectories {

  /**
   * Virtual file system of the runtime, also carried over into the engine directories.
   */
  private final CdVFileSystem vfs;

  private final File dataDirectory;
  private final File tmpDirectory;
  private final File cubesDirectory;
  private final File auditDirectory;
  private final File schemaDataDirectory;
  private final File offlineDirectory;
  private final File pluginsDirectory;
  private final File builderDirectory;
  private final File oauth2Directory;
  private final File rolesDirectory;
  private final File usersDirectory;
  /**
   * Null when no tenants directory is configured.
   */
  @Nullable private final File tenantsDirectory;
  private final File webPubDirectory;
  private final File docsRepositoryDirectory;
  private final File schedulerDirectory;
  private final File backupDirectory;
  /**
   * Null when no multi-tenant directory is configured.
   */
  @Nullable private final File multiTenantDirectory;
  private final File announcementDirectory;

  /**
   * The configuration must have been validated; the tenants and multi-tenant directories are null
   * when not configured.
   */
  public OlapDirectories(OlapRuntime runtime, OlapDirectoriesConfiguration configuration) {
    // Every required directory getter below is dereferenced without a check, so a configuration
    // missing one of them fails here with a NullPointerException; hence the validated
    // precondition.
    this.vfs = runtime.getVfs();
    this.dataDirectory = configuration.getDataDirectory().asFile();
    this.tmpDirectory = configuration.getTmpDirectory().asFile();
    this.cubesDirectory = configuration.getCubesDirectory().asFile();
    this.auditDirectory = configuration.getAuditDirectory().asFile();
    this.schemaDataDirectory = configuration.getSchemaDataDirectory().asFile();
    this.offlineDirectory = configuration.getOfflineDirectory().asFile();
    // The plugins directory comes from the runtime installation; the configuration's own plugins
    // setting is not read by this constructor.
    this.pluginsDirectory = runtime.getInstallPluginsDirectory();
    this.builderDirectory = configuration.getBuilderDirectory().asFile();
    this.oauth2Directory = configuration.getOAuth2Directory().asFile();
    this.rolesDirectory = configuration.getRolesDirectory().asFile();
    this.usersDirectory = configuration.getUsersDirectory().asFile();
    // Optional directory: the getter is checked for null before asFile is called, and the field
    // stays null when the element is absent.
    this.tenantsDirectory = configuration.getTenantsDirectory() != null ? configuration.getTenantsDirectory().asFile() : null;
    this.webPubDirectory = configuration.getWebPubDirectory().asFile();
    this.docsRepositoryDirectory = configuration.getDocsRepositoryDirectory().asFile();
    this.schedulerDirectory = configuration.getSchedulerDirectory().asFile();
    this.backupDirectory = configuration.getBackupDirectory().asFile();
    // Optional as well, handled the same way as the tenants directory.
    this.multiTenantDirectory = configuration.getMultiTenantDirectory() != null ? configuration.getMultiTenantDirectory().asFile() : null;
    this.announcementDirectory = configuration.getAnnouncementDirectory().asFile();
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  public File getDataDirectory__() {
    return dataDirectory;
  }

  public File getTmpDirectory__() {
    return tmpDirectory;
  }

  public File getCubesDirectory__() {
    return cubesDirectory;
  }

  public File getAuditDirectory__() {
    return auditDirectory;
  }

  public File getSchemaDataDirectory__() {
    return schemaDataDirectory;
  }

  public File getOfflineDirectory__() {
    return offlineDirectory;
  }

  public File getPluginsDirectory__() {
    return pluginsDirectory;
  }

  public File getBuilderDirectory__() {
    return builderDirectory;
  }

  public File getOAuth2Directory__() {
    return oauth2Directory;
  }

  public File getRolesDirectory__() {
    return rolesDirectory;
  }

  public File getUsersDirectory__() {
    return usersDirectory;
  }

  /**
   * May return null; callers must check before resolving tenant files against it.
   */
  @Nullable
  public File getTenantsDirectory__() {
    return tenantsDirectory;
  }

  public File getWebPubDirectory__() {
    return webPubDirectory;
  }

  public File getDocsRepositoryDirectory__() {
    return docsRepositoryDirectory;
  }

  public File getSchedulerDirectory__() {
    return schedulerDirectory;
  }

  public File getBackupDirectory__() {
    return backupDirectory;
  }

  /**
   * May return null when no multi-tenant directory is configured.
   */
  @Nullable
  public File getMultiTenantDirectory__() {
    return multiTenantDirectory;
  }

  public File getAnnouncementDirectory__() {
    return announcementDirectory;
  }

  /**
   * The subset of the directories used by the OLAP engine.
   */
  public OlapEngineDirectories asOlapEngineDirectories() {
    // Hands over the same File objects, in the order the engine constructor expects, so the engine
    // sees the server-wide directories rather than ones resolved for a tenant.
    return new OlapEngineDirectories(vfs, tmpDirectory, cubesDirectory, schemaDataDirectory, offlineDirectory, pluginsDirectory);
  }
}
