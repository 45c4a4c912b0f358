/*
 * Splits lines from a `CdLineReader` into fields. `nextLine` skips blank lines and lines that
 * start with the comment marker, counts every physical line it reads, and splits the first
 * remaining line. A single-character separator is split with a tokenizer, and a longer separator
 * is quoted and split with `String.split`. I/O failures become `LINE_TABLE_IO_ERROR` with the
 * table name and the current line number.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.utils.CdCsvUtils;
import rallemex.common.utils.CdLineReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.text.StringTokenizer;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderReaderLineScanner extends OlapBuilderLineScanner {
    protected final CdLineReader reader;
    @Nullable
    protected final String commentMarker;
    @Nullable
    protected final String columnSeparatorPattern;
    protected final char columnSeparatorChar;

    protected int lineNumber;

    
    public OlapBuilderReaderLineScanner(String tableName, CdLineReader reader, @Nullable String commentMarker,
          String columnSeparator) {
        super(tableName);
        
        this.reader = reader;
        this.commentMarker = commentMarker;

        // The separator may be given in escaped form, so "\t" becomes a tab, which is one
        // character and takes the tokenizer path.
        String unescaped = CdCsvUtils.unescapeJava(columnSeparator);
        if (unescaped.length() == 1) { // For single character don't use regex to split.
            this.columnSeparatorChar = unescaped.charAt(0);
            this.columnSeparatorPattern = null;
        } else {
            // Quoting makes a separator such as "||" match literally instead of as
            // regular-expression syntax.
            this.columnSeparatorPattern = Pattern.quote(unescaped);
            // Placeholder only; `toFields` uses the pattern whenever it is non-null.
            this.columnSeparatorChar = '\0';
        }
    }

    @Override
    @Nullable
    public String[] nextLine() {
        String line;

        try {
            while (true) {
                line = readLine();
                if (line == null) {
                    break;
                }

                // A null or empty comment marker turns comment skipping off, while whitespace-only
                // lines are skipped in either case.
                if (commentMarker == null || commentMarker.isEmpty() || !line.startsWith(commentMarker)) {
                    if (!line.trim().isEmpty()) {
                        break;
                    }
                }
            }

            return toFields(line);
        } catch (IOException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.LINE_TABLE_IO_ERROR, tableName, getLineNumber(), ex.getMessage());
        }
    }

    @Nullable
    protected String[] toFields(@Nullable String line) {
        if (line == null) {
            return null;
        }

        if (columnSeparatorPattern != null) {
            return toFieldsFromPattern(line);
        } else {
            return toFieldsFromChar(line);
        }
    }

    @Nullable
    protected String[] toFieldsFromChar(String line) {
        StringTokenizer tokens = new StringTokenizer(line, columnSeparatorChar);
        // Empty tokens are kept, so "a,,b" gives three fields and later columns keep their
        // positions.
        tokens.setIgnoreEmptyTokens(false);

        String[] fields = tokens.getTokenArray();
        return fields;
    }

    @Nullable
    protected String[] toFieldsFromPattern(String line) {
        // `String.split` drops trailing empty strings, so "a||b||" gives two fields, unlike the
        // character path.
        String[] fields = line.split(columnSeparatorPattern);
        return fields;
    }

    @Nullable
    protected String readLine() throws IOException {
        String line = reader.readLine();
        // The counter also increases on the final null read, so after the end it is one past the
        // last line.
        lineNumber++;

        return line;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public void closeQuietly() {
        reader.closeQuietly();
    }

    @Override
    public String getCurrentFileName() {
        return reader.getCurrentFileName();
    }
}
