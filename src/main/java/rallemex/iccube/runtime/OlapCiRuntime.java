/*
 * Runtime settings for continuous-integration runs, built on the development runtime. It reports
 * CI mode, no ping and no login page. getInstallDirectory throws unconditionally, and the bin,
 * cubes, mdxQueries and plugins getters each call it first, so they also throw before any path is
 * built or checked. The UX and help getters skip it and return placeholder relative files.
 */
package rallemex.iccube.runtime;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.fs.CdVFileSystem;

import java.io.File;

public class OlapCiRuntime extends OlapDevelopmentRuntime {

    // PROPERTIES ------------------------------------------------------------------------------------------------------
    // Public ------------------------------------------------------------------------------------------------- isCI
    @Override
    public boolean isCI() {
        return true;
    }

    // Public ----------------------------------------------------------------------------------------------- isForPing
    @Override
    public boolean isForPing() {
        return false;
    }

    // Public --------------------------------------------------------------------------------- getInstallDirectory
    @Override
    public File getInstallDirectory() {
        throw new CdRuntimeException("Could not found install directory!");
    }

    // Public ---------------------------------------------------------------------------------- getInstallBinDirectory
    @Override
    public File getInstallBinDirectory() {
        // The path is resolved under getInstallDirectory and passed, with a label, to
        // CdVFileSystem.assertDirectory; with this class's getInstallDirectory the exception is
        // raised before the File is built.
        return CdVFileSystem.assertDirectory("install-bin", new File(getInstallDirectory(), "/etc/olap/bin"));
    }

    // Public ------------------------------------------------------------------------------- getInstallCubesDirectory
    @Override
    public File getInstallCubesDirectory() {
        return CdVFileSystem.assertDirectory("install-cubes", new File(getInstallDirectory(), "/etc/olap/cubes"));
    }

    // Public ---------------------------------------------------------------------------- getInstallMdxQueriesDirectory
    @Override
    public File getInstallMdxQueriesDirectory() {
        return CdVFileSystem.assertDirectory("install-mdxQueries", new File(getInstallDirectory(), "/etc/olap/mdxQueries"));
    }

    @Override
    public File getInstallPluginsDirectory() {
        // Plugins resolve under an out/icCube module path rather than the etc/olap paths of the
        // three getters above.
        return CdVFileSystem.assertDirectory("install-plugins", new File(getInstallDirectory(), "/out/icCube/modules/plugins/jars"));
    }

    // Public ---------------------------------------------------------------------------------- getInstallUxDirectory
    @Override
    public File getInstallUxDirectory() {
        // Returns a placeholder relative File without any directory check, so it does not depend
        // on getInstallDirectory.
        return new File("install-ux-directory-not-specified");
    }

    @Override
    public File getInstallHelpDirectory() {
        return new File("install-help-directory-not-specified");
    }

    // Public ------------------------------------------------------------------------------------ requiresLoginPage
    @Override
    public boolean requiresLoginPage() {
        return false;
    }
}
