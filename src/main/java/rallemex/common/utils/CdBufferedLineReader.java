/*
 * Adapts a single BufferedReader to CdLineReader, delegating reading and closing to it and
 * reporting the one file name given at construction, which is stored but never opened here.
 */
package rallemex.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

public class CdBufferedLineReader implements CdLineReader {

    private final BufferedReader bufferedReader;
    private String fileName;

    public CdBufferedLineReader(BufferedReader bufferedReader, String fileName) {
        this.bufferedReader = bufferedReader;
        this.fileName = fileName;
    }

    @Override
    public String readLine() throws IOException {
        return bufferedReader.readLine();
    }

    @Override
    public void close() throws IOException {
        bufferedReader.close();
    }

    /**
     * Closes through commons-io, which swallows any IOException instead of throwing it.
     */
    @Override
    public void closeQuietly() {
        IOUtils.closeQuietly(bufferedReader);
    }

    @Override
    public String getCurrentFileName() {
        return fileName;
    }

    /**
     * Calls the action exactly once, with the stored name, even if that name is null.
     */
    @Override
    public void forEachFileName(Consumer<String> action) {
        action.accept(fileName);
    }
}
