/*
 * Adapts a CSV reader to the line-scanner interface. nextLine returns the fields of the next
 * parsed record, getLineNumber and getCurrentFileName report the reader's position, and
 * closeQuietly closes the reader. The reader is built once in the constructor through
 * createReader. Subclasses may override createReader to use the comment marker, which the base
 * version ignores.
 */
package rallemex.iccube.builder.datasource.csv;

import rallemex.common.utils.CdLineReader;
import rallemex.iccube.builder.datasource.file.OlapBuilderLineScanner;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderCSVLineScanner extends OlapBuilderLineScanner {

    private final OlapBuilderCSVReader reader;

    public OlapBuilderCSVLineScanner(String tableName, CdLineReader reader, char separator, char quotechar, char escape, boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
        // The public constructor passes no comment marker.
        this(tableName, reader, null, separator, quotechar, escape, strictQuotes, ignoreLeadingWhiteSpace);
    }

    protected OlapBuilderCSVLineScanner(String tableName, CdLineReader reader, @Nullable String commentMarker, char separator, char quotechar, char escape, boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
        super(tableName);
        // createReader runs inside the constructor, so an override runs before any subclass fields
        // are initialized.
        this.reader = createReader(reader, commentMarker, separator, quotechar, escape, strictQuotes, ignoreLeadingWhiteSpace);
    }

    protected OlapBuilderCSVReader createReader(CdLineReader reader, @Nullable String commentMarker, char separator, char quotechar, char escape, boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
        // The comment marker is not passed on to the reader here.
        return new OlapBuilderCSVReader(reader, separator, quotechar, escape, 0, strictQuotes, ignoreLeadingWhiteSpace);
    }

    @Override
    public String[] nextLine() {
        try {
            String[] line = this.reader.readNext();
            return line;
        }
        catch (IOException ex) {
            // I/O failures become a builder error carrying the table name, the current line number
            // and the cause's message.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.LINE_TABLE_IO_ERROR, this.tableName, getLineNumber(), ex.getMessage());
        }
    }

    @Override
    public int getLineNumber() {
        if (reader != null) {
            return reader.getLineNumber();
        }
        return 0;
    }

    @Override
    public void closeQuietly() {
        // Errors raised while closing are swallowed, so closing never throws.
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
        }
    }

    @Override
    public String getCurrentFileName() {
        return reader.getCurrentFileName();
    }
}
