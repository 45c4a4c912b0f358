/*
 * Detaches and reattaches the file stream behind a rolling file appender's output manager.
 * closeOutputStream puts a discarding stream in the manager and then closes the real one.
 * openOutputStream reopens the appender's file and gives that stream to the manager. Calling close
 * and then open releases the file and later resumes writing to it. Any I/O failure is rethrown
 * unchecked.
 */
package org.apache.logging.log4j.core.appender;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.NullOutputStream;

public abstract class RollingFileUtils
{
    private RollingFileUtils()
    {
    }

    public static void closeOutputStream(final RollingFileAppender appender)
    {
        appender.getFileName();
        final OutputStreamManager manager = appender.getManager();
        if (manager.hasOutputStream())
        {
            try
            {
                final OutputStream os = manager.getOutputStream();
                // The discarding stream is installed before the old stream is closed, so the
                // manager never holds the closed stream.
                manager.setOutputStream(NullOutputStream.INSTANCE);
                os.close();
            } catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    public static void openOutputStream(final RollingFileAppender appender)
    {
        final String fn = appender.getFileName();
        final OutputStreamManager manager = appender.getManager();
        try
        {
            // The second argument opens the file in append mode, so reopening keeps what is
            // already written.
            final OutputStream os = new FileOutputStream(fn, true);
            manager.setOutputStream(os);
        } catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
