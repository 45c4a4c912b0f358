/*
 * Implements VB-style value conversions as shared plugin function instances. Each one except the
 * date parser extends OneArg, which unwraps the single argument and dispatches on its runtime
 * type; null passes through as null except in Val, which yields 0, and unsupported types raise a
 * RuntimeException. Date parsing tries a fixed list of shared SimpleDateFormat patterns under a
 * lock, and Val hands strings to ValStringEvaluator, a one-shot scanner that extracts the leading
 * number.
 */
package rallemex.iccube.plugin.olapfunctions.excel;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.plugin.function.OlapPluginEvaluationException;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapVBExcelConversionFunctions {

  /**
   * Patterns are tried in this order and the first that parses wins, so forms with seconds or
   * AM/PM come before shorter ones that would match only a prefix. SimpleDateFormat instances hold
   * mutable parse state, which is why every use below locks this array.
   */
  private static final SimpleDateFormat[] DATE_FORMATS = {
      new SimpleDateFormat("yyyy-MM-dd", Locale.US),
      new SimpleDateFormat("M/d/y h:m:s a", Locale.US),
      new SimpleDateFormat("M/d/y H:m:s", Locale.US),
      new SimpleDateFormat("M/d/y H:m", Locale.US),
      new SimpleDateFormat("M/d/y", Locale.US),
      new SimpleDateFormat("M-d-y H:m:s", Locale.US),
      new SimpleDateFormat("M-d-y H:m", Locale.US),
      new SimpleDateFormat("M-d-y", Locale.US),
      new SimpleDateFormat("H:m:s", Locale.US),
      new SimpleDateFormat("H:m", Locale.US)
  };

  /**
   * Takes exactly one String. The parsed java.util.Date becomes a Joda LocalDateTime read in the
   * default time zone; text that no pattern accepts raises a RuntimeException rather than
   * returning null.
   */
  public static final OlapPluginUserJavaFunction CDate = new OlapPluginUserJavaFunction(1, 1, String.class) {
    protected Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException {
      final String dateAsString = (String) args[0];
      if (dateAsString == null) {
        return null;
      }
      // A dash at index 4 signals a leading four-digit year, the only case where the yyyy-MM-dd
      // pattern is tried; otherwise index 0 is skipped and the month-first patterns are used.
      final int pos = dateAsString.indexOf("-");
      final boolean useUniversal = pos == 4;

      synchronized (DATE_FORMATS) {
        for (int idx = 0; idx < DATE_FORMATS.length; idx++) {
          if (idx==0 && !useUniversal) {
            continue;
          }

          SimpleDateFormat format = DATE_FORMATS[idx];
          try {
            // parse(String) may stop before the end of the text, so anything after a matching
            // prefix, such as a time after a bare ISO date, is silently dropped.
            final Date date = format.parse(dateAsString);
            return new LocalDateTime(date);
          } catch (ParseException e) {
            // skip to the next format
          }
        }
      }
      throw new RuntimeException("CDate: unable to parse date [" + dateAsString + "]");
    }
  };

  /**
   * Widens any numeric box to Double. Strings go through Double.valueOf, so non-numeric text
   * throws NumberFormatException; Boolean is not accepted.
   */
  public static final OlapPluginUserJavaFunction CDbl = new OneArg() {
    protected Object evaluate(Object d) throws OlapPluginEvaluationException {
      if (d == null) {
        return null;
      } else if (d instanceof String) {
        return Double.valueOf((String) d);
      } else if (d instanceof Float) {
        return ((Float) d).doubleValue();
      } else if (d instanceof Double) {
        return d;
      } else if (d instanceof Long) {
        return ((Long) d).doubleValue();
      } else if (d instanceof Integer) {
        return ((Integer) d).doubleValue();
      } else if (d instanceof Short) {
        return ((Short) d).doubleValue();
      } else if (d instanceof Byte) {
        return ((Byte) d).doubleValue();
      } else {
        throw new RuntimeException("CDbl: invalid argument type [" + d + "]");
      }
    }
  };

  /**
   * The result is an Integer. Float and Double are rounded with Math.rint, which rounds halves to
   * even (2.5 gives 2, 3.5 gives 4), then intValue clamps to the int range; a Long is narrowed
   * with intValue, keeping only its low 32 bits. Strings must be plain integers, so "1.5" throws
   * NumberFormatException.
   */
  public static final OlapPluginUserJavaFunction CLng = new OneArg() {
    protected Object evaluate(Object d) throws OlapPluginEvaluationException {
      if (d == null) {
        return null;
      } else if (d instanceof String) {
        return Integer.valueOf((String) d);
      } else if (d instanceof Float) {
        return Double.valueOf(Math.rint((Float)d)).intValue();
      } else if (d instanceof Double) {
        return Double.valueOf(Math.rint((Double)d)).intValue();
      } else if (d instanceof Long) {
        return ((Long) d).intValue();
      } else if (d instanceof Integer) {
        return d;
      } else if (d instanceof Short) {
        return ((Short) d).intValue();
      } else if (d instanceof Byte) {
        return ((Byte) d).intValue();
      } else {
        throw new RuntimeException("CLng: invalid argument type [" + d + "]");
      }
    }
  };

  /**
   * Same rules as CLng but producing a Long: half-to-even rounding for Float and Double, longValue
   * clamping to the long range, and Long.valueOf for strings.
   */
  public static final OlapPluginUserJavaFunction CLngLng = new OneArg() {
    protected Object evaluate(Object d) throws OlapPluginEvaluationException {
      if (d == null) {
        return null;
      } else if (d instanceof String) {
        return Long.valueOf((String) d);
      } else if (d instanceof Float) {
        return Double.valueOf(Math.rint((Float)d)).longValue();
      } else if (d instanceof Double) {
        return Double.valueOf(Math.rint((Double)d)).longValue();
      } else if (d instanceof Long) {        
        return d;
      } else if (d instanceof Integer) {
        return ((Integer) d).longValue();
      } else if (d instanceof Short) {
        return ((Short) d).longValue();
      } else if (d instanceof Byte) {
        return ((Byte) d).longValue();
      } else {
        throw new RuntimeException("CLngLng: invalid argument type [" + d + "]");
      }
    }
  };

  /**
   * Converts to Float; a Double beyond float range becomes infinity and extra precision is lost.
   */
  public static final OlapPluginUserJavaFunction CSng = new OneArg() {
    protected Object evaluate(Object d) throws OlapPluginEvaluationException {
      if (d == null) {
        return null;
      } else if (d instanceof String) {
        return Float.valueOf((String) d);
      } else if (d instanceof Float) {
        return d;
      } else if (d instanceof Double) {
        return ((Double) d).floatValue();
      } else if (d instanceof Long) {
        return ((Long) d).floatValue();
      } else if (d instanceof Integer) {
        return ((Integer) d).floatValue();
      } else if (d instanceof Short) {
        return ((Short) d).floatValue();
      } else if (d instanceof Byte) {
        return ((Byte) d).floatValue();
      } else {
        throw new RuntimeException("CSng: invalid argument type [" + d + "]");
      }
    }
  };

  /**
   * Booleans become "True"/"False"; every other accepted type uses its toString, so dates appear
   * in the Java or Joda default format.
   */
  public static final OlapPluginUserJavaFunction CStr = new OneArg() {
    protected Object evaluate(Object d) throws OlapPluginEvaluationException {
      if (d == null) {
        return null;
      } else if (d instanceof String) {
        return d;
      } else if (d instanceof Boolean) {
        return ((Boolean) d).booleanValue() ? "True" : "False";
      } else if (d instanceof Float) {
        return d.toString();
      } else if (d instanceof Double) {
        return d.toString();
      } else if (d instanceof Long) {
        return d.toString();
      } else if (d instanceof Integer) {
        return d.toString();
      } else if (d instanceof Short) {
        return d.toString();
      } else if (d instanceof Byte) {
        return d.toString();
      } else if (d instanceof Date) {
        return d.toString();
      } else if (d instanceof LocalDateTime) {
        return d.toString();
      } else if (d instanceof LocalDate) {
        return d.toString();
      }
      else {
        throw new RuntimeException("CStr: invalid argument type [" + d + "]");
      }
    }
  };

  /**
   * Null yields Integer 0 and true yields -1. Numbers pass through unchanged, Date becomes epoch
   * milliseconds and Joda values become numbers through CdJodaTimeUtil; strings are scanned for a
   * leading number.
   */
  public static final OlapPluginUserJavaFunction Val = new OneArg() {
    protected Object evaluate(Object d) throws OlapPluginEvaluationException {
      if (d == null) {
        return 0;
      } else if (d instanceof String) {
        return evaluateForString((String)d);
      } else if (d instanceof Boolean) {
        return ((Boolean) d).booleanValue() ? -1 : 0;
      } else if (d instanceof Float) {
        return d;
      } else if (d instanceof Double) {
        return d;
      } else if (d instanceof Long) {
        return d;
      } else if (d instanceof Integer) {
        return d;
      } else if (d instanceof Short) {
        return d;
      } else if (d instanceof Byte) {
        return d;
      } else if (d instanceof Date) {
        return ((Date)d).getTime();
      } else if (d instanceof LocalDateTime) {
        return CdJodaTimeUtil.toDefaultChronologyMillis((LocalDateTime)d);
      } else if (d instanceof LocalDate) {
        return CdJodaTimeUtil.toDefaultChronologyDays((LocalDate)d);
      }
      else {
        throw new RuntimeException("Val: invalid argument type [" + d + "]");
      }
    }

    private Object evaluateForString(String text) {
      // A fresh evaluator per call is needed because it keeps a cursor and buffer that are never
      // reset.
      final ValStringEvaluator evaluator = new ValStringEvaluator(text);
      return evaluator.evaluate();
    }
  };

  /**
   * doEval is final so subclasses only implement evaluate; the parameter is typed Object so the
   * type switch in each evaluate decides what is accepted.
   */
  public static abstract class OneArg extends OlapPluginUserJavaFunction {
    protected OneArg() {
      super(1, Object.class);
    }

    public final Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException {
      return evaluate(args[0]);
    }

    protected abstract Object evaluate(Object d) throws OlapPluginEvaluationException;
  }

  /**
   * Scans a string left to right with pos as cursor, copying only the characters that form the
   * leading number into sb; whatever follows the number is ignored. Instances are single-use since
   * evaluate does not rewind pos or clear sb.
   */
  public static final class ValStringEvaluator {
    private final String text;
    private final StringBuilder sb = new StringBuilder();
    private int pos = 0;

    public ValStringEvaluator(String text) {
      this.text = text;
    }

    /**
     * Example " -1 2.5e3abc": leading spaces skipped, sign "-", digit "1", inner space skipped,
     * "2", dot, "5", marker "e", exponent "3"; sb holds "-12.5e3", parsed as -12500.0 and returned
     * as Long -12500.
     */
    public Object evaluate() {
      if (text.isEmpty()) {
        // fast exit
        return 0;
      }
      eatWhiteSpaces();
      scanOptionalSign();
      final boolean hasDigit = scanDigits();
      final boolean hasDot = scanOptionalDot();
      // Text such as "abc" or a lone sign, with neither digit nor dot, yields Integer 0.
      if (!hasDigit && !hasDot) {
        // fast exit
        return 0;
      }
      if (hasDot) {
        scanDigits();
      }
      final boolean hasExponentMarker = scanOptionalExponentMarker();
      if (hasExponentMarker) {
        // position of the marker within the collected characters, not within the input
        final int exponentMarkerPos = sb.length() - 1;
        eatWhiteSpaces();
        scanOptionalSign();
        final boolean hasExponent = scanDigits();
        // A marker with no exponent digits is cut off together with any sign collected after it,
        // so "3e" and "3e+" both parse as 3.
        if (!hasExponent) {
          final String val = sb.toString();
          sb.delete(0, val.length());
          sb.append(val.substring(0, exponentMarkerPos));
        }
      }

      final String valueAsString = sb.toString();
      if (valueAsString.length() == 0) {
        // this should never happen as a digit or a dot has been scanned before
        return 0;
      }
      final double value = Double.parseDouble(valueAsString);
      // Values outside the long range stay Double, since the cast below would clamp them.
      if (value > Long.MAX_VALUE || value < Long.MIN_VALUE) {
        // out of the long range: keep the double
        return value;
      }
      final long valueAsLong = (long) value;
      // Whole values come back as Long, fractional ones as Double: "2.0" gives 2 while "2.5" gives
      // 2.5.
      if (valueAsLong == value) {
        return valueAsLong;
      }
      return value;
    }

    /**
     * Character.isSpaceChar covers Unicode space separators but not tabs or line breaks, so those
     * end the skip.
     */
    private void eatWhiteSpaces() {
      while (pos < text.length() && Character.isSpaceChar(text.charAt(pos))) {
        ++pos;
      }
    }

    private void scanOptionalSign() {
      if (pos < text.length()) {
        final char cc = text.charAt(pos);
        if ('+' == cc || '-' == cc) {
          sb.append(cc);
          ++pos;
        }
      }
    }

    /**
     * Spaces between digits are consumed without ending the run, so "1 000" collects "1000".
     * Returns whether at least one digit was seen.
     */
    private boolean scanDigits() {
      boolean hasDigit = false;
      while (pos < text.length()) {
        final char cc = text.charAt(pos);
        if (cc>='0' && cc <= '9') {
          hasDigit = true;
          sb.append(cc);
          ++pos;
        } else if (Character.isSpaceChar(cc)) {
          ++pos;
        } else {
          break;
        }
      }
      return hasDigit;
    }

    private boolean scanOptionalDot() {
      if (pos < text.length()) {
        final char cc = text.charAt(pos);
        if ('.' == cc) {
          sb.append(cc);
          ++pos;
          return true;
        }
      }
      return false;
    }

    private boolean scanOptionalExponentMarker() {
      if (pos < text.length()) {
        final char cc = text.charAt(pos);
        if ('e' == cc || 'E' == cc) {
          sb.append(cc);
          ++pos;
          return true;
        }
      }
      return false;
    }
  }
}
