/*
 * Renders a throwable's full stack trace into a string through an in-memory PrintWriter. The X
 * variant returns the error's message instead if rendering throws.
 */
package rallemex.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public abstract class CdExceptionUtils {

    public static String getStackTraceAsString(Throwable ex) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(stream);
        ex.printStackTrace(pw);
        // PrintWriter buffers its output, so without this flush the stream could stay empty.
        pw.flush();

        return stream.toString();
    }

    public static String getStackTraceAsStringX(Throwable ex) {
        try {
            return getStackTraceAsString(ex);
        } catch (RuntimeException err) {
            return err.getMessage();
        }
    }

}
