/*
 * Holds one fixed set of directory File objects, either for the root context or for a single
 * tenant. The static create copies every directory of an OlapDirectories and has no tenant. The
 * instance create is allowed only on such a root set: it keeps the shared directories and swaps
 * the cubes, offline, builder, docsRepository, webPub, scheduler and backup directories for sub
 * directories of the tenant's home. Each instance also builds an engine view from its tmp, cubes,
 * schemaData, offline and plugins directories, so for a tenant the engine sees that tenant's cubes
 * and offline directories.
 */
package rallemex.iccube.directories;

import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.tenants.OlapTenantUtils;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Same as {@link OlapDirectories} except that the sub directories are resolved according to the
 * current context (i.e. {@link OlapDirectoriesResolved#getTenant()} is {@code null} or not).
 */
public class OlapDirectoriesResolved {

  /**
   * Names of the per-tenant sub directories built under the tenant home in create(OlapTenant),
   * e.g. a home of /h/t1 gives a cubes directory of /h/t1/cubes; changing a name changes where
   * every tenant's directory is placed.
   */
  public static final String CUBES = "cubes";
  public static final String OFFLINE = "offline";
  public static final String BUILDER = "builder";
  public static final String DOCS_REPOSITORY = "docsRepository";
  public static final String SCHEDULER = "scheduler";
  public static final String BACKUP = "backup";
  public static final String WEB_PUB = "webPub";

  private final CdVFileSystem vfs;
  /**
   * Null marks the root set; assertRoot, getTenantDirectory and getTenantName rely on that.
   */
  @Nullable
  private final OlapTenant tenant;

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
  @Nullable private final File tenantsDirectory;
  private final File webPubDirectory;
  private final File docsRepositoryDirectory;
  private final File schedulerDirectory;
  private final File backupDirectory;
  private final File multiTenantDirectory;
  private final File announcementDirectory;

  /**
   * Built once in the constructor from the directories passed in, so it always matches this
   * instance's tenant or root choice.
   */
  private final OlapEngineDirectoriesResolved engineDirectories;

  private OlapDirectoriesResolved(
      CdVFileSystem vfs,
      @Nullable OlapTenant tenant,
      File dataDirectory,
      File tmpDirectory,
      File cubesDirectory,
      File auditDirectory,
      File schemaDataDirectory,
      File offlineDirectory,
      File pluginsDirectory,
      File builderDirectory,
      File oauth2Directory,
      File rolesDirectory,
      File usersDirectory,
      @Nullable File tenantsDirectory,
      File webPubDirectory,
      File docsRepositoryDirectory,
      File schedulerDirectory,
      File backupDirectory,
      @Nullable File multiTenantDirectory,
      File announcementDirectory) {
    this.vfs = vfs;
    this.tenant = tenant;
    this.dataDirectory = dataDirectory;
    this.tmpDirectory = tmpDirectory;
    this.cubesDirectory = cubesDirectory;
    this.auditDirectory = auditDirectory;
    this.schemaDataDirectory = schemaDataDirectory;
    this.offlineDirectory = offlineDirectory;
    this.pluginsDirectory = pluginsDirectory;
    this.builderDirectory = builderDirectory;
    this.oauth2Directory = oauth2Directory;
    this.rolesDirectory = rolesDirectory;
    this.usersDirectory = usersDirectory;
    this.tenantsDirectory = tenantsDirectory;
    this.webPubDirectory = webPubDirectory;
    this.docsRepositoryDirectory = docsRepositoryDirectory;
    this.schedulerDirectory = schedulerDirectory;
    this.backupDirectory = backupDirectory;
    this.multiTenantDirectory = multiTenantDirectory;
    this.announcementDirectory = announcementDirectory;
    this.engineDirectories = new OlapEngineDirectoriesResolved(
        vfs,
        tmpDirectory,
        cubesDirectory,
        schemaDataDirectory,
        offlineDirectory,
        pluginsDirectory);
  }

  /**
   * Root entry point: the tenant is null, so the result passes assertRoot and can derive tenant
   * sets.
   */
  public static OlapDirectoriesResolved create(OlapDirectories directories) {
    return new OlapDirectoriesResolved(
        directories.getVfs(),
        null,
        directories.getDataDirectory__(),
        directories.getTmpDirectory__(),
        directories.getCubesDirectory__(),
        directories.getAuditDirectory__(),
        directories.getSchemaDataDirectory__(),
        directories.getOfflineDirectory__(),
        directories.getPluginsDirectory__(),
        directories.getBuilderDirectory__(),
        directories.getOAuth2Directory__(),
        directories.getRolesDirectory__(),
        directories.getUsersDirectory__(),
        directories.getTenantsDirectory__(),
        directories.getWebPubDirectory__(),
        directories.getDocsRepositoryDirectory__(),
        directories.getSchedulerDirectory__(),
        directories.getBackupDirectory__(),
        directories.getMultiTenantDirectory__(),
        directories.getAnnouncementDirectory__());
  }

  /**
   * Throws when called on a tenant set, so tenant sets are always derived from the root set and
   * are never chained. The home comes from OlapTenantUtils using this root set; the data, tmp,
   * audit, schemaData, plugins, oauth2, roles, users, tenants, multiTenant and announcement
   * directories stay shared with root.
   */
  public OlapDirectoriesResolved create(OlapTenant tenant)
      throws OlapDirectoriesResolvedNotSuperAdminException {
    assertRoot();

    File home = OlapTenantUtils.getHomeDirectory(this, tenant);
    File tCubes = new File(home    , CUBES            );
    File tOffline = new File(home  , OFFLINE          );
    File tBuilder = new File(home  , BUILDER          );
    File tDocsRepository = new File(home, DOCS_REPOSITORY  );
    File tWebPub = new File(home   , WEB_PUB           );
    File tScheduler = new File(home, SCHEDULER        );
    File tBackup = new File(home   , BACKUP           );

    return new OlapDirectoriesResolved(
        vfs,
        tenant,
        dataDirectory,
        tmpDirectory,
        tCubes,
        auditDirectory,
        schemaDataDirectory,
        tOffline,
        pluginsDirectory,
        tBuilder,
        oauth2Directory,
        rolesDirectory,
        usersDirectory,
        tenantsDirectory,
        tWebPub,
        tDocsRepository,
        tScheduler,
        tBackup,
        multiTenantDirectory,
        announcementDirectory);
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  @Nullable
  public OlapTenant getTenant() {
    return tenant;
  }

  /**
   * Null for the root set.
   */
  @Nullable
  public String getTenantDirectory() {
    return tenant != null ? tenant.getDirectory() : null;
  }

  /**
   * Returns the literal <root> when there is no tenant, so callers always get a non-null label.
   */
  public String getTenantName() {
    return tenant != null ? tenant.getName() : "<root>";
  }

  public File getDataDirectory() {
    return dataDirectory;
  }

  public File getTmpDirectory() {
    return tmpDirectory;
  }

  public File getCubesDirectory() {
    return cubesDirectory;
  }

  public File getAuditDirectory() {
    return auditDirectory;
  }

  public File getSchemaDataDirectory() {
    return schemaDataDirectory;
  }

  public File getOfflineDirectory() {
    return offlineDirectory;
  }

  public File getPluginsDirectory() {
    return pluginsDirectory;
  }

  public File getBuilderDirectory() {
    return builderDirectory;
  }

  public File getRolesDirectory() {
    return rolesDirectory;
  }

  public File getOAuth2Directory() {
    return oauth2Directory;
  }

  public File getUsersDirectory() {
    return usersDirectory;
  }

  @Nullable
  public File getTenantsDirectory() {
    return tenantsDirectory;
  }

  public File getWebPubDirectory() {
    return webPubDirectory;
  }

  public File getDocsRepositoryDirectory() {
    return docsRepositoryDirectory;
  }

  public File getSchedulerDirectory() {
    return schedulerDirectory;
  }

  public File getBackupDirectory() {
    return backupDirectory;
  }

  @Nullable
  public File getMultiTenantDirectory() {
    return multiTenantDirectory;
  }

  public File getAnnouncementDirectory() {
    return announcementDirectory;
  }

  /**
   * For a tenant set this view holds the tenant's cubes and offline directories but the shared
   * tmp, schemaData and plugins directories.
   */
  public OlapEngineDirectoriesResolved asEngineDirectories() {
    return engineDirectories;
  }

  /**
   * Passes only for the root set; for a tenant set the message carries the tenant name.
   */
  public void assertRoot()
      throws OlapDirectoriesResolvedNotSuperAdminException {
    if (tenant != null) {
      throw new OlapDirectoriesResolvedNotSuperAdminException("internal error: inconsistent directories setup [tenant:" + tenant.getName() + "] : the operation requires a super admin");
    }
  }
}
