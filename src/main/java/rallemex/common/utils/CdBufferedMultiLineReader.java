/*
 * Reads lines from a list of files in order, as if they were one stream, opening each file through
 * the provider function only when the previous one is exhausted. filePos indexes the current file
 * and currentBufferedReader is its reader. The constructor opens the first file at once, so the
 * list must hold at least one name.
 */
package rallemex.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;

public class CdBufferedMultiLineReader implements CdLineReader {

    private final List<String> fileNames;
    private final Function<String, BufferedReader> provider;

    private BufferedReader currentBufferedReader;
    private int filePos;

    public CdBufferedMultiLineReader(List<String> fileNames, Function<String, BufferedReader> provider) {
        this.fileNames = fileNames;
        this.provider = provider;
        this.filePos = 0;
        this.currentBufferedReader = provider.apply(fileNames.get(filePos));
    }

    @Override
    public String readLine() throws IOException {
        String line = currentBufferedReader.readLine();
        // At the end of a file, closes it, advances filePos and recurses into the next file, so
        // empty files are skipped; after the last file it returns null.
        if (line == null) {
            currentBufferedReader.close();
            filePos++;
            if (filePos < fileNames.size()) {
                currentBufferedReader = provider.apply(fileNames.get(filePos));
                return readLine();
            }
        }
        return line;
    }

    @Override
    public void close() throws IOException {
        currentBufferedReader.close();
    }

    @Override
    public void closeQuietly() {
        IOUtils.closeQuietly(currentBufferedReader);
    }

    @Override
    public String getCurrentFileName() {
        return fileNames.get(filePos);
    }

    @Override
    public void forEachFileName(Consumer<String> action) {
        fileNames.forEach(action);
    }
}
