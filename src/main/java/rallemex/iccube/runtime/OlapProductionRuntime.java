/*
 * Production runtime that resolves every install sub-directory (bin, cubes, mdxQueries, plugins,
 * ux, help-ng) under one install root fixed at construction. Each sub-directory getter first calls
 * getInstallDirectory, so the root goes through CdVFileSystem.assertDirectory on every call before
 * the sub-directory itself does.
 */
package rallemex.iccube.runtime;

import rallemex.common.fs.CdVFileSystem;

import java.io.File;

/**
 * File system or production runtime.
 */
public class OlapProductionRuntime extends OlapRuntime {

    private final File install;

    /**
     * Creates a new file system runtime!
     */
    public OlapProductionRuntime(final File install) {
        super();
        // Made absolute once, so later lookups do not depend on the working directory at call
        // time.
        this.install = install.getAbsoluteFile();
    }

    @Override
    public boolean isProduction() {
        return true;
    }

    @Override
    public String getDataDirectory() {
        // Production has no data directory; callers must accept null here.
        return null;
    }

    @Override
    public File getInstallDirectory() {
        return CdVFileSystem.assertDirectory("install", install);
    }

    @Override
    public File getInstallBinDirectory() {
        return CdVFileSystem.assertDirectory("install-bin", new File(getInstallDirectory(), "bin"));
    }

    @Override
    public File getInstallCubesDirectory() {
        return CdVFileSystem.assertDirectory("install-cubes", new File(getInstallDirectory(), "cubes"));
    }

    @Override
    public File getInstallMdxQueriesDirectory() {
        return CdVFileSystem.assertDirectory("install-mdxQueries", new File(getInstallDirectory(), "mdxQueries"));
    }

    @Override
    public File getInstallPluginsDirectory() {
        return CdVFileSystem.assertDirectory("install-plugins", new File(getInstallDirectory(), "plugins"));
    }

    @Override
    public File getInstallUxDirectory() {
        return CdVFileSystem.assertDirectory("install-ux", new File(getInstallDirectory(), "ux"));
    }

    @Override
    public File getInstallHelpDirectory() {
        // The help directory is help-ng, but it is reported under the label install-web.
        return CdVFileSystem.assertDirectory("install-web", new File(getInstallDirectory(), "help-ng"));
    }

    @Override
    public boolean requiresLoginPage() {
        return true;
    }

}
