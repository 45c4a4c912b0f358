/*
 * Development runtime for running the server from an IDE checkout: install locations come from
 * icCube.dev.install or the working directory. The bin, cubes and mdxQueries folders are taken
 * from etc/olap beneath it, and each must already exist as a directory. Every getter recomputes
 * its path on each call; nothing is cached.
 */
package rallemex.iccube.runtime;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.fs.CdVFileSystem;

import java.io.File;

public class OlapIdeaRuntime extends OlapDevelopmentRuntime {

  @Override
  public boolean isIDEA() {
    return true;
  }

  @Override
  public File getInstallDirectory() {

    // A configured path that does not exist throws CdRuntimeException; without the property, the
    // working directory "." is used.
    String install = System.getProperty("icCube.dev.install");
    if (install != null) {
      File directory = new File(install);
      if (!directory.exists()) {
        throw new CdRuntimeException("Could not found install directory: [" + install + "] does not exist!");
      }
      return directory;
    }

    return new File(".");
  }

  @Override
  public File getInstallBinDirectory() {
    return CdVFileSystem.assertDirectory("install-bin", new File(getInstallDirectory(), "/etc/olap/bin"));
  }

  @Override
  public File getInstallCubesDirectory() {
    return CdVFileSystem.assertDirectory("install-cubes", new File(getInstallDirectory(), "/etc/olap/cubes"));
  }

  @Override
  public File getInstallMdxQueriesDirectory() {
    return CdVFileSystem.assertDirectory("install-mdxQueries", new File(getInstallDirectory(), "/etc/olap/mdxQueries"));
  }

  @Override
  public File getInstallPluginsDirectory() {
    return CdVFileSystem.assertDirectory("install-plugins", new File(getInstallDirectory(), ""));
  }

  @Override
  public File getInstallUxDirectory() {
    // The UI is served from a sibling icCubeServerUI/dist build next to the install directory; a
    // missing or non-directory build throws.
    File build = new File(getInstallDirectory(), "../icCubeServerUI/dist");
    if (build.exists() && build.isDirectory()) {
      return build;
    }
    throw new RuntimeException("Missing icCubeServerUI directory!");
  }

  @Override
  public File getInstallHelpDirectory() {
    // On Linux a fixed absolute path is returned whatever the user; elsewhere only isDad() is
    // supported, and any other user throws.
    if (isLinux()) {
      return new File("/home/jsmith/icCube/src/ic3-help-ng");
    } else if (isDad()) {
      return new File(getInstallDirectory(), "/doc/pub");
    } else {
      throw new RuntimeException("OUCH!");
    }
  }

  @Override
  public boolean requiresLoginPage() {
    return false;
  }

  @Override
  public File getWebDashboardsKit() {
    return new File("/home/jsmith/icCube/src/icCubeDashboards/kit-v8.4.6.zip");
  }
}
