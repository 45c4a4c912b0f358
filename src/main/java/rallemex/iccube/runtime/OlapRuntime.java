package rallemex.iccube.runtime;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.directories.OlapDirectoriesConfiguration;
import rallemex.iccube.directories.impl.OlapCubesDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapRolesDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapTenantsDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapUsersDirectoryConfiguration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Abstraction of the context of execution of cubes. the runtime.
 */
public abstract class OlapRuntime {

    public static boolean isWindows() {
        // the icCube.os.name system property takes precedence over os.name
        final String icCubeOS = System.getProperty("icCube.os.name");
        if (CdStringUtils.isNotNullAndNotBlank(icCubeOS)) {
            return icCubeOS.toLowerCase().contains("windows");
        }
        // Matches any os.name containing "win", so "Darwin" also yields true.
        final String os = System.getProperty("os.name").toLowerCase();
        return os.contains("win");
    }

    /**
     * Returns true if and only if the application is running from the Java compiled classes. This occurs if the
     * Java classpath contains the classpath fragment {@code "/out/production/resources"}.
     */
    public static boolean isRunningWithIntelliJ() {
        final String classpath = System.getProperty("java.class.path");
        // Splits only on ':', the Unix path separator; on Windows the classpath uses ';' and the
        // whole string is tested as one part.
        final String[] parts = classpath.split(":");
        for (final String part : parts) {
            if (part.endsWith("/out/production/resources")) {
                return true;
            }
        }
        return false;
    }

    /**
     * One file system per runtime, shared by all the setUp methods through getVfs().
     */
    private final CdVFileSystem vfs = new CdVFileSystem();

    public OlapRuntime() {
        super();
    }

    /**
     * Returns the virtual file system.
     */
    public CdVFileSystem getVfs() {
        return vfs;
    }

    /**
     * Returns true if and only if the runtime is for production.
     */
    public boolean isProduction() {
        return false;
    }

    /**
     * Returns {@code true} if icCube is run through IntelliJ IDEA.
     */
    public boolean isIDEA() {
        return false;
    }

    /**
     * Returns {@code true} if icCube is run for Continuous Integration purpose.
     */
    public boolean isCI() {
        return false;
    }

    /**
     * Returns {@code true} if icCube is run for running tests related to the ping.
     */
    public boolean isForPing() {
        // Unlike isProduction, isIDEA and isCI, this defaults to true; subclasses must override it
        // to turn it off.
        return true;
    }

    /**
     * Returns the running directory used by the application.
     */
    public String getCWD() {
        // Resolves the empty path against the JVM's current directory at call time.
        return Paths.get("").toAbsolutePath().toString();
    }

    /**
     * Returns the directory to use for storing /out files (created in the temporary directory if missing).
     */
    public File getOutDirectory() {
        // The directory is fixed to icCube-dev under java.io.tmpdir and is shared by every process
        // using the same temp directory.
        final String tmp = System.getProperty("java.io.tmpdir");
        final File out = new File(tmp, "icCube-dev");
        if (!out.exists()) {
            // mkdir creates only the last level, so this fails if java.io.tmpdir itself does not
            // exist.
            if (!out.mkdir()) {
                throw new RuntimeException("internal error: could not set the out directory!");
            }
        } else if (!out.isDirectory()) {
            throw new RuntimeException("internal error: inconsistent out directory!");
        }
        return out;
    }

    /**
     * Returns the directory containing the data for running the cube engine.
     * The production runtime return null.
     */
    @Nullable
    public abstract String getDataDirectory();

    /**
     * Returns the install directory.
     */
    public abstract File getInstallDirectory();

    /**
     * Returns the bin sub-directory of the installation (icCube.json, users, roles and tenants definitions).
     */
    public abstract File getInstallBinDirectory();

    /**
     * Returns the cubes sub-directory of the installation.
     */
    public abstract File getInstallCubesDirectory();

    /**
     * Returns the mdxQueries sub-directory containing the MDX queries.
     */
    public abstract File getInstallMdxQueriesDirectory();

    /**
     * Returns the plugins sub-directory.
     */
    public abstract File getInstallPluginsDirectory();

    /**
     * Returns the web sub-directory; by default the ux sub-directory.
     */
    public File getInstallWebDirectory() {
        return getInstallUxDirectory();
    }

    /**
     * Returns the ux sub-directory.
     */
    public abstract File getInstallUxDirectory();

    /**
     * Returns the help sub-directory.
     */
    public abstract File getInstallHelpDirectory();

    /**
     * Returns {@code true} if the login page is required.
     */
    public abstract boolean requiresLoginPage();

    /**
     * Returns the data root directory.
     * By default returns the passed root.
     *
     * @param root The default root directory.
     * @return The node root directory.
     */
    @Nullable
    public File getDataFileSystemRoot(@Nullable final File root) {
        return root;
    }

    /**
     * Returns the log root directory.
     * By default returns the passed root.
     *
     * @param root The default root directory.
     * @return The log directory.
     */
    public File getLogFileSystemRoot(final File root) {
        return root;
    }

    /**
     * Sets up the /cubes directory by copying the content of the install cubes directory when the directory
     * has just been created.
     *
     * @param directories The directories.
     */
    public void setUpCubesDirectory(final OlapDirectoriesConfiguration directories) {
        final OlapCubesDirectoryConfiguration directory = directories.getCubesDirectory();
        OlapLoggers.SERVER.debug("[directory] setup cubes [" + directory.asFile().getAbsolutePath() + "][created:" + directory.wasCreated() + "]");
        // Only a freshly created directory is seeded, so existing user content is never
        // overwritten on restart.
        if (!directory.wasCreated()) {
            return;
        }
        final File from = getInstallCubesDirectory();
        try {
            OlapLoggers.SERVER.info("[directory] /cubes directory setup using the content of [" + //
                    from.getAbsolutePath() + "]");
            CdVFileSystemUtils.copyDirectory(from, directory.asFile());
        } catch (final IOException ignored) {
            OlapLoggers.SERVER.warn("unexpected error during the setup of the /cubes directory [" + //
                    directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "].", ignored);
        }
    }

    /**
     * Sets up the /roles directory from the /bin directory of the install directory when the directory
     * has just been created.
     *
     * @param directories The directories.
     */
    public void setUpRolesDirectory(final OlapDirectoriesConfiguration directories) {
        final OlapRolesDirectoryConfiguration directory = directories.getRolesDirectory();
        OlapLoggers.SERVER.debug("[directory] setup roles [" + directory.asFile().getAbsolutePath() + "][created:" + directory.wasCreated() + "]");
        if (!directory.wasCreated()) {
            return;
        }
        // The source file is not checked for existence here; a missing file surfaces as an
        // IOException and is only logged.
        final File from = new File(getInstallBinDirectory(), "icCubeRoles.icc-roles");
        try {
            final CdVFileSystem vfs = getVfs();
            OlapLoggers.SERVER.info("[directory] /roles directory setup using [" + from.getAbsolutePath() + "]");
            final File to = new File(directory.asFile(), "icCubeRoles.icc-roles");
            vfs.copyForDirectoryInitOnStartup(from, to);
        } catch (final IOException ignored) {
            OlapLoggers.SERVER.warn("unexpected error during the setup of the /roles directory [" + //
                    directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "].", ignored);
        }
    }

    /**
     * Sets up the /users directory from the /bin directory of the install directory when the directory
     * has just been created.
     *
     * @param directories The directories.
     */
    public void setUpUsersDirectory(final OlapDirectoriesConfiguration directories) {
        final OlapUsersDirectoryConfiguration directory = directories.getUsersDirectory();
        OlapLoggers.SERVER.debug("[directory] setup users [" + directory.asFile().getAbsolutePath() + "][created:" + directory.wasCreated() + "]");
        if (!directory.wasCreated()) {
            return;
        }
        final File from = new File(getInstallBinDirectory(), "icCubeUsers.icc-users");
        try {
            final CdVFileSystem vfs = getVfs();
            OlapLoggers.SERVER.info("[directory] /users directory setup using [" + from.getAbsolutePath() + "]");
            final File to = new File(directory.asFile(), "icCubeUsers.icc-users");
            vfs.copyForDirectoryInitOnStartup(from, to);
        } catch (final IOException ignored) {
            OlapLoggers.SERVER.warn("unexpected error during the setup of the /users directory [" + //
                    directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "]", ignored);
        }
    }

    /**
     * Sets up the /tenants directory (from the content of the /bin install directory).
     *
     * @param directories The directories.
     */
    public void setUpTenantsDirectory(final OlapDirectoriesConfiguration directories) {
        final OlapTenantsDirectoryConfiguration directory = directories.getTenantsDirectory();
        // The tenants directory is optional, so null means no tenants setup rather than an error.
        if (directory == null) {
            OlapLoggers.SERVER.debug("[directory] setup tenants [null]");
            return;
        }
        OlapLoggers.SERVER.debug("[directory] setup tenants [" + directory.asFile().getAbsolutePath() + "][created:" + directory.wasCreated() + "]");
        if (!directory.wasCreated()) {
            return;
        }
        final File from = new File(getInstallBinDirectory(), "icCubeTenants.icc-tenants");
        try {
            final CdVFileSystem vfs = getVfs();
            OlapLoggers.SERVER.info("[directory] /tenants directory setup using [" + from.getAbsolutePath() + "]");
            final File to = new File(directory.asFile(), "icCubeTenants.icc-tenants");
            vfs.copyForDirectoryInitOnStartup(from, to);
        } catch (final IOException ignored) {
            OlapLoggers.SERVER.warn("unexpected error during the setup of the /tenants directory [" + //
                    directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "]", ignored);
        }
    }

    /**
     * Sets up the /webPub directory.
     *
     * @param webPub The web root directory.
     */
    public void setUpWebPubDirectory(final File webPub) {
        try {
            final String config = "icCube.json";
            final File from = new File(getInstallBinDirectory(), config);
            // A missing icCube.json is a normal case and returns silently.
            if (!from.exists()) {
                return;
            }
            OlapLoggers.SERVER.info("[directory] /webPub setup using [" + from.getAbsolutePath() + "]");
            final File to = new File(webPub, config);
            // Unlike the other setUp methods, this checks the target file rather than the
            // directory creation flag, so an existing icCube.json is kept.
            if (!to.exists()) {
                vfs.copyForDirectoryInitOnStartup(from, to);
            }
        } catch (final IOException | RuntimeException ignored) {
            OlapLoggers.SERVER.warn("unexpected error during the setup of the /webPub webPub [" + //
                    webPub.getAbsolutePath() + "]", ignored);
        }
    }

    /**
     * Returns the File representing the zip file containing the Web Dashboards kit.
     */
    public File getWebDashboardsKit() {
        return new File(getInstallDirectory(), "icCube-dashboards-docs.zip");
    }

    /**
     * Returns the version of the icCube Web Dashboards if available.
     */
    @Nullable
    public OlapRuntimeDashboardsVersion getWebDashboardsVersion() {
        final File kit = getWebDashboardsKit();
        // The null test is a guard for subclasses overriding getWebDashboardsKit.
        if ((kit == null) || !kit.isFile()) {
            return null;
        }
        ZipFile in = null;
        try {
            in = new ZipFile(kit);
            final Enumeration<? extends ZipEntry> enumeration = in.entries();
            while (enumeration.hasMoreElements()) {
                final ZipEntry zipEntry = enumeration.nextElement();
                final String name = zipEntry.getName();
                // Only the first app/index.html entry is parsed; null from parse is returned as is
                // without looking further.
                if (name.equals("app/index.html")) {
                    final InputStream ins = in.getInputStream(zipEntry);
                    final List<String> lines = IOUtils.readLines(ins, StandardCharsets.UTF_8);
                    final OlapRuntimeDashboardsVersion version = OlapRuntimeDashboardsVersion.parse(lines);
                    return version;
                }
            }
        } catch (final IOException ex) {
            OlapLoggers.GENERAL.error("[runtime] could not retrieve the version of the Web Dashboards kit", ex);
        } finally {
            if (in != null) {
                // Closing the zip also closes the entry stream opened above.
                IOUtils.closeQuietly(in);
            }
        }
        return null;
    }

}
