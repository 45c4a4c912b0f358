/*
 * Logs fatal errors and then ends the JVM with the given exit code, unless the volatile exit flag
 * has been switched off. In that case it only logs that the exit was skipped.
 */
package rallemex.common.exception;

import org.apache.log4j.Logger;

public class CdFatalErrorHandler {

    public static final Logger LOGGER = Logger.getLogger("icCube.general");

    /**
     * Volatile, so a change made by fatalErrorExit on one thread is seen by bye running on
     * another.
     */
    private volatile boolean fatalErrorExit;

    public CdFatalErrorHandler() {
        this.fatalErrorExit = true;
    }

    public CdFatalErrorHandler(boolean exit) {
        this.fatalErrorExit = exit;
    }

    public void fatalErrorExit(boolean exit) {
        if (!exit) {
            LOGGER.info("[fatal-error] fatal error will not exit");
        }
        this.fatalErrorExit = exit;
    }

    public boolean isFatalErrorExit() {
        return this.fatalErrorExit;
    }

    public void handle(Throwable error, int exitCode) {
        LOGGER.fatal("[fatal-error] icCube got a fatal error - will exit(" + exitCode + ")", error);
        bye(exitCode);
    }

    public void handle(String error, int exitCode) {
        LOGGER.fatal("[fatal-error] icCube got a fatal error - will exit(" + exitCode + ") : " + error);
        bye(exitCode);
    }

    private void bye(final int exitCode) {
        if (!this.fatalErrorExit) {
            LOGGER.fatal("[fatal-error] bye(" + exitCode + ") ignored due to fatalErrorExit = false");
            return;
        }
        // System.exit runs on a new thread, so handle returns to its caller right away and the
        // caller is not held while the JVM shuts down.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LOGGER.fatal("[fatal-error] bye(" + exitCode + ")");
                System.exit(exitCode);
            }
        }).start();
    }

}
