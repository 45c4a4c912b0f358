package rallemex.iccube.runtime;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdSystemUtils;

import java.io.File;

/**
 * The class is used for creating the runtime.
 */
public abstract class OlapRuntimeFactory {

    public static final String IC_CUBE_INSTALL = "icCube.install";

    /**
     * Creates a new production runtime.
     * The value of the {@code icCube.install} system property is the path to the {@code install} directory,
     * which must exist.
     */
    public static OlapRuntime createForProduction() {
        // The property is read again rather than reusing isProduction, so a blank value passes the
        // null check and fails the directory test below.
        final String installPath = System.getProperty(IC_CUBE_INSTALL);
        if (installPath == null) {
            throw new RuntimeException("internal error : missing expected JAVA system property [" + //
                    IC_CUBE_INSTALL + "]");
        }
        final File install = new File(installPath);
        // isDirectory already implies exists; both are tested so the message covers a missing path
        // and a plain file alike.
        if (!install.exists() || !install.isDirectory()) {
            throw new RuntimeException("Wrong " + IC_CUBE_INSTALL + " system property [" + //
                    installPath + "] [" + install.getAbsolutePath() + "]!");
        }
        return new OlapProductionRuntime(install);
    }

    /**
     * Returns {@code true} if and only if the system property {@code icCube.install} is not null, that is for
     * the production runtime.
     */
    private static boolean isProduction() {
        return System.getProperty(IC_CUBE_INSTALL) != null;
    }

    public static OlapRuntime create() {
        // Production is chosen from the mere presence of icCube.install, whatever its value.
        if (isProduction()) {
            return createForProduction();
        }
        return createForDevelopment();
    }

    /**
     * Creates a new development runtime: IDEA when neither {@code icCube.install} nor {@code icCube.ci} is set,
     * CI otherwise.
     */
    public static OlapRuntime createForDevelopment() {
        // isIdea is true whenever icCube.ci is not true, because create only reaches here without
        // icCube.install.
        if (isIdea()) {
            return new OlapIdeaRuntime();
        }
        if (isCI()) {
            return new OlapCiRuntime();
        }
        // Reached only when called directly with icCube.install set, since isIdea and isCI then
        // both return false.
        throw new CdProgrammingException("internal error : unexpected testing environment");
    }

    /**
     * Returns {@code true} if and only if the system properties {@code icCube.install} and {@code icCube.ci} are both not set,
     * that is for running tests from IDEA.
     */
    private static boolean isIdea() {
        return !isProduction() && !isCI();
    }

    /**
     * Returns {@code true} if and only if the system property {@code icCube.ci} is set to {@code true}, that is
     * for running tests in CI mode.
     */
    private static boolean isCI() {
        // Defaults to false when icCube.ci is absent.
        return CdSystemUtils.getBooleanProperty("icCube.ci", false);
    }

}
