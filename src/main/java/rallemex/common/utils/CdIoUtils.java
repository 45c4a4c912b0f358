/*
 * Opens files for reading in three ways: as gzip, as the first entry of a zip archive, or as plain
 * text with a leading byte-order mark removed. The choice is made by probing the file's name and
 * content. getBufferedReader wraps getInputStream in a reader that decodes with the same encoding.
 * getFileReader chains a list of files into one CdLineReader that reads them in list order. That
 * reader keeps one open reader at a time and advances a position index as each file runs out, so
 * only the first file's header line is kept when hasHeader is set.
 */
package rallemex.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public abstract class CdIoUtils {
    /**
     * Keyed by the charset name each ByteOrderMark reports, so the encoding must be spelled
     * exactly that way (for example "UTF-8"); any other spelling or encoding gets no mark
     * stripped.
     */
    private static final HashMap<String, ByteOrderMark> bomMap = new HashMap<>();

    static {
        bomMap.put(ByteOrderMark.UTF_8.getCharsetName(), ByteOrderMark.UTF_8);
        bomMap.put(ByteOrderMark.UTF_16BE.getCharsetName(), ByteOrderMark.UTF_16BE);
        bomMap.put(ByteOrderMark.UTF_16LE.getCharsetName(), ByteOrderMark.UTF_16LE);
        bomMap.put(ByteOrderMark.UTF_32BE.getCharsetName(), ByteOrderMark.UTF_32BE);
        bomMap.put(ByteOrderMark.UTF_32LE.getCharsetName(), ByteOrderMark.UTF_32LE);
    }

    // strips the BOM matching the encoding, if the encoding has one
    public static InputStream createInputStreamBOM(File file, String encoding) throws IOException {
        ByteOrderMark bom = bomMap.get(encoding);

        // setInclude(false) removes a matching mark from the data instead of passing it through;
        // only the one mark for this encoding is looked for, so a different mark stays in the
        // text.
        return bom != null
                ? BOMInputStream.builder().setInputStream(new FileInputStream(file)).setByteOrderMarks(bom).setInclude(false).get()
                : new FileInputStream(file);
    }

    /**
     * Order matters: a ".gz" file that decompresses is read as gzip; otherwise the file is probed
     * as a zip, and only if no entry is found is it reopened as plain text. The encoding takes no
     * part in the gzip and zip paths, so no mark is stripped from their content. A zip stream is
     * returned positioned at its first entry, so only that entry's bytes are read.
     */
    public static InputStream getInputStream(File file, String encoding) throws IOException {
        if (isGzipFile(file)) {
            return new GZIPInputStream(new FileInputStream(file));
        } else {
            ZipInputStream inputStream = new ZipInputStream(new FileInputStream(file));
            // No entry means the file is not read as a zip, so the probe stream is closed before
            // the fallback opens the file again with its own stream.
            if (inputStream.getNextEntry() == null) {
                inputStream.close();
                return createInputStreamBOM(file, encoding);
            } else {
                return inputStream;
            }
        }
    }

    /**
     * Needs both a ".gz" suffix (any case) and one byte read successfully through gzip. A misnamed
     * file fails in the GZIPInputStream constructor or in the read, and every exception, I/O
     * failures included, yields false.
     */
    private static boolean isGzipFile(File file) {
        try {
            if (!file.getName().toLowerCase().endsWith(".gz")) {
                return false;
            }
            try (GZIPInputStream gz = new GZIPInputStream(Files.newInputStream(file.toPath()))) {
                gz.read();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Nothing is opened until the first readLine. Closing and reopening the returned reader
     * restarts from the first file.
     */
    public static CdLineReader getFileReader(final List<File> jfiles, final String encoding, boolean hasHeader) {
        return new CdLineReader() {
            private BufferedReader currentStream;
            private int pos = 0;
            private String currentFileName = "";

            @Override
            public String getCurrentFileName() {
                return currentFileName;
            }

            @Override
            public void forEachFileName(Consumer<String> action) {
                jfiles.forEach(file ->
                        action.accept(file.getName())
                );
            }

            @Override
            @Nullable
            public String readLine() throws IOException {
                if (currentStream == null) {
                    if (pos >= jfiles.size()) {
                        return null;
                    }

                    // pos is already advanced here, so pos > 1 below means the file just opened is
                    // the second or a later one.
                    File file = jfiles.get(pos++);
                    currentFileName = file.getName();

                    currentStream = getBufferedReader(file, encoding);
                    // skip the header line of every file after the first one
                    if (hasHeader && pos > 1) {
                        currentStream.readLine();
                    }
                }


                String line = currentStream.readLine();
                // At the end of a file its reader is closed and the call recurses to open the
                // next. An empty or header-only file simply recurses again. Once pos reaches the
                // list size, the recursive call returns null.
                if (line == null) {
                    currentStream.close();
                    currentStream = null;
                    return readLine();
                } else {
                    return line;
                }
            }

            @Override
            public void closeQuietly() {
                // Resetting pos to 0 makes a later readLine start again from the first file.
                IOUtils.closeQuietly(currentStream);
                pos = 0;
                currentStream = null;
            }

            @Override
            public void close() throws IOException {
                // Unlike closeQuietly, a failing close throws before pos and currentStream are
                // reset.
                if (currentStream != null) {
                    currentStream.close();
                }
                pos = 0;
                currentStream = null;
            }
        };
    }

    @NotNull
    public static BufferedReader getBufferedReader(File file, String encoding) throws IOException {
        // The one encoding name serves both to pick the byte-order mark and to decode the bytes.
        return new BufferedReader(new InputStreamReader(getInputStream(file, encoding), encoding));
    }

    /**
     * Decodes as UTF-8 whatever the source, and closes the stream even when reading fails.
     */
    public static List<String> readAllLines(InputStream in) throws IOException {
        try {
            return IOUtils.readLines(in, StandardCharsets.UTF_8);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static void closeQuietly(Reader reader) {
        IOUtils.closeQuietly(reader);
    }
}
