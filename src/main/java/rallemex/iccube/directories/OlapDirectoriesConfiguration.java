/*
 * Binds the <directories> element of the configuration to one typed entry per directory and turns
 * the entries into validated absolute paths. validate first lets onPreValidation replace the
 * entries with sub directories of the runtime data directory, on the first call only. It then
 * passes each entry through doValidate, which rejects a null entry, has the entry check or create
 * its directory, and publishes the path as a system property. The data directory is validated
 * before the audit and oauth2 defaults are built from it, because asFile fails on an entry that
 * has not been validated. The getters return the entries as bound from XML or as replaced.
 */
package rallemex.iccube.directories;

import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.directories.impl.OlapAnnouncementDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapAuditDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapBackupDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapBuilderDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapCubesDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapDataDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapDocsRepositoryDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapMultiTenantDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapOAuth2DirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapOfflineDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapPluginsDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapRepositoryDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapRolesDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapSchedulerDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapSchemaDataDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapTenantsDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapTmpDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapUsersDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapWebPubDirectoryConfiguration;
import rallemex.iccube.runtime.OlapRuntime;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * <code>&lt;directories&gt;</code> Configuration.
 */
@XmlRootElement(name = "directories")
public class OlapDirectoriesConfiguration {

  /**
   * Validated first in validate, because the audit and oauth2 defaults are built from its resolved
   * file.
   */
  @XmlElement(name = "dataDirectory", required = true)
  private OlapDataDirectoryConfiguration dataDirectory;

  @XmlElement(name = "tmpDirectory", required = true)
  private OlapTmpDirectoryConfiguration tmpDirectory;

  @XmlElement(name = "pluginsDirectory", required = false)
  private OlapPluginsDirectoryConfiguration _pluginsDirectory;

  @XmlElement(name = "cubesDirectory", required = true)
  private OlapCubesDirectoryConfiguration cubesDirectory;

  /**
   * Optional: when absent, validate fills it with the audit sub directory of the validated data
   * directory, e.g. a data directory of /srv/data gives /srv/data/audit.
   */
  @XmlElement(name = "auditDirectory", required = false)
  private OlapAuditDirectoryConfiguration auditDirectory;

  @XmlElement(name = "schemaDataDirectory", required = true)
  private OlapSchemaDataDirectoryConfiguration schemaDataDirectory;

  @XmlElement(name = "offlineDirectory", required = true)
  private OlapOfflineDirectoryConfiguration offlineDirectory;

  @XmlElement(name = "builderDirectory", required = true)
  private OlapBuilderDirectoryConfiguration builderDirectory;

  /**
   * Optional: when absent, validate fills it with the oauth2 sub directory of the validated data
   * directory, e.g. /srv/data gives /srv/data/oauth2.
   */
  @XmlElement(name = "oauth2Directory", required = false)
  private OlapOAuth2DirectoryConfiguration oauth2Directory;

  @XmlElement(name = "rolesDirectory", required = true)
  private OlapRolesDirectoryConfiguration rolesDirectory;

  @XmlElement(name = "usersDirectory", required = true)
  private OlapUsersDirectoryConfiguration usersDirectory;

  /**
   * Validated only in multi-tenant mode; any other validate run sets it to null, even if the XML
   * gave a value.
   */
  @XmlElement(name = "tenantsDirectory", required = false) // if not multi tenant
  @Nullable
  private OlapTenantsDirectoryConfiguration tenantsDirectory;

  @XmlElement(name = "webPubDirectory", required = true)
  private OlapWebPubDirectoryConfiguration webPubDirectory;

  @XmlElement(name = "repositoryDirectory", required = false) // not used
  @Nullable
  private OlapRepositoryDirectoryConfiguration repositoryDirectory;

  @XmlElement(name = "docsRepositoryDirectory", required = true)
  private OlapDocsRepositoryDirectoryConfiguration docsRepositoryDirectory;

  @XmlElement(name = "schedulerDirectory", required = true)
  private OlapSchedulerDirectoryConfiguration schedulerDirectory;

  @XmlElement(name = "backupDirectory", required = true)
  private OlapBackupDirectoryConfiguration backupDirectory;

  /**
   * Follows the same multi-tenant rule as the tenants entry; the runtime data directory override
   * maps it to the tenantsData sub directory, not to one named after the tag.
   */
  @XmlElement(name = "multiTenantDirectory", required = false)
  @Nullable
  private OlapMultiTenantDirectoryConfiguration multiTenantDirectory;

  @XmlElement(name = "announcementDirectory", required = true)
  private OlapAnnouncementDirectoryConfiguration announcementDirectory;

  /**
   * Set by the first onPreValidation call and never cleared, so the runtime data directory
   * override happens at most once per instance and later validate calls pass overridden as false;
   * being transient, it is not read from or written to XML.
   */
  @XmlTransient
  private boolean preValidated;

  /**
   * Validates every directory in a fixed order and publishes each resolved absolute path as the
   * system property "icCube.directories.<tag>". Tenant and multi-tenant directories are checked
   * only when withMultiTenant is set, so a missing one is an error only in that mode; without it
   * they are left out (null).
   */
  public void validate(OlapRuntime runtime, boolean withMultiTenant)
      throws OlapConfigurationException {
    CdVFileSystem vfs = runtime.getVfs();
    // Must run before any doValidate: it may replace the entries, and its result tells each entry
    // whether it is being validated right after such a replacement.
    boolean overridden = onPreValidation(runtime);

    // Validated first: the audit and oauth2 defaults below call dataDirectory.asFile(), which
    // throws CdProgrammingException until this entry has been validated.
    doValidate(vfs, overridden, "dataDirectory", dataDirectory);
    doValidate(vfs, overridden, "tmpDirectory"  , tmpDirectory  );

    // If any later entry fails, the system properties already published by the entries before it
    // stay set.
    doValidate(vfs, overridden, "cubesDirectory", cubesDirectory);

    // A null entry reaches here only when the XML had none and no runtime override took place,
    // since the override always builds an audit entry.
    if (auditDirectory == null) {
      File auditFile = new File(dataDirectory.asFile(), "audit");
      String auditPath = auditFile.getAbsolutePath();
      auditDirectory = new OlapAuditDirectoryConfiguration(auditPath);
    }

    doValidate(vfs, overridden, "auditDirectory", auditDirectory);

    doValidate(vfs, overridden, "schemaDataDirectory", schemaDataDirectory);
    doValidate(vfs, overridden, "offlineDirectory"   , offlineDirectory);
    doValidate(vfs, overridden, "builderDirectory"   , builderDirectory);

    // As with audit, a null entry is defaulted only when neither the XML nor the runtime override
    // supplied one.
    if (oauth2Directory == null) {
      File oauth2File = new File(dataDirectory.asFile(), "oauth2");
      String oauth2Path = oauth2File.getAbsolutePath();
      oauth2Directory = new OlapOAuth2DirectoryConfiguration(oauth2Path);
    }

    doValidate(vfs, overridden, "oauth2Directory", oauth2Directory);
    doValidate(vfs, overridden, "rolesDirectory" , rolesDirectory );
    doValidate(vfs, overridden, "usersDirectory" , usersDirectory );
    doValidate(vfs, overridden, "webPubDirectory", webPubDirectory);
    doValidate(vfs, overridden, "docsRepositoryDirectory", docsRepositoryDirectory);
    doValidate(vfs, overridden, "schedulerDirectory", schedulerDirectory);
    doValidate(vfs, overridden, "backupDirectory"   , backupDirectory);

    // Inside this block a null tenants or multiTenant entry fails with COMPONENT_IS_MISSING.
    // Outside multi-tenant mode both entries are ignored, even when present: not validated, they
    // are dropped so that nothing reads them.
    if (withMultiTenant) {
      doValidate(vfs, overridden, "tenantsDirectory"     , tenantsDirectory);
      doValidate(vfs, overridden, "multiTenantDirectory" , multiTenantDirectory);
    } else {
      tenantsDirectory = null;
      multiTenantDirectory = null;
    }

    // Announcement comes after the tenant pair, so a missing tenant entry in multi-tenant mode
    // stops validation before this entry is reached.
    doValidate(vfs, overridden, "announcementDirectory", announcementDirectory);
  }

  /**
   * Rejects a null entry with COMPONENT_IS_MISSING carrying the XML tag name, lets the entry
   * validate itself, and then records the resolved absolute path as a system property; a failing
   * entry therefore publishes nothing.
   */
  private void doValidate(CdVFileSystem vfs, boolean overridden, String xmlTagName, OlapDirectoryConfiguration directory)
      throws OlapConfigurationException {
    if (directory == null) {
      throw new OlapConfigurationException(
          OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
          xmlTagName);
    }

    // Resolves and possibly creates the directory; the asFile() call below depends on this having
    // succeeded.
    directory.validate(vfs, overridden);

    File file = directory.asFile();
    String path = file.getAbsolutePath();
    Properties props = System.getProperties();
    // For tag cubesDirectory resolved to /srv/data/cubes this sets
    // icCube.directories.cubesDirectory=/srv/data/cubes; the key is built from the tag passed in,
    // not from the entry's getName.
    props.setProperty("icCube.directories." + xmlTagName, path);
  }

  /**
   * When the runtime defines a data directory, all the configured directories are replaced by
   * sub directories of that data directory (done once only).
   *
   * @return {@code true} if the directories have been overridden by this call.
   */
  private boolean onPreValidation(OlapRuntime runtime)
      throws OlapConfigurationException {
    // Later calls neither override nor report overridden, so entries replaced earlier are not
    // rebuilt and are validated with overridden false.
    if (preValidated) {
      return false;
    }

    // When the runtime gives no data directory, the XML entries are kept as bound and false is
    // returned.
    String dataDirectory = runtime.getDataDirectory();
    if (dataDirectory != null) {

      // With a runtime data directory /d, tmp becomes /d/tmp and the multi-tenant entry
      // /d/tenantsData; the tenants and multi-tenant paths are passed only when the XML already
      // had those entries, so their presence still follows the configuration.
      overrideForDevelopment(
          dataDirectory,
          dataDirectory + "/tmp",
          dataDirectory + "/cubes",
          dataDirectory + "/audit",
          dataDirectory + "/schemaData",
          dataDirectory + "/offline",
          dataDirectory + "/builder",
          dataDirectory + "/oauth2",
          dataDirectory + "/roles",
          dataDirectory + "/users",
          tenantsDirectory != null ? dataDirectory + "/tenants" : null,
          dataDirectory + "/webPub",
          dataDirectory + "/docsRepository",
          dataDirectory + "/scheduler",
          dataDirectory + "/backup",
          multiTenantDirectory != null ? dataDirectory + "/tenantsData" : null,
          dataDirectory + "/announcement");
    }

    // Set even when nothing was overridden, so a data directory that the runtime reports later is
    // ignored by this instance.
    preValidated = true;

    return dataDirectory != null;
  }

  /**
   * Builds new entry objects from plain paths and discards whatever the XML bound for these
   * entries; a null tenants or multi-tenant path leaves that entry null, and the plugins and
   * repository entries are left untouched.
   */
  private void overrideForDevelopment(
      String dataDirectory,
      String tmpDirectory,
      String cubesDirectory,
      String auditDirectory,
      String schemaDataDirectory,
      String offlineDirectory,
      String builderDirectory,
      String oauth2Directory,
      String rolesDirectory,
      String usersDirectory,
      @Nullable  String tenantsDirectory,
      String webPubDirectory,
      String docsRepositoryDirectory,
      String schedulerDirectory,
      String backupDirectory,
      @Nullable String multiTenantDirectory,
      String announcementDirectory) {
    this.dataDirectory = new OlapDataDirectoryConfiguration(dataDirectory);
    this.tmpDirectory = new OlapTmpDirectoryConfiguration(tmpDirectory);
    this.cubesDirectory = new OlapCubesDirectoryConfiguration(cubesDirectory);
    this.auditDirectory = new OlapAuditDirectoryConfiguration(auditDirectory);
    this.schemaDataDirectory = new OlapSchemaDataDirectoryConfiguration(schemaDataDirectory);
    this.offlineDirectory = new OlapOfflineDirectoryConfiguration(offlineDirectory);
    this.builderDirectory = new OlapBuilderDirectoryConfiguration(builderDirectory);
    this.oauth2Directory = new OlapOAuth2DirectoryConfiguration(oauth2Directory);
    this.rolesDirectory = new OlapRolesDirectoryConfiguration(rolesDirectory);
    this.usersDirectory = new OlapUsersDirectoryConfiguration(usersDirectory);
    this.tenantsDirectory = tenantsDirectory != null ? new OlapTenantsDirectoryConfiguration(tenantsDirectory) : null;
    this.webPubDirectory = new OlapWebPubDirectoryConfiguration(webPubDirectory);
    this.docsRepositoryDirectory = new OlapDocsRepositoryDirectoryConfiguration(docsRepositoryDirectory);
    this.schedulerDirectory = new OlapSchedulerDirectoryConfiguration(schedulerDirectory);
    this.backupDirectory = new OlapBackupDirectoryConfiguration(backupDirectory);
    this.multiTenantDirectory = multiTenantDirectory != null ? new OlapMultiTenantDirectoryConfiguration(multiTenantDirectory) : null;
    this.announcementDirectory = new OlapAnnouncementDirectoryConfiguration(announcementDirectory);
  }

  public OlapDataDirectoryConfiguration getDataDirectory() {
    return dataDirectory;
  }

  public OlapTmpDirectoryConfiguration getTmpDirectory() {
    return tmpDirectory;
  }

  public OlapCubesDirectoryConfiguration getCubesDirectory() {
    return cubesDirectory;
  }

  /**
   * Non-null once validate has returned, because validate supplies a default; before that it holds
   * only what the XML gave.
   */
  public OlapAuditDirectoryConfiguration getAuditDirectory() {
    return auditDirectory;
  }

  public OlapSchemaDataDirectoryConfiguration getSchemaDataDirectory() {
    return schemaDataDirectory;
  }

  public OlapOfflineDirectoryConfiguration getOfflineDirectory() {
    return offlineDirectory;
  }

  public OlapBuilderDirectoryConfiguration getBuilderDirectory() {
    return builderDirectory;
  }

  /**
   * Non-null once validate has returned, for the same reason as the audit entry.
   */
  public OlapOAuth2DirectoryConfiguration getOAuth2Directory() {
    return oauth2Directory;
  }

  public OlapRolesDirectoryConfiguration getRolesDirectory() {
    return rolesDirectory;
  }

  public OlapUsersDirectoryConfiguration getUsersDirectory() {
    return usersDirectory;
  }

  /**
   * Null when the XML had no such entry, and always null after a validate run outside multi-tenant
   * mode.
   */
  @Nullable
  public OlapTenantsDirectoryConfiguration getTenantsDirectory() {
    return tenantsDirectory;
  }

  public OlapWebPubDirectoryConfiguration getWebPubDirectory() {
    return webPubDirectory;
  }

  public OlapDocsRepositoryDirectoryConfiguration getDocsRepositoryDirectory() {
    return docsRepositoryDirectory;
  }

  public OlapSchedulerDirectoryConfiguration getSchedulerDirectory() {
    return schedulerDirectory;
  }

  public OlapBackupDirectoryConfiguration getBackupDirectory() {
    return backupDirectory;
  }

  /**
   * Null when the XML had no such entry, and always null after a validate run outside multi-tenant
   * mode.
   */
  @Nullable
  public OlapMultiTenantDirectoryConfiguration getMultiTenantDirectory() {
    return multiTenantDirectory;
  }

  public OlapAnnouncementDirectoryConfiguration getAnnouncementDirectory() {
    return announcementDirectory;
  }
}
