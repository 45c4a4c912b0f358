/*
 * Splits MDX text into a flat list of tokens in one left-to-right pass, keeping whitespace, line
 * ends and comments as tokens of their own. doScan reads one character at a time through read and
 * unread, which keep offset on the last consumed character, and picks a scan method from that
 * first character. Each scan method captures its start location with where() before reading
 * further, consumes the rest of its lexeme, and pushes back the first character that does not
 * belong to it. The reader, offset, line number and scanned text are instance fields that doScan
 * resets, so scans on one instance cannot overlap. Every error goes through onScannerError, which
 * throws; doScan attaches the tokens gathered so far before rethrowing.
 */
package rallemex.common.mdx.scanner;

import rallemex.common.mdx.error.CdMdxError;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxAmpDelimitedCompositeIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxAmpDelimitedSingleIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxAnnotationToken;
import rallemex.common.mdx.scanner.token.CdMdxDelimitedIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxDoubleToken;
import rallemex.common.mdx.scanner.token.CdMdxKeywordToken;
import rallemex.common.mdx.scanner.token.CdMdxLongToken;
import rallemex.common.mdx.scanner.token.CdMdxParameterToken;
import rallemex.common.mdx.scanner.token.CdMdxPreProcessorToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.common.utils.CdStringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An instance can be reused: doScan resets the reader, offset and line number on each call, while
 * the constructor settings stay fixed across scans.
 */
public class CdMdxScanner {

  public static final int CR = '\r';
  public static final int LF = '\n';
  public static final int NBSP = 160;
  public static final int ZWS = 8203;
  /**
   * Code point accepted both as the first character and as a later character of a regular
   * identifier, in addition to Java identifier characters.
   */
  private static final int NEUTRAL = 8709;
  /**
   * Static and mutable, so it switches the location check in doScan on or off for every instance
   * at once.
   */
  public static boolean isMdxScannerAssertTokenLocation = false;
  private final boolean acceptSCAN_EMPTY_DELIMITED_ID;
  /**
   * When non-null, where() and range() build locations from this text and hash instead of the text
   * passed to each scan.
   */
  @Nullable
  private final String mdx;
  private final String mdxHash;
  /**
   * Added to every reported offset, so tokens carry positions within a larger document rather than
   * within the scanned text.
   */
  private final int offsetOffset;
  /**
   * Line number given to the first line of each scanned text; scanEndOfLine adds one per line end.
   */
  private final int offsetLineNumber;
  private CdMdxReader in;
  /**
   * Offset of the last consumed character, including offsetOffset; it sits one below offsetOffset
   * before the first read.
   */
  private int offset;
  private int lineNumber;
  /**
   * Text of the current scan after the NBSP and ZWS replacement, used for locations only when no
   * fixed mdx was given.
   */
  private String scannedMdx;
  private String scannedMdxHash;

  /**
   * Creates a {@link CdMdxScanner}.
   */
  public CdMdxScanner() {
    // No fixed text, so locations use each scanned text; offsets start at 0 and lines at 1.
    this(null, null, 0, 1);
  }

  /**
   * Creates a {@link CdMdxScanner}.
   *
   * @param acceptSCAN_EMPTY_DELIMITED_ID If <code>false</code>, throws a {@link CdMdxScannerException} error with an error code
   *                                      equal to {@link CdMdxErrorCode#SCAN_EMPTY_DELIMITED_ID} for an empty delimited identifier.
   */
  public CdMdxScanner(boolean acceptSCAN_EMPTY_DELIMITED_ID) {
    this(acceptSCAN_EMPTY_DELIMITED_ID, null, null, 0, 1);
  }

  /**
   * Creates a {@link CdMdxScanner}.
   *
   * @param mdx           the mdx to scan
   * @param mdxHash       the hash of the mdx to scan
   * @param offsetOffset  the offset offset
   * @param offsetLineNum the line number offset
   */
  public CdMdxScanner(String mdx, String mdxHash, int offsetOffset, int offsetLineNum) {
    this(false, mdx, mdxHash, offsetOffset, offsetLineNum);
  }

  /**
   * Creates a {@link CdMdxScanner}.
   *
   * @param acceptSCAN_EMPTY_DELIMITED_ID If <code>false</code>, throws a {@link CdMdxScannerException} error with an error code
   *                                      equal to {@link CdMdxErrorCode#SCAN_EMPTY_DELIMITED_ID} for an empty delimited identifier.
   * @param mdx                           the mdx to scan
   * @param mdxHash                       the hash of the mdx to scan
   * @param offsetOffset                  the offset offset
   * @param offsetLineNum                 the line number offset
   */
  public CdMdxScanner(boolean acceptSCAN_EMPTY_DELIMITED_ID, String mdx, String mdxHash, int offsetOffset, int offsetLineNum) {
    this.acceptSCAN_EMPTY_DELIMITED_ID = acceptSCAN_EMPTY_DELIMITED_ID;
    this.mdx = mdx;
    this.mdxHash = mdxHash;
    this.offsetOffset = offsetOffset;
    this.offsetLineNumber = offsetLineNum;
    // doScan overwrites this with offsetLineNumber before scanning.
    this.lineNumber = 1;
  }

  /**
   * Scan mdx.
   */
  public List<CdMdxToken> scan(String mdx, String mdxHash) throws CdMdxScannerException {
    try {
      // Checked IOExceptions from the reader are wrapped in a RuntimeException;
      // CdMdxScannerException passes through unchanged.
      return doScan(false, mdx, mdxHash);
    } catch (IOException ex) {
      throw new RuntimeException("MDX scanner unexpected IO error", ex);
    }
  }

  /**
   * Scan mdx.
   */
  public List<CdMdxToken> scan(boolean acceptDashboardEvents, String mdx, String mdxHash) throws CdMdxScannerException {
    try {
      return doScan(acceptDashboardEvents, mdx, mdxHash);
    } catch (IOException ex) {
      throw new RuntimeException("MDX scanner unexpected IO error", ex);
    }
  }

  private List<CdMdxToken> doScan(boolean acceptDashboardEvents, String mdx, String mdxHash) throws IOException, CdMdxScannerException {
    List<CdMdxToken> tokens = new ArrayList<>();
    try {
      // Each NBSP or ZWS becomes one space, one character for one, so every offset still matches
      // the caller's text; null or blank input is left as it is.
      mdx = CdStringUtils.isNotNullAndNotBlank(mdx) ? mdx.replace("\u00a0", " ") : mdx; // NBSP
      mdx = CdStringUtils.isNotNullAndNotBlank(mdx) ? mdx.replace("\u200b", " ") : mdx; // ZWS
      this.scannedMdx = mdx;
      this.scannedMdxHash = mdxHash;
      this.in = new CdMdxReader(mdx);
      // Starts one below offsetOffset because read() increments before a token sees it, so with
      // offsetOffset 0 the first character gets offset 0.
      this.offset = offsetOffset - 1;
      this.lineNumber = offsetLineNumber;
      CdMdxToken token;
      int cc;
      while ((cc = read()) != -1) {
        if (cc == '@') {
        	// With dashboard events accepted, '@' may also open a braced name such as "@{ab}";
        	// otherwise only a plain parameter name is read.
        	token = acceptDashboardEvents
        			? scanEvent(cc)
        			: scanParameter(cc);
        	
          addToken(tokens, token);
          continue;
        }
        if (isNumberStart(cc)) {
          token = scanNumber(cc);
          addToken(tokens, token);
          continue;
        }
        if (isSingleQuoteStringStart(cc)) {
          token = scanSingleQuotedString(cc);
          addToken(tokens, token);
          continue;
        }
        if (isDoubleQuoteStringStart(cc)) {
          token = scanDoubleQuotedString(cc);
          addToken(tokens, token);
          continue;
        }
        if (cc == '&') {
          token = scanAmpDelimitedIdentifier(cc);
          addToken(tokens, token);
          continue;
        }
        if (cc == '[') {
          token = scanDelimitedIdentifier(cc);
          addToken(tokens, token);
          continue;
        }
        if (isRegularIdentifierOrKeywordStart(cc)) {
          token = scanRegularIdentifierOrKeyword(cc);
          // An IIF hint ends the whole scan: the hint token is not added and nothing after it is
          // tokenized.
          if (CdMdxTokenKind.isIIfHint(token.getKind())) {
            break;
          }
          addToken(tokens, token);
          continue;
        }
        // Returns null for characters it does not handle, including a '!' not followed by '=';
        // such a '!' matches none of the later tests and is reported as an unsupported character.
        if ((token = scanOperatorOrSeparator(cc)) != null) {
          addToken(tokens, token);
          continue;
        }
        if (cc == '-' || cc == '/') {
          token = scanComments(cc);
          addToken(tokens, token);
          continue;
        }
        // Tested before whitespace because Character.isWhitespace also accepts CR and LF, and only
        // scanEndOfLine advances lineNumber.
        if (isEndOfLineStart(cc)) {
          token = scanEndOfLine(cc);
          addToken(tokens, token);
          continue;
        }
        if (isWhiteSpace(cc)) {
          token = scanWhiteSpace(cc);
          addToken(tokens, token);
          continue;
        }
        if (cc == '#') {
          token = scanPreProcessorDirective(cc);
          addToken(tokens, token);
          continue;
        }
        // onScannerError throws, so the loop ends here; the error carries the character, its
        // numeric code and its offset.
        onScannerError(range(where()), null, CdMdxErrorCode.SCAN_UNSUPPORTED_CHAR, (char) cc, cc, offset);
      }

      // Runs only when the whole text scanned without error, and checks against the text after the
      // NBSP and ZWS replacement.
      if (isMdxScannerAssertTokenLocation) {
        assertLocationConsistency(mdx, mdxHash, tokens);
      }

      return tokens;
    } catch (CdMdxScannerException ex) {
      // Callers get the tokens scanned before the failure along with the error.
      ex.attachTokens(tokens);
      throw ex;
    } finally {
      // The reader is closed on success and on every exception path.
      if (in != null) {
        in.close();
      }
    }
  }

  private static CdMdxToken addToken(List<CdMdxToken> tokens, CdMdxToken token) {
    tokens.add(token);
    return token;
  }

  /**
   * Snapshot of the current position; scan methods call it right after consuming their first
   * character, so a token's location points at that character.
   */
  private CdMdxTokenLocation where() {
    if (mdx == null) {
      return new CdMdxTokenLocation(scannedMdx, scannedMdxHash, offset, lineNumber);
    }
    return new CdMdxTokenLocation(mdx, mdxHash, offset, lineNumber);
  }

  /**
   * Spans from the start location to the last consumed character, reported on the start line even
   * if the lexeme crossed line ends.
   */
  private CdMdxTokenLocationRange range(CdMdxTokenLocation from) {
    if (mdx == null) {
      return new CdMdxTokenLocationRange(scannedMdx, scannedMdxHash, from.offset(), offset, from.lineNumber());
    }
    return new CdMdxTokenLocationRange(mdx, mdxHash, from.offset(), offset, from.lineNumber());
  }

  /**
   * End of input leaves offset unchanged, so offset never moves past the last real character.
   */
  private int read() throws IOException {
    int cc = in.read();
    if (cc != -1) {
      this.offset += 1;
    }
    return cc;
  }

  /**
   * Pushing back -1 does nothing, so callers may unread a lookahead that hit end of input without
   * shifting offset.
   */
  private void unread(int cc) throws IOException {
    if (cc != -1) {
      in.unread(cc);
      offset -= 1;
    }
  }

  private CdMdxToken scanParameter(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();
    StringBuilder sb = new StringBuilder();
    sb.append((char) cc);
    if ((cc = read()) != -1) {
      if (Character.isJavaIdentifierStart(cc)) {
        sb.append((char) cc);
        while ((cc = read()) != -1) {
          if (Character.isJavaIdentifierStart(cc)) {
            sb.append((char) cc);
          } else {
            unread(cc);
            break;
          }
        }
      } else {
        unread(cc);
      }
    }

    if (sb.length() <= 1) {
      onScannerError(range(begin), CdMdxTokenKind.PARAMETER, CdMdxErrorCode.SCAN_INVALID_PARAM, sb.toString());
    }

    return new CdMdxParameterToken(begin, sb.toString());
  }

  /**
   * Like scanParameter, but a '{' may follow '@', and a '}' is kept and ends the name, so "@{ab}"
   * becomes one token. Any other character ends the name and is pushed back.
   */
  private CdMdxToken scanEvent(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();
    StringBuilder sb = new StringBuilder();
    sb.append((char) cc);
    if ((cc = read()) != -1) {
		if (cc == '{' || Character.isJavaIdentifierStart(cc)) {
			// appending '{' character and identifier up until '}' character
	        sb.append((char) cc);			
	        while ((cc = read()) != -1) {
					if (cc == '}') {
						// append '}' character to the identifier and stop
						// processing remaining characters
			        	sb.append((char) cc);
						break;
					} else if (Character.isJavaIdentifierStart(cc)) {
						// continue to append identifier until '}' character is found
						sb.append((char) cc);
					} else {
						//break processing since character is neither '}' nor a java identifier start
						//defaulted to parameter behavior. Please refer to method scanParameter above
						unread(cc);
						break;						
					}
	        }
     }
		else {
			unread(cc);
		}
    }

    // onScannerError throws, so the token below is built only when at least one character followed
    // '@'.
    if (sb.length() <= 1) {
      onScannerError(range(begin), CdMdxTokenKind.PARAMETER, CdMdxErrorCode.SCAN_INVALID_PARAM, sb.toString());
    }

    return new CdMdxParameterToken(begin, sb.toString());
  }  
  /**
   * Called by scanComments after "//#", with the location of the first '/'; the lexeme starts with
   * "//" and the '#' and continues with identifier start characters, so "//#tag" becomes "//#tag".
   */
  private CdMdxToken scanAnnotation(CdMdxTokenLocation begin, int cc) throws IOException, CdMdxScannerException {
    StringBuilder sb = new StringBuilder();
    sb.append("//");
    sb.append((char) cc);
    if ((cc = read()) != -1) {
      if (Character.isJavaIdentifierStart(cc)) {
        sb.append((char) cc);
        while ((cc = read()) != -1) {
          if (Character.isJavaIdentifierStart(cc)) {
            sb.append((char) cc);
          } else {
            unread(cc);
            break;
          }
        }
      } else {
        unread(cc);
      }
    }

    if (sb.length() <= 1) {
      onScannerError(range(begin), CdMdxTokenKind.ANNOTATION, CdMdxErrorCode.SCAN_INVALID_ANNOTATION, sb.toString());
    }

    return new CdMdxAnnotationToken(begin, sb.toString());
  }

  /**
   * Reads '#' followed by identifier start characters, such as "#if"; a '#' with no name after it
   * is an error.
   */
  private CdMdxToken scanPreProcessorDirective(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();
    StringBuilder sb = new StringBuilder();
    sb.append((char) cc);
    if ((cc = read()) != -1) {
      if (Character.isJavaIdentifierStart(cc)) {
        sb.append((char) cc);
        while ((cc = read()) != -1) {
          if (Character.isJavaIdentifierStart(cc)) {
            sb.append((char) cc);
          } else {
            unread(cc);
            break;
          }
        }
      } else {
        unread(cc);
      }
    }

    if (sb.length() <= 1) {
      onScannerError(range(begin), CdMdxTokenKind.PREPROCESSOR, CdMdxErrorCode.SCAN_INVALID_PREPROCESSOR, sb.toString());
    }

    return new CdMdxPreProcessorToken(begin, sb.toString());
  }

  /**
   * Also counts NBSP and ZWS, which Character.isWhitespace does not; CR and LF also return true,
   * so scanWhiteSpace stops on them itself.
   */
  private static boolean isWhiteSpace(int cc) {
    if (cc == NBSP) {
      return true;
    }
    return Character.isWhitespace(cc) || NBSP == cc || ZWS == cc;
  }

  public static  boolean isEndOfLineStart(int cc) {
    return cc == CdMdxScanner.CR || cc == CdMdxScanner.LF;
  }

  /**
   * True for whitespace, line ends and the listed punctuation and operator characters; ':', '!',
   * '[' and ']' are not in the set.
   */
  public static boolean isSeparator(int cc) {
    return isWhiteSpace(cc)
      || isEndOfLineStart(cc)
      || '.' == cc
      || ',' == cc
      || ';' == cc
      || '+' == cc
      || '-' == cc
      || '/' == cc
      || '*' == cc
      || '^' == cc
      || '{' == cc
      || '}' == cc
      || '(' == cc
      || ')' == cc
      || '=' == cc
      || '>' == cc
      || '<' == cc;
  }

  private static boolean isNumberStart(int cc) {
    return cc >= '0' && cc <= '9';
  }

  private static boolean isDigit(int cc) {
    return cc >= '0' && cc <= '9';
  }

  /**
   * Reads digits, then an optional '.' fraction, then an optional exponent; either of these makes
   * the token a double. "12.5e-3" gives a double 0.0125, "3E2" gives 300.0, "1." gives 1.0 and
   * "42" gives a long 42.
   */
  private CdMdxToken scanNumber(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();
    StringBuilder sb = new StringBuilder();
    boolean isFloat = false;

    scanInt(sb, cc);
    cc = read();
    if (cc == '.') {
      scanFrac(sb, cc);
      isFloat = true;
    } else {
      unread(cc);
    }
    cc = read();
    if (isExpStart(cc)) {
      scanExp(sb, cc);
      isFloat = true;
    } else {
      unread(cc);
    }

    String lexeme = sb.toString();
    // Catches only a failed double parse, such as "1e" with no exponent digits; integer lexemes
    // fall through to the long parse below.
    try {
      if (isFloat) {
        double number = Double.parseDouble(lexeme);
        return new CdMdxDoubleToken(begin, lexeme, number);
      }
    } catch (NumberFormatException ex) {
      return onScannerError(range(begin), CdMdxTokenKind.DOUBLE, CdMdxErrorCode.SCAN_INVALID_NUMBER, lexeme);
    }

    // Digits beyond the long range, such as "99999999999999999999", fail here and are reported as
    // SCAN_INVALID_NUMBER.
    try {
      long number = Long.parseLong(lexeme);
      return new CdMdxLongToken(begin, lexeme, number);
    } catch (NumberFormatException ex) {
      return onScannerError(range(begin), CdMdxTokenKind.LONG, CdMdxErrorCode.SCAN_INVALID_NUMBER, lexeme);
    }
  }

  private void scanInt(StringBuilder sb, int cc) throws IOException {
    sb.append((char) cc);
    while ((cc = read()) != -1) {
      if (isDigit(cc)) {
        sb.append((char) cc);
      } else {
        unread(cc);
        break;
      }
    }
  }

  private void scanFrac(StringBuilder sb, int cc) throws IOException {
    sb.append((char) cc);
    while ((cc = read()) != -1) {
      if (isDigit(cc)) {
        sb.append((char) cc);
      } else {
        unread(cc);
        break;
      }
    }
  }

  private static boolean isExpStart(int cc) {
    return cc == 'e' || cc == 'E';
  }

  /**
   * A sign counts only right after the 'e': hasAppended turns true after any sign or digit, so in
   * "1e5-2" the exponent is "e5" and the '-' is pushed back.
   */
  private void scanExp(StringBuilder sb, int cc) throws IOException {
    sb.append((char) cc);
    boolean hasAppended = false;
    while ((cc = read()) != -1) {
      if (cc == '-' || cc == '+') {
        if (!hasAppended) {
          sb.append((char) cc);
          hasAppended = true;
        } else {
          unread(cc);
          break;
        }
      } else if (isDigit(cc)) {
        sb.append((char) cc);
        hasAppended = true;
      } else {
        unread(cc);
        break;
      }
    }
  }

  private static boolean isSingleQuoteStringStart(int cc) {
    return cc == '\'';
  }

  private static boolean isDoubleQuoteStringStart(int cc) {
    return cc == '"';
  }

  /**
   * A doubled quote inside the string stands for one quote: the lexeme keeps both, the value keeps
   * one, so "'it''s'" has the value it's. Reaching end of input before a closing quote is an
   * error.
   */
  private CdMdxToken scanSingleQuotedString(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();
    StringBuilder lexemeSB = new StringBuilder();
    StringBuilder valueSB = new StringBuilder();

    lexemeSB.append((char) cc);
    while ((cc = read()) != -1) {
      lexemeSB.append((char) cc);
      if (cc == '\'') {
        // Read ahead one character to tell an escaped quote from the closing quote; at end of
        // input the unread below does nothing.
        int lookahead = read();
        if (lookahead == '\'') {
          lexemeSB.append((char) lookahead);
          valueSB.append((char) cc);
          continue;
        }
        unread(lookahead);
        break;
      }
      valueSB.append((char) cc);
    }

    String lexeme = lexemeSB.toString();
    if (lexeme.length() < 2 || lexeme.charAt(lexeme.length() - 1) != '\'') {
      onScannerError(range(begin), CdMdxTokenKind.STRING, CdMdxErrorCode.SCAN_INVALID_SINGLE_STRING_END, lexeme);
    }
    String value = valueSB.toString();

    return new CdMdxStringToken(begin, lexeme, value);
  }

  /**
   * Same rules as scanSingleQuotedString with '"' as the quote character, so "a""b" has the value
   * a"b.
   */
  private CdMdxToken scanDoubleQuotedString(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();
    StringBuilder lexemeSB = new StringBuilder();
    StringBuilder valueSB = new StringBuilder();

    lexemeSB.append((char) cc);
    while ((cc = read()) != -1) {
      lexemeSB.append((char) cc);
      if (cc == '"') {
        int lookahead = read();
        if (lookahead == '"') {
          lexemeSB.append((char) lookahead);
          valueSB.append((char) cc);
          continue;
        }
        unread(lookahead);
        break;
      }
      valueSB.append((char) cc);
    }

    String lexeme = lexemeSB.toString();
    if (lexeme.length() < 2 || lexeme.charAt(lexeme.length() - 1) != '"') {
      onScannerError(range(begin), CdMdxTokenKind.STRING, CdMdxErrorCode.SCAN_INVALID_DOUBLE_STRING_END, lexeme);
    }
    String value = valueSB.toString();

    return new CdMdxStringToken(begin, lexeme, value);
  }

  /**
   * Reads one or more "&[...]" parts joined by '&'; "&[A]" gives a single identifier token,
   * "&[A]&[B]" a composite with the parts "&[A]" and "&[B]". Inside the brackets "]]" is kept as
   * is and does not close the part.
   */
  private CdMdxToken scanAmpDelimitedIdentifier(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();

    List<String> identifiers = new ArrayList<String>();
    do {
      StringBuilder sb = new StringBuilder();
      sb.append((char) cc);
      // The '&' must be followed directly by '['; anything else is an invalid start.
      if ((cc = read()) != '[') {
        onScannerError(range(begin), CdMdxTokenKind.AMP_DELIMITED_IDENTIFIER, CdMdxErrorCode.SCAN_INVALID_AMP_DELIMITED_ID_START);
      }
      if (isEndOfLineStart(cc)) {
        onScannerError(
          range(begin), CdMdxTokenKind.AMP_DELIMITED_IDENTIFIER, CdMdxErrorCode.SCAN_INVALID_AMP_DELIMITED_ID_END, sb.toString());
      }
      sb.append((char) cc);
      while ((cc = read()) != -1) {
        if (cc != ']') {
          sb.append((char) cc);
        } else {
          sb.append((char) cc);
          // A ']' followed by a second ']' is an escaped bracket and scanning goes on; any other
          // character closes the part and is pushed back.
          if ((cc = read()) != ']') {
            unread(cc);
            break;
          }
          sb.append((char) cc);
        }
      }
      String identifier = sb.toString();
      // The part must end with ']'; text that runs to end of input without a closing bracket is an
      // error.
      if (identifier.charAt(identifier.length() - 1) != ']') {
        onScannerError(
          range(begin), CdMdxTokenKind.AMP_DELIMITED_IDENTIFIER, CdMdxErrorCode.SCAN_INVALID_AMP_DELIMITED_ID_END, identifier);
      }
      identifiers.add(identifier);
      // One more character decides whether another part follows; if it is not '&' it is pushed
      // back after the loop.
      cc = read();
    } while (cc == '&');
    unread(cc);

    if (identifiers.size() == 1) {
      return new CdMdxAmpDelimitedSingleIdentifierToken(begin, identifiers.get(0));
    }
    return new CdMdxAmpDelimitedCompositeIdentifierToken(begin, identifiers);
  }

  /**
   * Reads a bracketed name such as "[Measures]"; "]]" inside stays in the lexeme as an escaped
   * bracket, so "[a]]b]" is one token. A line end before the closing bracket is an error.
   */
  private CdMdxToken scanDelimitedIdentifier(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();
    StringBuilder sb = new StringBuilder();

    sb.append((char) cc);
    while ((cc = read()) != -1) {
      if (isEndOfLineStart(cc)) {
        onScannerError(range(begin), CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxErrorCode.SCAN_INVALID_DELIMITED_ID_END, sb.toString());
      }
      if (cc != ']') {
        sb.append((char) cc);
      } else {
        sb.append((char) cc);
        if ((cc = read()) != ']') {
          unread(cc);
          break;
        }
        sb.append((char) cc);
      }
    }

    String identifier = sb.toString();
    if (identifier.charAt(identifier.length() - 1) != ']') {
        onScannerError(range(begin), CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxErrorCode.SCAN_INVALID_DELIMITED_ID_END, identifier);
    }
    // A length of 2 means "[]" with nothing inside; it is rejected unless the constructor allowed
    // empty delimited identifiers.
    if (identifier.length() == 2 && !acceptSCAN_EMPTY_DELIMITED_ID) {
      onScannerError(range(begin), CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxErrorCode.SCAN_EMPTY_DELIMITED_ID, identifier);
    }

    return new CdMdxDelimitedIdentifierToken(begin, identifier);
  }

  private static boolean isRegularIdentifierOrKeywordStart(int cc) {
    return Character.isJavaIdentifierStart(cc) || CdMdxScanner.NEUTRAL == cc;
  }

  private static boolean isRegularIdentifierOrKeywordPart(int cc) {
    // '!' counts as part of a regular identifier, so "a!b" is read as a single identifier.
    return Character.isJavaIdentifierPart(cc) || cc == '!' || CdMdxScanner.NEUTRAL == cc;
  }

  /**
   * Reads a maximal run of identifier characters and then classifies it: a keyword recognized by
   * CdMdxKeywordToken wins first, then null, true, false, DIMENSION and PROPERTIES compared
   * case-insensitively, and anything else is a regular identifier.
   */
  private CdMdxToken scanRegularIdentifierOrKeyword(int cc) throws IOException {
    CdMdxTokenLocation begin = where();
    StringBuilder sb = new StringBuilder();

    sb.append((char) cc);
    while ((cc = read()) != -1) {
      if (isRegularIdentifierOrKeywordPart(cc)) {
        sb.append((char) cc);
      } else {
        unread(cc);
        break;
      }
    }

    String identifier = sb.toString();
    // createKeyword returns null for words it does not recognize; a word it does recognize never
    // reaches the checks below.
    CdMdxToken keyword = CdMdxKeywordToken.createKeyword(begin, identifier);
    if (keyword != null) {
      return keyword;
    }
    if ("null".equalsIgnoreCase(identifier)) {
      return new CdMdxToken(begin, CdMdxTokenKind.NULL, identifier);
    }
    if ("true".equalsIgnoreCase(identifier)) {
      return new CdMdxToken(begin, CdMdxTokenKind.TRUE, identifier);
    }
    if ("false".equalsIgnoreCase(identifier)) {
      return new CdMdxToken(begin, CdMdxTokenKind.FALSE, identifier);
    }
    if (CdMdxTokenKind.DIMENSION.name().equalsIgnoreCase(identifier)) {
      return new CdMdxToken(begin, CdMdxTokenKind.DIMENSION, identifier);
    }
    if (CdMdxTokenKind.PROPERTIES.name().equalsIgnoreCase(identifier)) {
      return new CdMdxToken(begin, CdMdxTokenKind.PROPERTIES, identifier);
    }

    return new CdMdxRegularIdentifierToken(begin, identifier);
  }

  /**
   * Matches the longest operator starting at cc, so "<<=" beats "<<" and "<", and "<>" is NE; a
   * lookahead that is not used is pushed back. Returns null for characters not listed here.
   */
  @Nullable
  private CdMdxToken scanOperatorOrSeparator(int cc) throws IOException {
    CdMdxTokenLocation begin = where();
    CdMdxToken token = null;
    switch (cc) {
      case ';':
        token = new CdMdxToken(begin, CdMdxTokenKind.SEMI_COLON, ";");
        break;
      case ':':
        token = new CdMdxToken(begin, CdMdxTokenKind.RANGE, ":");
        break;
      case '.':
        token = new CdMdxToken(begin, CdMdxTokenKind.DOT, ".");
        break;
      case ',':
        token = new CdMdxToken(begin, CdMdxTokenKind.COMMA, ",");
        break;
      case '(':
        token = new CdMdxToken(begin, CdMdxTokenKind.OPEN_PAREN, "(");
        break;
      case ')':
        token = new CdMdxToken(begin, CdMdxTokenKind.CLOSE_PAREN, ")");
        break;
      case '{':
        token = new CdMdxToken(begin, CdMdxTokenKind.OPEN_CURLY_BRACE, "{");
        break;
      case '}':
        token = new CdMdxToken(begin, CdMdxTokenKind.CLOSE_CURLY_BRACE, "}");
        break;
      case '!':
        cc = read();
        // A '!' without a following '=' gives no token; the lookahead is pushed back and the '!'
        // is left to doScan.
        if (cc == '=') {
          token = new CdMdxToken(begin, CdMdxTokenKind.NEQEQ, "!=");
        } else {
          unread(cc);
        }
        break;
      case '=':
        cc = read();
        if (cc == '=') {
          token = new CdMdxToken(begin, CdMdxTokenKind.EQEQ, "==");
        } else {
          unread(cc);
          token = new CdMdxToken(begin, CdMdxTokenKind.EQ, "=");
        }
        break;
      case '>':
        cc = read();
        if (cc == '>') {
          cc = read();
          if (cc == '=') {
            token = new CdMdxToken(begin, CdMdxTokenKind.GGE, ">>=");
          } else {
            unread(cc);
            token = new CdMdxToken(begin, CdMdxTokenKind.GGT, ">>");
          }
        } else if (cc == '=') {
          token = new CdMdxToken(begin, CdMdxTokenKind.GE, ">=");
        } else {
          unread(cc);
          token = new CdMdxToken(begin, CdMdxTokenKind.GT, ">");
        }
        break;
      case '<':
        cc = read();
        if (cc == '<') {
          cc = read();
          if (cc == '=') {
            token = new CdMdxToken(begin, CdMdxTokenKind.LLE, "<<=");
          } else {
            unread(cc);
            token = new CdMdxToken(begin, CdMdxTokenKind.LLT, "<<");
          }
        } else if (cc == '=') {
          token = new CdMdxToken(begin, CdMdxTokenKind.LE, "<=");
        } else if (cc == '>') {
          token = new CdMdxToken(begin, CdMdxTokenKind.NE, "<>");
        } else {
          unread(cc);
          token = new CdMdxToken(begin, CdMdxTokenKind.LT, "<");
        }
        break;
      case '-':
        cc = read();
        if (cc == '>') {
          token = new CdMdxToken(begin, CdMdxTokenKind.OBJ_MC, "->");
        } else if (cc == '-') {
          unread(cc);
        } else {
          unread(cc);
          token = new CdMdxToken(begin, CdMdxTokenKind.MINUS, "-");
        }
        break;
      case '+':
        token = new CdMdxToken(begin, CdMdxTokenKind.PLUS, "+");
        break;
      case '*':
        token = new CdMdxToken(begin, CdMdxTokenKind.MULTIPLY, "*");
        break;
      case '/':
        cc = read();
        if (cc == '/') {
          unread(cc);
        } else if (cc == '*') {
          unread(cc);
        } else {
          unread(cc);
          token = new CdMdxToken(begin, CdMdxTokenKind.DIVIDE, "/");
        }
        break;
      case '^':
        token = new CdMdxToken(begin, CdMdxTokenKind.POWER, "^");
        break;
    }
    return token;
  }

  /**
   * CR followed by LF becomes one EOL token and one line; a lone CR or a lone LF also ends a line.
   */
  private CdMdxToken scanEndOfLine(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();
    StringBuilder sb = new StringBuilder();

    sb.append((char) cc);
    if (cc == CdMdxScanner.CR) {
      if ((cc = read()) == CdMdxScanner.LF) {
        sb.append((char) cc);
      } else {
        unread(cc);
      }
    } else if (cc != CdMdxScanner.LF) {
      onScannerError(range(begin), CdMdxTokenKind.EOL, CdMdxErrorCode.SCAN_INVALID_EOL);
    }

    String lexeme = sb.toString();
    // Incremented after where() ran, so the EOL token belongs to the line it ends and the next
    // token gets the new line number.
    lineNumber += 1;
    return new CdMdxToken(begin, CdMdxTokenKind.EOL, lexeme);
  }

  /**
   * Groups consecutive whitespace on one line into a single token; it stops before CR or LF so
   * that scanEndOfLine can count the line.
   */
  private CdMdxToken scanWhiteSpace(int cc) throws IOException {
    CdMdxTokenLocation begin = where();
    StringBuilder sb = new StringBuilder();

    sb.append((char) cc);
    while (isWhiteSpace(cc = read())) {
      if (cc == CdMdxScanner.CR || cc == CdMdxScanner.LF) {
        break;
      }
      sb.append((char) cc);
    }
    // Pushes back the character that ended the run, which may be a line end; at end of input this
    // does nothing.
    unread(cc);

    String lexeme = sb.toString();
    return new CdMdxToken(begin, CdMdxTokenKind.WHITE_SPACES, lexeme);
  }

  private CdMdxToken scanComments(int cc) throws IOException, CdMdxScannerException {
    CdMdxTokenLocation begin = where();
    StringBuilder sb = new StringBuilder();

    sb.append((char) cc);
    if (cc == '-') {
      if ((cc = read()) == '-') {
        sb.append((char) cc);
        return scanSingleLineComment(begin, sb);
      }
    } else if (cc == '/') {
      cc = read();
      sb.append((char) cc);
      if (cc == '/') {
        cc = read();
        if (cc == '#') {
          return scanAnnotation(begin, cc);
        }

        // The character after "//" was not '#', so it is pushed back for the single-line comment
        // to read.
        unread(cc);
        return scanSingleLineComment(begin, sb);
      } else if (cc == '*') {
        return scanMultiLineComment(begin, sb);
      }
    }

    // Any other pair is an invalid comment start; the error names the second character.
    return onScannerError(range(begin), CdMdxTokenKind.COMMENT, CdMdxErrorCode.SCAN_INVALID_COMMENT_START, (char) cc);
  }

  /**
   * Stops before the line end and leaves it in the reader, so the next token is an EOL and the
   * line count stays right; at end of input the comment simply ends.
   */
  private CdMdxToken scanSingleLineComment(CdMdxTokenLocation begin, StringBuilder sb) throws IOException {
    int cc;
    while ((cc = read()) != -1) {
      if (isEndOfLineStart(cc)) {
        unread(cc);
        break;
      }
      sb.append((char) cc);
    }

    String lexeme = sb.toString();
    return new CdMdxToken(begin, CdMdxTokenKind.COMMENT, lexeme);
  }

  private CdMdxToken scanMultiLineComment(CdMdxTokenLocation begin, StringBuilder sb) throws IOException, CdMdxScannerException {
    int cc;
    int openedCount = 1;
    while ((cc = read()) != -1) {
      sb.append((char) cc);
      if (cc == '*') {
        if ((cc = read()) == -1) {
          break;
        }
        if (cc != '/') {
          unread(cc);
          continue;
        }
        sb.append((char) cc);
        if (--openedCount == 0) {
          break;
        }
      } else if (cc == '/') {
        // The character after a '/' is appended straight away, and only a '*' opens a nested
        // level.
        if ((cc = read()) == -1) {
          break;
        }
        sb.append((char) cc);
        if (cc == '*') {
          openedCount += 1;
        }
      }
    }

    if (openedCount > 0) {
      onScannerError(range(begin), CdMdxTokenKind.COMMENT, CdMdxErrorCode.SCAN_INVALID_MULTI_LINE_COMMENT_END);
    }

    String lexeme = sb.toString();
    return new CdMdxToken(begin, CdMdxTokenKind.COMMENT, lexeme);
  }

  private void assertLocationConsistency(String mdx, String mdxHash, List<CdMdxToken> tokens) throws CdMdxScannerException {
    char[] mdxChars = mdx.toCharArray();
    for (CdMdxToken token : tokens) {
      int offset = token.getLocation().offset();
      char mdxChar = mdxChars[offset - offsetOffset];
      char tokenFirstChar = token.getLexeme().charAt(0);
      if (tokenFirstChar != mdxChar) {
        onScannerError(
          new CdMdxTokenLocationRange(mdx, mdxHash, 0, 0, 1), null, CdMdxErrorCode.SCAN_INCONSISTENCY_ERROR, token.getLexeme());
      }
    }
  }

  /**
   * Always throws; the return type only lets callers write "return onScannerError(...)". The
   * exception also carries the scanner's offset at the time of the error.
   */
  private CdMdxToken onScannerError(
    CdMdxTokenLocationRange location, @Nullable CdMdxTokenKind tokenKind, CdMdxErrorCode errorCode, Serializable... params)
    throws CdMdxScannerException {
    CdMdxError error = new CdMdxError(location, errorCode, params);
    throw new CdMdxScannerException(tokenKind, offset, error);
  }

}
