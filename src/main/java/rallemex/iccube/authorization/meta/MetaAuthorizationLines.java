/*
 * Wraps a description and derives the schema part of an on-the-fly role name. The constructor
 * splits the lines, sorts them and joins them, so the same lines in any order give the same key.
 * The description's own data wins when it is non-null.
 */
package rallemex.iccube.authorization.meta;

import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class MetaAuthorizationLines {
    private final MetaAuthorizationDescription description;
    private final String rawLines;
    private final String sortedRawLines;

    public MetaAuthorizationLines(MetaAuthorizationDescription description) {
        this.description = description;
        this.rawLines = description.getLines();
        try {
            // An empty string gives an empty list, so the sorted key is empty too.
            List<String> sortedLines = IOUtils.readLines(new StringReader(rawLines));
            Collections.sort(sortedLines);
            StringBuilder sb = new StringBuilder();
            for (String sortedLine : sortedLines) {
                // No separator is added, so sorted lines "ab","c" and "a","bc" both give "abc".
                sb.append(sortedLine);
            }
            sortedRawLines = sb.toString();
        } catch (UncheckedIOException unlikely) {
            throw new RuntimeException("internal error: could not read role definition");
        }
    }

    public String getLines() {
        return rawLines;
    }

    public String getDataForFullRoleName() {
        String data = description.getDataForFullRoleName();
        if (data != null) {
            return data;
        }
        return sortedRawLines;
    }
}
