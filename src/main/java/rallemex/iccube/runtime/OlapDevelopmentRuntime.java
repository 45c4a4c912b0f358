/*
 * Picks a development run mode from the icCube.dev.runtimeKind system property and uses it to
 * decide where the OLAP server keeps its data and how the cubes, roles and users directories are
 * seeded at startup. The constructor reads the mode once into runtimeKind, and every override
 * branches on it. getDataDirectory resolves and caches a per-mode data directory, and
 * getDataFileSystemRoot builds on that result. In the unit-test modes, the three setUp methods
 * fill directories from an optional test-data directory (icCube.dev.tst-data-directory) or from
 * install resources; other modes defer to OlapRuntime. setRunMode only affects instances
 * constructed after it runs.
 */
package rallemex.iccube.runtime;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.directories.OlapDirectoriesConfiguration;
import rallemex.iccube.directories.impl.OlapCubesDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapRolesDirectoryConfiguration;
import rallemex.iccube.directories.impl.OlapUsersDirectoryConfiguration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapDevelopmentRuntime extends OlapRuntime {

  /**
   * Name of the system property that holds the run mode; its value is compared with each Kind's
   * string.
   */
  public static final String IC_CUBE_DEV_RUNTIME_KIND = "icCube.dev.runtimeKind";
  /**
   * Static, so it is shared by all instances: while true, resolving a unit-test data directory
   * empties it. On Windows it is cleared after the first unit-test resolution, so later instances
   * keep what is already on disk.
   */
  private static boolean deleteDataDirectoryForUnitTest = true;

  /**
   * Run modes, each bound to the exact property string that selects it; DEFAULT is the fallback
   * for anything unrecognised.
   */
  public enum Kind {
    UNIT_TEST("unit-test"),
    UNIT_TEST_EX("unit-test-ex"),
    JCR_UNIT_TEST("jcr-unit-test"),
    NON_REGRESSION_TEST("non-regression-test"),
    PERFORMANCE_TEST("performance-test"),
    LIVEDEMO("livedemo"),
    MULTI_TENANT("multi-tenant"),
    DEMO3("demo3"),
    INSANE_SCHEMA_COUNT("insane-schema-count"),
    DEFAULT("")
    ;

    private String val;

    Kind(String val) {
      this.val = val;
    }

    /**
     * Compares case-sensitively in declaration order; a missing property (null) or an unknown
     * value such as "Unit-Test" falls through to DEFAULT.
     */
    static Kind fromSystemProperty() {
      final String runMode = System.getProperty(IC_CUBE_DEV_RUNTIME_KIND);
      if (UNIT_TEST.val.equals(runMode)) {
        return UNIT_TEST;
      } else if (UNIT_TEST_EX.val.equals(runMode)) {
        return UNIT_TEST_EX;
      } else if (JCR_UNIT_TEST.val.equals(runMode)) {
        return JCR_UNIT_TEST;
      } else if (NON_REGRESSION_TEST.val.equals(runMode)) {
        return NON_REGRESSION_TEST;
      } else if (PERFORMANCE_TEST.val.equals(runMode)) {
        return PERFORMANCE_TEST;
      } else if (LIVEDEMO.val.equals(runMode)) {
        return LIVEDEMO;
      } else if (MULTI_TENANT.val.equals(runMode)) {
        return MULTI_TENANT;
      } else if (DEMO3.val.equals(runMode)) {
        return DEMO3;
      } else if (INSANE_SCHEMA_COUNT.val.equals(runMode)) {
        return INSANE_SCHEMA_COUNT;
      } else {
        return DEFAULT;
      }
    }

  }

  /**
   * Stores the mode's string in the system property; only instances constructed afterwards see it,
   * because runtimeKind is read once in the constructor.
   */
  public static void setRunMode(Kind runtimeKind) {
    System.setProperty(IC_CUBE_DEV_RUNTIME_KIND, runtimeKind.val);
  }

  /**
   * These OS checks lower-case os.name and test for a substring, e.g. "Linux" becomes "linux" and
   * matches here.
   */
  public static boolean isLinux() {
    final String os = System.getProperty("os.name").toLowerCase();
    return os.contains("linux");
  }

  public static boolean isMacOs() {
    final String os = System.getProperty("os.name").toLowerCase();
    return os.contains("mac os x");
  }

  public static boolean isWindows() {
    final String os = System.getProperty("os.name").toLowerCase();
    return os.contains("win");
  }

  /**
   * True only for two fixed user.name values; together with the OS checks it selects per-machine
   * paths below.
   */
  public static boolean isMpo() {
    final String user = System.getProperty("user.name");
    return "jsmith".equals(user) || ("johnsmith".equals(user));
  }

  public static boolean isDad() {
    final String user = System.getProperty("user.name");
    return "adoe".equals(user) || ("ado".equals(user));
  }

  /**
   * Fixed for the instance's lifetime; changing the system property later has no effect on it.
   */
  protected final OlapDevelopmentRuntime.Kind runtimeKind;

  public OlapDevelopmentRuntime() {
    this.runtimeKind = OlapDevelopmentRuntime.Kind.fromSystemProperty();
  }

  @Override
  public boolean isForPing() {
    return false;
  }

  /**
   * The development base reports no install layout: these null returns make getEtcDirectory throw
   * unless a subclass such as OlapIdeaRuntime supplies real locations.
   */
  @Override
  public File getInstallDirectory() {
    return null;
  }

  @Override
  public File getInstallBinDirectory() {
    return null;
  }

  @Override
  public File getInstallCubesDirectory() {
    return null;
  }

  @Override
  public File getInstallMdxQueriesDirectory() {
    return null;
  }

  @Override
  public File getInstallPluginsDirectory() {
    return null;
  }

  @Override
  public File getInstallUxDirectory() {
    return null;
  }

  @Override
  public File getInstallHelpDirectory() {
    return null;
  }

  @Override
  public boolean requiresLoginPage() {
    return false;
  }

  @Nullable
  @Override
  public File getDataFileSystemRoot(@Nullable File root) {
    if (Kind.UNIT_TEST == runtimeKind) {
      return super.getDataFileSystemRoot(root);
    } else if (Kind.UNIT_TEST_EX == runtimeKind) {
      return new File(getDataDirectory(), "cubes");
    } else if (Kind.JCR_UNIT_TEST == runtimeKind) {
      return super.getDataFileSystemRoot(root);
    } else if (Kind.PERFORMANCE_TEST == runtimeKind) {
      // Supported only for isMpo() on Linux; any other machine fails at startup with a
      // RuntimeException.
      if (isMpo() && isLinux()) {
        return new File(getDataDirectory(), "cubes");
      } else {
        throw new RuntimeException("PERFORMANCE_TEST: missing definition for getDataFileSystemRoot()");
      }
    } else if (Kind.NON_REGRESSION_TEST == runtimeKind) {
      // NON_REGRESSION_TEST, DEMO3 and INSANE_SCHEMA_COUNT share one rule: "user-data" when
      // isDad() holds, otherwise "cubes", both under the resolved data directory.
      if (isDad()) {
        return new File(getDataDirectory(), "user-data");
      } else {
        return new File(getDataDirectory(), "cubes");
      }
    } else if (Kind.LIVEDEMO == runtimeKind) {
      return super.getDataFileSystemRoot(root);
    } else if (Kind.MULTI_TENANT == runtimeKind) {
      return super.getDataFileSystemRoot(root);
    } else if (Kind.DEMO3 == runtimeKind) {
      if (isDad()) {
        return new File(getDataDirectory(), "user-data");
      } else {
        return new File(getDataDirectory(), "cubes");
      }
    } else if (Kind.INSANE_SCHEMA_COUNT == runtimeKind) {
      if (isDad()) {
        return new File(getDataDirectory(), "user-data");
      } else {
        return new File(getDataDirectory(), "cubes");
      }
    } else {
      return super.getDataFileSystemRoot(root);
    }

  }

  @Override
  public File getLogFileSystemRoot(File root) {
    return super.getLogFileSystemRoot(root);
  }

  /**
   * Per-instance cache of the resolved data directory; once set, later calls return it without
   * repeating the mode logic or the unit-test emptying.
   */
  @Nullable
  private File dataDirectory;

  @Override
  public String getDataDirectory() {

    if (dataDirectory != null) {
      return dataDirectory.getAbsolutePath();
    }

    // Both unit-test modes share <out>/unit-tests. An existing copy is emptied on first resolution
    // so a run does not see files left by an earlier one, unless the static flag has been cleared.
    if (Kind.UNIT_TEST == runtimeKind || Kind.UNIT_TEST_EX == runtimeKind) {

      File out = getOutDirectory();
      dataDirectory = new File(out, "unit-tests");
      if (deleteDataDirectoryForUnitTest && dataDirectory.exists()) {
        CdVFileSystem vfs = getVfs();

        vfs.empty(dataDirectory);

        // check that the directory is empty !
        try {
          // Emptying is verified: on Windows a leftover entry or a failed check is only logged,
          // but on other systems either one aborts with a RuntimeException.
          if (!vfs.isEmpty(dataDirectory)) {
            if (isWindows()) {
              OlapLoggers.SERVER.warn("could not empty directory : "+dataDirectory.getAbsolutePath());
            } else {
              throw new RuntimeException("could not properly empty the directory : "+dataDirectory.getAbsolutePath());
            }
          }
        } catch (IOException ex) {
          if (isWindows()) {
            OlapLoggers.SERVER.warn("could not check is-empty-directory : "+dataDirectory.getAbsolutePath(), ex);
          } else {
            throw new RuntimeException("could not check is-empty-directory : "+dataDirectory.getAbsolutePath(), ex);
          }
        }
      }

      // on Windows, the unit-test directory is emptied only once
      if (isWindows()) {
        deleteDataDirectoryForUnitTest = false;
      }
      return dataDirectory.getAbsolutePath();
    } else {
      // Unlike the unit-test directory, <out>/docs-unit-tests is used as is and never emptied.
      if (Kind.JCR_UNIT_TEST == runtimeKind) {
        File out = getOutDirectory();
        dataDirectory = new File(out, "docs-unit-tests");
        return dataDirectory.getAbsolutePath();
      } else if (Kind.PERFORMANCE_TEST == runtimeKind) {
        // Performance, non-regression, demo3 and insane-schema-count directories are fixed
        // absolute paths chosen by isMpo(), isDad() and the OS. Any unmatched combination throws,
        // so those modes start only on the matching machines.
        if (isMpo() && isLinux()) {
          return (dataDirectory = new File("/home/jsmith/icCube/envs/performance")).getAbsolutePath();
        } else {
          throw new RuntimeException("define the non-regression data-directory");
        }
      } else if (Kind.NON_REGRESSION_TEST == runtimeKind) {
        if (isMpo() && isLinux()) {
          dataDirectory = new File("/home/jsmith/icCube/envs/non-regression");
        } else if (isDad()) {
          if (isMacOs()) {
            dataDirectory = new File("/Users/adoe/Development/non-regression");
          } else {
            dataDirectory = new File("D:/development/iccube/iccube-files/no-regression/");
          }
        } else {
          throw new RuntimeException("define the non-regression data-directory");
        }
        return dataDirectory.getAbsolutePath();
      } else if (Kind.LIVEDEMO == runtimeKind) {
        // LIVEDEMO and MULTI_TENANT use a fixed Linux-style path whatever the user or OS.
        dataDirectory = new File("/home/jsmith/icCube/envs/livedemo");
        return dataDirectory.getAbsolutePath();
      } else if (Kind.MULTI_TENANT == runtimeKind) {
        dataDirectory = new File("/home/jsmith/icCube/envs/multi-tenant");
        return dataDirectory.getAbsolutePath();
      } else if (Kind.DEMO3 == runtimeKind) {
        if (isMpo()) {
          if (isLinux()) {
            dataDirectory = new File("/home/jsmith/icCube/envs/demo3");
          } else {
            dataDirectory = new File("c://icCube/demo3");
          }
        } else if (isDad()) {
          if (isMacOs()) {
            dataDirectory = new File("//Users/adoe/Development/demo3");
          } else {
            dataDirectory = new File("D:/development/iccube/iccube-files/demo3/");
          }
        } else {
          throw new RuntimeException("define the demo3 data-directory");
        }
        return dataDirectory.getAbsolutePath();
      } else if (Kind.INSANE_SCHEMA_COUNT == runtimeKind) {
        if (isMpo() && isLinux()) {
          dataDirectory = new File("/home/jsmith/icCube/envs/insane-schema-count");
        } else if (isDad()) {
          if (isLinux()) {
            dataDirectory = new File("/media/adoe/disk2T/icCube/insane-schema-count");
          } else {
            dataDirectory = new File("C:/development/iccube/insane/");
          }
        } else {
          throw new RuntimeException("define the insane-schema-count data-directory");
        }
        return dataDirectory.getAbsolutePath();
      } else {
        // DEFAULT returns the ${user.home} placeholder literally, unexpanded here, and leaves the
        // cache unset, so every call comes back to this branch.
        return "${user.home}/.icCube-idea";
      }
    }
  }

  @Override
  public void setUpCubesDirectory(OlapDirectoriesConfiguration directories) {
    // Unit-test seeding runs in order: example cubes from the install, then the test-data cubes
    // folder if present, then <install cubes>/../cubes_unit_tests. The first and last steps do
    // nothing when the cubes directory already existed; all other modes do nothing.
    if (Kind.UNIT_TEST == runtimeKind || Kind.UNIT_TEST_EX == runtimeKind) {

      // On Windows every example folder is copied and this property is ignored. Elsewhere only the
      // ';'-separated names are copied, e.g. "sales;hr" gives {"sales","hr"}, and none when the
      // property is unset or blank.
      String examples = System.getProperty("icCube.dev.tst-examples-directories");
      if (isWindows()) {
        setUpExamplesCubesDirectory(directories, new HashSet<>());
      } else if (CdStringUtils.isNotNullAndNotBlank(examples)) {
        Set<String> folders = new HashSet<>(Arrays.asList(examples.split(";")));
        setUpExamplesCubesDirectory(directories, folders);
      }

      String tst = System.getProperty("icCube.dev.tst-data-directory");
      if (CdStringUtils.isNotNullAndNotBlank(tst)) {
        File initialDataDirectory = new File(tst);
        File initialCubes = new File(initialDataDirectory, "cubes");
        if (initialCubes.exists()) {
          // The test-data copy is not gated on wasCreated, so it runs on every startup. An
          // interrupt is logged and setup continues; other I/O errors abort with a
          // RuntimeException.
          try {
            OlapCubesDirectoryConfiguration directory = directories.getCubesDirectory();
            OlapLoggers.SERVER.info("/cubes (dev: icCube.dev.tst-data-directory) directory [" + directory.asFile().getAbsolutePath() + "] setup using the content of [" + initialCubes.getAbsolutePath() + "]");
            CdVFileSystemUtils.copyDirectory(initialCubes, directories.getCubesDirectory().asFile());
          } catch (ClosedByInterruptException ignored) {
            OlapLoggers.GENERAL.warn("interrupted : setUpCubesDirectory() [1]");
          } catch (IOException ex) {
            throw new RuntimeException("cubes directory setup error", ex);
          }
        }
      }

      OlapCubesDirectoryConfiguration directory = directories.getCubesDirectory();
      if (!directory.wasCreated()) {
        return;
      }
      // Install-based seeding failures are only logged, unlike the test-data copy above, so the
      // server still starts with whatever was copied.
      File from/*install*/ = new File(getInstallCubesDirectory(), "/../cubes_unit_tests");
      try {
        OlapLoggers.SERVER.info("[directory] /cubes (dev) directory [" + directory.asFile().getAbsolutePath() + "] setup using the content of [" + from.getAbsolutePath() + "]");
        CdVFileSystemUtils.copyDirectory(from, directory.asFile());
      } catch (ClosedByInterruptException ignored) {
        OlapLoggers.GENERAL.warn("interrupted : setUpCubesDirectory() [2]");
      } catch (IOException ignored) {
        OlapLoggers.SERVER.warn("unexpected error during the setup of the /cubes directory [" + directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "].", ignored);
      }

    } else {

      if (Kind.JCR_UNIT_TEST == runtimeKind) {
      } else if (Kind.PERFORMANCE_TEST == runtimeKind) {
      } else if (Kind.NON_REGRESSION_TEST == runtimeKind) {
      } else if (Kind.LIVEDEMO == runtimeKind) {
      } else if (Kind.MULTI_TENANT == runtimeKind) {
      } else if (Kind.DEMO3 == runtimeKind) {
      } else if (Kind.INSANE_SCHEMA_COUNT == runtimeKind) {
      } else {
      }
    }
  }

  /**
   * Copies each selected entry of <install cubes>/examples into the cubes directory under the same
   * name, and only when that directory was just created. The filter drops .DS_Store entries,
   * accepts everything on Windows, and otherwise keeps only names in folders, so an empty set
   * copies nothing off Windows.
   */
  private void setUpExamplesCubesDirectory(OlapDirectoriesConfiguration directories, Set<String> folders) {

    OlapCubesDirectoryConfiguration directory = directories.getCubesDirectory();

    if (!directory.wasCreated()) {
      return;
    }

    File from/*install*/ = getInstallCubesDirectory();
    try {
      OlapLoggers.SERVER.info("[directory] /cubes (dev: examples[" + folders + "]) directory [" + directory.asFile().getAbsolutePath() + "] setup using the content of [" + from.getAbsolutePath() + "]");
      File examples = new File(from, "examples");
      File[] files = examples.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          if (pathname.getName().endsWith(".DS_Store")) {
            return false;
          }
          if (isWindows()) {
            return true;
          }
          return folders.contains(pathname.getName());
        }
      });
      // listFiles returns null when examples is missing or unreadable, which skips copying without
      // an error.
      if (files != null && files.length > 0) {
        OlapLoggers.SERVER.info("/cubes (dev: examples[" + folders + "]) : " + files.length);
        for (File file : files) {
          File to = new File(directory.asFile(), file.getName());
          CdVFileSystemUtils.copyDirectory(file, to);
        }
      }
    } catch (ClosedByInterruptException ignored) {
      OlapLoggers.GENERAL
        .warn("interrupted : setUpExamplesCubesDirectory()");
    } catch (IOException ex) {
      OlapLoggers.SERVER.warn("unexpected error during the setup of the /cubes directory [" + directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "].", ex);
    }
  }

  /**
   * Unit-test modes copy a roles folder from the test-data directory when one exists, and
   * otherwise fall back to the install roles file; every other mode uses OlapRuntime's setup.
   */
  @Override
  public void setUpRolesDirectory(OlapDirectoriesConfiguration directories) {
    if (Kind.UNIT_TEST == runtimeKind || Kind.UNIT_TEST_EX == runtimeKind) {

      String tst = System.getProperty("icCube.dev.tst-data-directory");
      if (CdStringUtils.isNotNullAndNotBlank(tst)) {
        File initialDataDirectory = new File(tst);
        File initialRoles = new File(initialDataDirectory, "roles");
        if (initialRoles.exists()) {
          try {
            CdVFileSystemUtils.copyDirectory(initialRoles, directories.getRolesDirectory().asFile());
          } catch (ClosedByInterruptException ignored) {
            OlapLoggers.GENERAL
              .warn("interrupted : setUpRolesDirectory()");
          } catch (IOException ex) {
            // A failed copy of test-supplied roles aborts startup, unlike the install fallback,
            // which only logs.
            throw new RuntimeException("roles directory setup error", ex);
          }
        } else {
          _setUpRolesDirectory(directories);
        }
      } else {
        _setUpRolesDirectory(directories);
      }

    } else {
      if (Kind.JCR_UNIT_TEST == runtimeKind) {
        super.setUpRolesDirectory(directories);
      } else if (Kind.PERFORMANCE_TEST == runtimeKind) {
        super.setUpRolesDirectory(directories);
      } else if (Kind.NON_REGRESSION_TEST == runtimeKind) {
        super.setUpRolesDirectory(directories);
      } else if (Kind.LIVEDEMO == runtimeKind) {
        super.setUpRolesDirectory(directories);
      } else if (Kind.MULTI_TENANT == runtimeKind) {
        super.setUpRolesDirectory(directories);
      } else if (Kind.DEMO3 == runtimeKind) {
        super.setUpRolesDirectory(directories);
      } else {
        super.setUpRolesDirectory(directories);
      }
    }
  }

  /**
   * Places icCubeRoles.icc-roles from the install bin directory into a newly created roles
   * directory with the VFS startup-init copy. An existing roles directory is left untouched, and
   * copy errors are only logged.
   */
  private void _setUpRolesDirectory(OlapDirectoriesConfiguration directories) {
    OlapRolesDirectoryConfiguration directory = directories.getRolesDirectory();
    if (!directory.wasCreated()) {
      return;
    }
    File from/*install */ = new File(getInstallBinDirectory(), "icCubeRoles.icc-roles");
    try {
      CdVFileSystem vfs = getVfs();
      OlapLoggers.SERVER.info("[directory] /roles directory setup using [" + from.getAbsolutePath() + "]");
      File to = new File(directory.asFile(), "icCubeRoles.icc-roles");
      vfs.copyForDirectoryInitOnStartup(from, to);
    } catch (ClosedByInterruptException ignored) {
      OlapLoggers.GENERAL
        .warn("interrupted : _setUpRolesDirectory()");
    } catch (IOException ignored) {
      OlapLoggers.SERVER.warn("unexpected error during the setup of the /roles directory [" + directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "].", ignored);
    }
  }

  /**
   * Same decision as setUpRolesDirectory, applied to a users folder and the icCubeUsers.icc-users
   * file.
   */
  @Override
  public void setUpUsersDirectory(OlapDirectoriesConfiguration directories) {
    if (Kind.UNIT_TEST == runtimeKind || Kind.UNIT_TEST_EX == runtimeKind) {
      String tst = System.getProperty("icCube.dev.tst-data-directory");
      if (CdStringUtils.isNotNullAndNotBlank(tst)) {
        File initialDataDirectory = new File(tst);
        File initialUsers = new File(initialDataDirectory, "users");
        if (initialUsers.exists()) {
          try {
            CdVFileSystemUtils.copyDirectory(initialUsers, directories.getUsersDirectory().asFile());
          } catch (ClosedByInterruptException ignored) {
            OlapLoggers.GENERAL
              .warn("interrupted : setUpUsersDirectory()");
          } catch (IOException ex) {
            // A failed copy of test-supplied users aborts startup with a RuntimeException.
            throw new RuntimeException("users directory setup error", ex);
          }
        } else {
          _setUpUsersDirectory(directories);
        }
      } else {
        _setUpUsersDirectory(directories);
      }
    } else {
      if (Kind.JCR_UNIT_TEST == runtimeKind) {
        super.setUpUsersDirectory(directories);
      } else if (Kind.PERFORMANCE_TEST == runtimeKind) {
        super.setUpUsersDirectory(directories);
      } else if (Kind.NON_REGRESSION_TEST == runtimeKind) {
        super.setUpUsersDirectory(directories);
      } else if (Kind.LIVEDEMO == runtimeKind) {
        super.setUpUsersDirectory(directories);
      } else if (Kind.MULTI_TENANT == runtimeKind) {
        super.setUpUsersDirectory(directories);
      } else if (Kind.DEMO3 == runtimeKind) {
        super.setUpUsersDirectory(directories);
      } else if (Kind.INSANE_SCHEMA_COUNT == runtimeKind) {
        super.setUpUsersDirectory(directories);
      } else {
        super.setUpUsersDirectory(directories);
      }
    }
  }

  /**
   * Runs only for a freshly created users directory, so user files already on disk are never
   * overwritten; copy errors are only logged.
   */
  private void _setUpUsersDirectory(OlapDirectoriesConfiguration directories) {
    OlapUsersDirectoryConfiguration directory = directories.getUsersDirectory();
    if (!directory.wasCreated()) {
      return;
    }
    File from/*install */ = new File(getInstallBinDirectory(), "icCubeUsers.icc-users");
    try {
      CdVFileSystem vfs = getVfs();
      OlapLoggers.SERVER.info("[directory] /users directory setup using [" + from.getAbsolutePath() + "]");
      File to = new File(directory.asFile(), "icCubeUsers.icc-users");
      vfs.copyForDirectoryInitOnStartup(from, to);
    } catch (ClosedByInterruptException ignored) {
      OlapLoggers.GENERAL
        .warn("interrupted : _setUpUsersDirectory()");
    } catch (IOException ignored) {
      OlapLoggers.SERVER.warn("unexpected error during the setup of the /users directory [" + directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "].", ignored);
    }
  }

  /**
   * Fails fast when there is no install directory (null in this class unless overridden) or when
   * <install>/etc is missing; otherwise returns that existing folder.
   */
  public File getEtcDirectory() {
    File install = getInstallDirectory();
    if (install == null) {
      throw new RuntimeException("Missing install directory !");
    }
    File etc = new File(install, "etc");
    if (!etc.exists()) {
      throw new RuntimeException("Missing /etc directory !");
    }
    return etc;
  }

}
