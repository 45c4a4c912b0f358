/*
 * Turns one header cell such as "Amount <X>" into a data column: a trailing angle-bracket suffix
 * picks the input type and an optional array flag, and the text before it becomes the trimmed
 * column name. A cell without such a suffix becomes a string column. Syntax problems are reported
 * as OlapBuilderErrorException with the header-syntax error code.
 */
package rallemex.iccube.builder.goodies.headerdef.column;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.goodies.headerdef.parser.IOlapBuilderDefinitionParser;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Strings;

public class OlapBuilderColumnDefinitionParser implements IOlapBuilderDefinitionParser<String, OlapBuilderDataColumn> {

    /**
     * Shared stateless instance; the private constructor keeps it the only one.
     */
    private static final OlapBuilderColumnDefinitionParser INSTANCE = new OlapBuilderColumnDefinitionParser();

    private OlapBuilderColumnDefinitionParser() {
    }

    public static OlapBuilderColumnDefinitionParser getInstance() {
        return INSTANCE;
    }

    /**
     * From a String describing a column with possible UpCube specific syntax, creates a OlapBuilderDataColumn object.
     *
     * @param columnDefinition a string containing the column definition
     * @return the OlapBuilderDataColumn object
     */
    @Override
    public OlapBuilderDataColumn parse(String columnDefinition) {
        String columnName;
        // Pattern to extract data value definition : we are waiting for this syntax at the end : <dataType>
        Pattern pattern = Pattern.compile("<[^<>]*>$");
        Matcher matcher = pattern.matcher(columnDefinition);
        // We retrieve the type between <>
        int matches = 0;
        int matchStart = -1;
        int matchEnd = -1;
        // The pattern is anchored at the end, so this loop finds at most one suffix. Text like
        // "a<b>c" has no match and is kept whole as a STRING column.
        while (matcher.find()) {
            matchStart = matcher.start();
            matchEnd = matcher.end();
            matches++;
        }
        boolean isArray = false;
        OlapBuilderInputType dataType;
        if (matches == 0) {
            // default type
            columnName = columnDefinition;
            dataType = OlapBuilderInputType.STRING;
        } else if (matches == 1) {
            String match = columnDefinition.substring(matchStart, matchEnd);
            // Rejects a match that does not truly end the text: Java's $ also matches just before
            // a final line terminator, so "Amount <X>\n" matches but fails this check.
            if (!Strings.CS.endsWith(columnDefinition, match)) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR, columnDefinition, "remaining character after the input type definition : " + match);
            }
            // Array case
            if (match.contains("Array:")) {
                isArray = true;
                // Strips the prefix but keeps the brackets, so "<Array:X>" is looked up as "<X>".
                match = match.replace("Array:", "");
            }
            dataType = OlapBuilderInputType.findByFullName(match);
            if (dataType == null) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR, columnDefinition, "unknown input type : " + match);
            }
            columnName = columnDefinition.substring(0, matchStart);
        } else {
            // should not happen
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR, columnDefinition, "multiple input type definitions");
        }

        // The column name drops the suffix and the surrounding spaces; the second argument is
        // always "STRING", whatever type was parsed.
        OlapBuilderDataColumn column = new OlapBuilderDataColumn(dataType, "STRING", columnName.trim());
        if (isArray) {
            column.setIsArray();
        }
        return column;
    }
}
