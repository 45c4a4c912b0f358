package rallemex.iccube.builder.datasource.csv;

import rallemex.common.utils.CdLineReader;

import java.io.IOException;
import java.util.Arrays;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import org.jetbrains.annotations.Nullable;

/**
 * Reads CSV records from a line reader: a quoted field may span several lines, which are joined
 * into one record.
 */
public class OlapBuilderCSVReader {

    private final CdLineReader reader;
    private final CSVParser parser;
    private final int skipLines;
    private int lineNumber;

    /**
     * @param skipLines number of lines skipped before the first record
     */
    public OlapBuilderCSVReader(CdLineReader reader, char separator, char quotechar, char escape, int skipLines, boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
        this.reader = reader;
        this.parser = new CSVParserBuilder()
                .withSeparator(separator)
                .withQuoteChar(quotechar)
                .withEscapeChar(escape)
                .withStrictQuotes(strictQuotes)
                .withIgnoreLeadingWhiteSpace(ignoreLeadingWhiteSpace)
                .build();
        this.skipLines = skipLines;
    }

    /**
     * The fields of the next record, or null at the end of the lines. At the end, a record left
     * open by an unterminated quote is returned as read so far.
     */
    @Nullable
    public String[] readNext() throws IOException {
        String[] result = null;
        do {
            final String nextLine = nextLine();
            if (nextLine == null) {
                return result;
            }
            // The parser keeps state across calls while a quoted field is still open, and
            // isPending reports that state.
            final String[] fields = parser.parseLineMulti(nextLine);
            // A line giving no fields adds nothing, but the record still continues while the
            // parser is pending.
            if (fields.length > 0) {
                if (result == null) {
                    result = fields;
                } else {
                    // The fields completed on this line are appended after those of the earlier
                    // lines of the record.
                    final String[] joined = Arrays.copyOf(result, result.length + fields.length);
                    System.arraycopy(fields, 0, joined, result.length, fields.length);
                    result = joined;
                }
            }
        } while (parser.isPending());
        return result;
    }

    @Nullable
    private String nextLine() throws IOException {
        // Skipped lines are read on the first call and counted in lineNumber. If there are fewer
        // lines than skipLines, there are no records.
        while (lineNumber < skipLines) {
            if (reader.readLine() == null) {
                return null;
            }
            lineNumber++;
        }
        final String line = reader.readLine();
        if (line != null) {
            lineNumber++;
        }
        return line;
    }

    /**
     * Number of lines read so far.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    public String getCurrentFileName() {
        return reader.getCurrentFileName();
    }

    public void close() throws IOException {
        reader.close();
    }
}
