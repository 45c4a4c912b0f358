/*
 * Owns the in-memory tenant list and the tenants' home directories on disk. The list is loaded
 * once from the tenants XML file, or starts empty, and can later be swapped as a whole; each swap
 * bumps a revision counter that callers can poll. Every list read, list swap and directory
 * operation runs under one lock, so none of them interleave. The directory operations first assert
 * root access and resolve the home under the multi-tenant directory. They then create a fixed set
 * of sub-directories and hand docs-repository contents to an optional hook and web-pub setup to
 * the runtime.
 */
package rallemex.iccube.tenants;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.directories.OlapDirectoriesResolvedNotSuperAdminException;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.runtime.OlapRuntime;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapTenantManager {
    /**
     * Guards tenantDefinitions and currentRevNumber, and serialises the directory methods against
     * each other.
     */
    private final Object globalLOCK = new Object();

    private final OlapRuntime runtime;

    private OlapTenantDefinitions tenantDefinitions;
    /**
     * Counter local to this manager. It is 0 after loading and is not taken from the file's
     * revisionNumber attribute.
     */
    private int currentRevNumber;
    /**
     * Optional; when it is null, the docs-repository directory is left empty.
     */
    @Nullable
    private OlapTenantHomeSetup homeSetup;

    public OlapTenantManager(OlapRuntime runtime) {
        this(runtime, null);
    }

    /**
     * With a directory, reads icCubeTenants.icc-tenants from it as UTF-8; with null, starts with
     * no tenants. IO and XML errors are rethrown unchecked, so a bad file makes construction fail.
     */
    public OlapTenantManager(OlapRuntime runtime, @Nullable File tenants) {
        currentRevNumber = -1;

        this.runtime = runtime;

        try {
            if (tenants != null) {
                File file = new File(tenants, OlapTenantDefinitions.FULL_FILE_NAME);
                tenantDefinitions = (OlapTenantDefinitions) CdXmlUtils.unmarshall(OlapTenantDefinitions.FILE_ENCODING,
                    file, new Class<?>[]{OlapTenantDefinitions.class});
            }
            else {
                tenantDefinitions = new OlapTenantDefinitions();
            }

            // Reached only after loading succeeds; the -1 set above is never visible, because any
            // failure throws out of the constructor.
            currentRevNumber = 0;
        }
        catch (IOException | JAXBException ex) {
            throw new RuntimeException("invalid tenants definition", ex);
        }
    }

    /**
     * Installs the hook that setup and repair use for the docs repository; passing null turns it
     * off.
     */
    public void set(OlapTenantHomeSetup homeSetup) {
        this.homeSetup = homeSetup;
    }

    public int getRevisionNumber() {
        synchronized (globalLOCK) {
            return currentRevNumber;
        }
    }

    /**
     * Returns the fresh copy built by the definitions object, so callers never hold the live list.
     */
    public List<OlapTenantDefinition> getTenantDefinitions() {
        synchronized (globalLOCK) {
            return tenantDefinitions.getTenantDefinitions();
        }
    }

    /**
     * Replaces the whole definitions object rather than merging into it, and increments the
     * revision, for example from 0 to 1 on the first swap, so pollers of getRevisionNumber can see
     * the change.
     */
    public void setTenantDefinitions(OlapTenantDefinitions definitions) {
        synchronized (globalLOCK) {
            tenantDefinitions = definitions;
            currentRevNumber++;
        }
    }

    public List<String> getTenantNamesForUX() {
        synchronized (globalLOCK) {
            return tenantDefinitions.getTenantNamesForUX();
        }
    }

    public List<OlapTenantDefinition> getSortedTenantDefinitionsForUX() {
        synchronized (globalLOCK) {
            return tenantDefinitions.getSortedTenantDefinitionsForUX();
        }
    }

    @Nullable
    public OlapTenantDefinition getTenantDefinitionByUUID(String uuid) {
        synchronized (globalLOCK) {
            return tenantDefinitions.getTenantDefinitionByUUID(uuid);
        }
    }

    @Nullable
    public OlapTenantDefinition getTenantDefinitionByName(String name) {
        synchronized (globalLOCK) {
            return tenantDefinitions.getTenantDefinitionByName(name);
        }
    }

    /**
     * Builds a tenant home from scratch. It returns false when the home exists and deleteExisting
     * is false, when the delete fails, or when any mkdir fails; directories made before a failure
     * are left in place. The docs-repository hook always receives true here.
     */
    public boolean setupTenantHomeDirectory(OlapDirectoriesResolved directories, OlapTenantDefinition tenant, boolean deleteExisting) throws OlapDirectoriesResolvedNotSuperAdminException {
        synchronized (globalLOCK) {
            // must be called with root access !!
            directories.assertRoot();

            File home = OlapTenantUtils.getHomeDirectory(directories, tenant);

            OlapLoggers.GENERAL.info("[tenant] setup (reset) tenant [" + tenant.getName() + "] home directory [" + deleteExisting + "] : " + home.getAbsolutePath());

            if (home.exists() && !deleteExisting) {
                // home exists and existing not deleted : nothing to be done
                OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] home directory : nop");
                return false;
            }

            if (home.exists()) {
                // home exists and must be deleted
                OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] delete its home directory.");
                if (!CdVFileSystemUtils.deleteQuietly(home)) {
                    OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] could not delete its home directory.");
                    return false;
                }
            }

            // create home
            if (!home.mkdir()) {
                OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] could not create its home directory.");
                return false;
            }

            OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] setup its home directory.");

            // Each mkdir below creates a single level. It returns false, and so does this method,
            // when the parent is missing or the directory already exists.
            OlapTenant olapTenant = new OlapTenant(tenant.getName(), tenant.getDirectory());
            // resolve tenant directories
            OlapDirectoriesResolved tenantDirectories = directories.create(olapTenant);

            // setup backup
            File backup = tenantDirectories.getBackupDirectory();
            if (!backup.mkdir()) {
                return false;
            }

            // setup builder
            File builder = tenantDirectories.getBuilderDirectory();
            if (!builder.mkdir()) {
                return false;
            }

            // setup cubes
            File cubes = tenantDirectories.getCubesDirectory();
            if (!cubes.mkdir()) {
                return false;
            }

            // setup docs-repository
            File docsRepository = tenantDirectories.getDocsRepositoryDirectory();
            if (!docsRepository.mkdir()) {
                return false;
            }
            // if provided, let's setup sub-directories
            if (homeSetup != null) {
                // Runs only after docsRepository has been created, so the hook has a directory to
                // fill.
                homeSetup.setupDocsRepository(tenantDirectories, true);
            }

            // setup offline
            File offline = tenantDirectories.getOfflineDirectory();
            if (!offline.mkdir()) {
                return false;
            }

            // setup scheduler
            File scheduler = tenantDirectories.getSchedulerDirectory();
            if (!scheduler.mkdir()) {
                return false;
            }

            // setup web-pub
            File webPub = tenantDirectories.getWebPubDirectory();
            if (!webPub.mkdir()) {
                return false;
            }
            // Called only once web-pub has been created.
            runtime.setUpWebPubDirectory(webPub);

            return true;
        }
    }

    /**
     * Idempotent variant of setup. Nothing is deleted, and each directory is created only when it
     * is missing, so the method can be rerun on a partly built home. Unlike setup, it passes the
     * dashboard flag through to the hook, and the hook runs even when the docs repository already
     * existed.
     */
    public boolean repairTenantHomeDirectory(OlapDirectoriesResolved directories, OlapTenantDefinition tenant, boolean installDashboardApp) throws OlapDirectoriesResolvedNotSuperAdminException {
        synchronized (globalLOCK) {
            // must be called with root access !!
            directories.assertRoot();

            File home = OlapTenantUtils.getHomeDirectory(directories, tenant);

            OlapLoggers.GENERAL.info("[tenant] repair tenant [" + tenant.getName() + "] home directory [" + installDashboardApp + "] : " + home.getAbsolutePath());

            // create home
            if (!home.exists() && !home.mkdir()) {
                OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] could not create its home directory.");
                return false;
            }

            OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] repair its home directory.");

            OlapTenant olapTenant = new OlapTenant(tenant.getName(), tenant.getDirectory());
            // resolve tenant directories
            OlapDirectoriesResolved tenantDirectories = directories.create(olapTenant);

            // setup backup
            File backup = tenantDirectories.getBackupDirectory();
            // exists() short-circuits the check, so an existing directory counts as success and
            // mkdir is tried only for a missing one.
            if (!backup.exists() && !backup.mkdir()) {
                return false;
            }

            // setup builder
            File builder = tenantDirectories.getBuilderDirectory();
            if (!builder.exists() && !builder.mkdir()) {
                return false;
            }

            // setup cubes
            File cubes = tenantDirectories.getCubesDirectory();
            if (!cubes.exists() && !cubes.mkdir()) {
                return false;
            }

            // setup docs-repository
            File docsRepository = tenantDirectories.getDocsRepositoryDirectory();
            if (!docsRepository.exists() && !docsRepository.mkdir()) {
                return false;
            }
            // if provided, let's setup sub-directories
            if (homeSetup != null) {
                homeSetup.setupDocsRepository(tenantDirectories, installDashboardApp);
            }

            // setup offline
            File offline = tenantDirectories.getOfflineDirectory();
            if (!offline.exists() && !offline.mkdir()) {
                return false;
            }

            // setup scheduler
            File scheduler = tenantDirectories.getSchedulerDirectory();
            if (!scheduler.exists() && !scheduler.mkdir()) {
                return false;
            }

            // setup web-pub
            File webPub = tenantDirectories.getWebPubDirectory();
            if (!webPub.exists() && !webPub.mkdir()) {
                return false;
            }
            // Runs on every repair, including when web-pub already existed.
            runtime.setUpWebPubDirectory(webPub);

            return true;
        }
    }

    /**
     * Removes the home tree if it exists. A missing home counts as success, and false is returned
     * only when deleteQuietly reports failure. The tenant entry in the list is not touched.
     */
    public boolean deleteTenantHomeDirectory(OlapDirectoriesResolved directories, OlapTenantDefinition tenant) throws OlapDirectoriesResolvedNotSuperAdminException {
        synchronized (globalLOCK) {
            // must be called with root access !!
            directories.assertRoot();

            File home = OlapTenantUtils.getHomeDirectory(directories, tenant);

            OlapLoggers.GENERAL.info("[tenant] delete tenant [" + tenant.getName() + "] home directory : " + home.getAbsolutePath());

            if (home.exists()) {
                OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] delete its home directory.");
                if (!CdVFileSystemUtils.deleteQuietly(home)) {
                    OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] could not delete its home directory.");
                    return false;
                }
            }
            return true;
        }
    }
}
