/*
 * Static helpers that escape and unescape bracketed MDX names and flatten statements for a log
 * line or a CSV cell.
 */
package rallemex.common.mdx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public abstract class CdMdxUtils {

  private static final Pattern ESCAPE_PATTERN = Pattern.compile("\\]");

  /**
   * Escape name for MDX.
   *
   * @param name name
   * @return escaped name.
   */
  public static String escape(String name) {
    // Doubles every ']', so "a]b" becomes "a]]b".
    return ESCAPE_PATTERN.matcher(name).replaceAll("\\]\\]");
  }

  // "&[" is an alternate way of writing "[" but only if it is leading the name
  public static String unescapeD(String name) {
    // An empty name throws at charAt(0). Bracketed input loses its opening "[" or "&[" and its
    // final character, and each "]]" collapses to "]": "[a]]b]" gives "a]b".
    StringBuilder sb = new StringBuilder();
    char prev = 0;
    int start, end;
    char c0 = name.charAt(0);
    if (c0 == '&' && name.length() > 2 && name.charAt(1) == '[') {
      start = 2;
      end = name.length() - 1;
    } else if (c0 == '[') {
      start = 1;
      end = name.length() - 1;
    } else {
      start = 0;
      end = name.length();
    }
    for (int idx = start; idx < end; idx++) {
      char cc = name.charAt(idx);
      if (cc == ']' && prev == ']') {
        //don't repeat
        prev = 0;
      } else {
        sb.append(cc);
        prev = cc;
      }
    }
    return sb.toString();
  }

  /**
   * Joins all lines with a leading space each, so "a\nb" gives " a b"; on failure the input is
   * returned unchanged.
   */
  public static String escapeForLOG(String statement) {
    try {
      StringBuilder sb = new StringBuilder();
      String line;
      BufferedReader reader = new BufferedReader(new StringReader(statement));
      while ((line = reader.readLine()) != null) {
        sb.append(" ").append(line);
      }
      return sb.toString();
    } catch (RuntimeException | IOException ex) {
      return statement;
    }
  }

  /**
   * escapeCsv quotes only when needed, so "abc" gets wrapped here to "\"abc\"", which keeps every
   * result quoted.
   */
  public static String escapeForCSV(String statement) {
    statement = StringEscapeUtils.escapeCsv(statement);
    if (statement.startsWith("\"")) {
      return statement;
    } else {
      return '\"' + statement + '\"';
    }
  }
}
