/*
 * Base for the file sources a builder reads from, with a static factory that picks an HTTP source
 * when the location parses as a URL and a local directory source otherwise. Subclasses supply
 * opening, closing and the raw stream and reader for one named file, and the base builds line
 * readers and Gson JSON readers on top of getReader. The multi-file JSON reader chains the lazily
 * opened readers from getMultiFileBufferedReaders into one character stream. State that subclasses
 * prepare in onOpen is used by their readers, and onClose releases it.
 */
package rallemex.iccube.builder.common;

import com.google.gson.stream.JsonReader;

import rallemex.common.utils.CdBufferedLineReader;
import rallemex.common.utils.CdLineReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.fs.OlapFileNameFilter;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractFileSystem
{
    /**
     * The decision rests on new URI(...).toURL(): any of the three caught exceptions means a local
     * directory, and success means HTTP. A relative path like data/sales parses as a URI, but
     * toURL throws IllegalArgumentException because it is not absolute, and a Windows path with
     * backslashes fails URI parsing, so both go local. user, pwd and httpHeader are used only in
     * the HTTP case.
     */
    public static OlapAbstractFileSystem createOlapSecureLocalFileSystem(final String untrustedDirectory, final String user, final String pwd, final String httpHeader)
    {
        try
        {
            /* try to create an URL */
            new URI(untrustedDirectory).toURL();
        }
        catch (MalformedURLException | URISyntaxException | IllegalArgumentException ignored)
        {
            /* this is not a URL */
            return new OlapSecureLocalFileSystem(untrustedDirectory);
        }

        /* Well, this seems to be an URL */
        return new OlapHttpFileSystem(untrustedDirectory, user, pwd, httpHeader);
    }

    public abstract void onOpen(final OlapRuntimeContext context) throws OlapBuilderErrorException;

    public abstract void onClose();

    public abstract InputStream getInputStream(final OlapRuntimeContext context, final String untrustedFileName, final String fileEncoding);

    public abstract BufferedReader getReader(final OlapRuntimeContext context, final String untrustedFileName, final String fileEncoding);


    public CdLineReader createSingleFileReader(final OlapRuntimeContext context, final String untrustedFileName, final String fileEncoding)
    {
        return new CdBufferedLineReader(getReader(context, untrustedFileName, fileEncoding), fileEncoding);
    }


    public JsonReader createSingleFileJsonReader(final OlapRuntimeContext context, final String untrustedFileName, final String fileEncoding)
    {
        return new JsonReader(getReader(context, untrustedFileName, fileEncoding));
    }

    public JsonReader createMultiFileJsonReader(final OlapRuntimeContext context, final boolean sorted, final @Nullable Predicate<String> fileFilter, final String fileEncoding)
    {
        final List<Supplier<BufferedReader>> readers = getMultiFileBufferedReaders(context, fileFilter, sorted, fileEncoding);

        return new JsonReader(new Reader()
        {
            int pos = 0;
            // The initialiser opens the first file when the reader is built; with no files it
            // stays null, the first read returns -1, and the JSON input is empty.
            BufferedReader current = get(0);

            public BufferedReader get(int i)
            {
                return i >= readers.size() ? null : readers.get(i).get();
            }

            @Override
            public int read(@NotNull char[] cbuf, int off, int len) throws IOException
            {
                if (current == null)
                {
                    return -1;
                }

                final int ret = current.read(cbuf, off, len);

                // At the end of one file it is closed and the next is opened in the same call, so
                // contents are joined with no separator: files holding [1] and [2] read as [1][2].
                // Recursion nests only through consecutive empty files.
                if (ret == -1)
                {
                    current.close();

                    /* next */
                    current = get(++pos);

                    /* continue */
                    return read(cbuf, off, len);
                }

                return ret;
            }

            @Override
            public void close() throws IOException
            {
                // Only the current reader can still be open: finished ones were closed on reaching
                // their end, and later suppliers were never called.
                if (current != null)
                {
                    current.close();
                }
            }
        });
    }

    /**
     * Suppliers let callers open each file only when it is reached, which the chaining reader
     * above relies on.
     */
    public abstract List<Supplier<BufferedReader>> getMultiFileBufferedReaders(final OlapRuntimeContext context, final @Nullable Predicate<String> fileFilter, final boolean sorted,
                                                                               final String fileEncoding);

    public abstract CdLineReader createMultiFileReader(final OlapRuntimeContext context, final boolean sorted, final @Nullable Predicate<String> fileFilter,
                                                       final String fileEncoding);

    public abstract List<String> listLocalFileNames(final OlapFileNameFilter filter);

    public abstract boolean fileExists(final OlapRuntimeContext context, final String untrustedFileName);

    public abstract String getUnderlyingAbsolutePathForUserError(final OlapRuntimeContext context, final @Nullable String untrustedFileName);
}
