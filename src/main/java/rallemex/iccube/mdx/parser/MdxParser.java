package rallemex.iccube.mdx.parser;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.configuration.component.properties.OlapPropertyDescription;
import rallemex.iccube.mdx.parser.ast.MdxEntity;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxDocsPermsExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionTypedArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveExpression;
import rallemex.iccube.mdx.parser.ast.expression.script.MdxScriptExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMemberProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMemberProperty;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.mdx.parser.excel.MdxExcelFixDotMembers;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class MdxParser {

  /**
   * Upper-case function names that may be called without parentheses.
   */
  static final Set<String>      STANDARD_FUNCTIONS_CALL_WITH_NO_PAREN = new HashSet<>();

  static {
    STANDARD_FUNCTIONS_CALL_WITH_NO_PAREN.add("DIMENSIONS");
    STANDARD_FUNCTIONS_CALL_WITH_NO_PAREN.add("USERNAME");
  }

  private final MdxParsingContext     context;
  private final Set<String>           forwardDeclaredFunctions = new HashSet<>();
  private final Set<String>           declaredFunctions        = new HashSet<>();
  private final String                mdx;
  private final String                mdxHash;
  private final List<CdMdxToken>      tokens;
  @Nullable private String            currentDeclaredFunctionName;
  @Nullable private List<MdxFunctionTypedArgExpression> currentDeclaredFunctionArguments;
  private int                         currentTokenIndex;
  private int                         lastTokenParsed;
  private boolean                     inTidyPostProcessor;

  private MdxParser(final MdxParsingContext context, final String mdx, final String mdxHash, final List<CdMdxToken> tokens) {
    this.context = context;
    // Starts from the functions already declared in the context, so earlier parses' declarations
    // stay visible here.
    this.declaredFunctions.addAll(context.getDeclaredFunctions());
    this.mdx = mdx;
    this.mdxHash = mdxHash;
    this.tokens = tokens;
    this.currentTokenIndex = 0;
    // -1 means nothing consumed yet, so with the end-of-input check in parse() every visible token
    // must still be consumed.
    this.lastTokenParsed = -1;
    setupForwardDeclaredFunctions();
  }

  public static MdxScriptExpression parseMdxScript(final MdxParsingContext context, final String name, final String mdx, final String mdxHash)
      throws CdMdxScannerException,
      MdxParserException {
    final String inName = name;
    return parse(new MdxParsingStrategy<MdxScriptExpression>() {

      @Override
      public MdxScriptExpression parse(final MdxParser parser) throws CdMdxScannerException, MdxParserException {
        return parser.parseMdxScript(inName);
      }
    }, context, mdx, mdxHash);
  }

  public static MdxStatementExpression parseMdxStatement(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException,
      MdxParserException {
    try {
      return parseMdxStatementX(context, mdx, mdxHash);
    }
    catch (final MdxParserException error) {
      return onParseMdxStatementXError(context, mdx, mdxHash, error);
    }
    catch (final CdMdxScannerException error) {
      return onParseMdxStatementXError(context, mdx, mdxHash, error);
    }
  }

  @Nullable
  public static MdxStatementExpression extractMdxStatement(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(MdxParser::extractMdxStatement, context, mdx, mdxHash);
  }

  private static MdxStatementExpression onParseMdxStatementXError(final MdxParsingContext context, final String mdx, final String mdxHash,
      final MdxParserException error) throws MdxParserException {
    // Retry applies only to the Excel ".Members" error and only when the property allows the fix;
    // any other error is rethrown unchanged.
    if (error.isCausedBy(CdMdxErrorCode.PARSE_EXCEL_DOT_MEMBERS)) {
      if (context.getProperties().isExcelFixDotMembers()) {
        String fixedMdx;
        try {
          fixedMdx = MdxExcelFixDotMembers.fixMdxStatement(context, mdx, mdxHash);
          // A null result means the fixer could not rewrite the statement, so the caller gets the
          // first error.
          if (fixedMdx == null) {
            throw error;
          }
        }
        catch (final CdMdxScannerException fixedMdxError) {
          throw error;
        }
        try {
          OlapLoggers.MDX_PARSER.warn("EXCEL MDX .Members fix (original) : " + mdx);
          OlapLoggers.MDX_PARSER.warn("EXCEL MDX .Members fix (fixed)    : " + fixedMdx);
          // The rewritten text is parsed with the same mdxHash. Any failure of this second
          // attempt, including a RuntimeException, is hidden and the first error is rethrown so
          // the caller sees a message for the text it sent.
          return parseMdxStatementX(context, fixedMdx, mdxHash);
        }
        catch (final MdxParserException fixedMdxError) {
          throw error;
        }
        catch (final CdMdxScannerException fixedMdxError) {
          throw error;
        }
        catch (final RuntimeException fixedMdxError) {
          throw error;
        }
      }
    }
    // Original exception
    throw error;
  }

  /**
   * Same retry as the MdxParserException overload, but for scanner errors; the fixer may also
   * clear errors raised while scanning.
   */
  private static MdxStatementExpression onParseMdxStatementXError(final MdxParsingContext context, final String mdx, final String mdxHash,
      final CdMdxScannerException error) throws CdMdxScannerException {
    if (error.isCausedBy(CdMdxErrorCode.PARSE_EXCEL_DOT_MEMBERS)) {
      if (context.getProperties().isExcelFixDotMembers()) {
        String fixedMdx;
        try {
          fixedMdx = MdxExcelFixDotMembers.fixMdxStatement(context, mdx, mdxHash);
          if (fixedMdx == null) {
            throw error;
          }
        }
        catch (final CdMdxScannerException fixedMdxError) {
          throw error;
        }
        try {
          OlapLoggers.MDX_PARSER.warn("EXCEL MDX .Members fix (original) : " + mdx);
          OlapLoggers.MDX_PARSER.warn("EXCEL MDX .Members fix (fixed)    : " + fixedMdx);
          return parseMdxStatementX(context, fixedMdx, mdxHash);
        }
        catch (final MdxParserException | RuntimeException | CdMdxScannerException fixedMdxError) {
          throw error;
        }
      }
    }
    // Original exception
    throw error;
  }

  private static MdxStatementExpression parseMdxStatementX(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(parser -> parser.parseMdxStatement(false), context, mdx, mdxHash);
  }

  public static MdxSelectCalcMemberProperties parseCalcMemberProperties(final MdxParsingContext context, final String mdx, final String mdxHash) throws CdMdxScannerException,
      MdxParserException {
    return parse(parser -> {
      final MdxSelectCalcMemberProperties properties = parser.parseCalcMemberProperties();
      if (properties != null) {
        return properties;
      }
      // A missing property list is returned as an empty list, never null.
      final List<MdxSelectCalcMemberProperty> xproperties = Collections.emptyList();
      return new MdxSelectCalcMemberProperties(xproperties);
    }, context, mdx, mdxHash);
  }

  public static MdxExpression parseValueExpression(final MdxParsingContext context, final String mdx, final String mdxHash) throws CdMdxScannerException,
      MdxParserException {
    return parse(MdxParser::parseValueExpression, context, mdx, mdxHash);
  }

  public static MdxIdentifierExpression parseIdentifierExpression(final MdxParsingContext context, final String mdx, final String mdxHash, final String identifierKind)
      throws CdMdxScannerException,
      MdxParserException {
    return parse(parser -> parser.parseIdentifierX(identifierKind), context, mdx, mdxHash);
  }

  @Nullable
  public static MdxPerspectiveExpression parsePerspective(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(MdxParser::parsePerspectiveExpression, context, mdx, mdxHash);
  }

  @Nullable
  public static MdxAuthorizationExpression parseAuthorization(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(MdxParser::parseAuthorizationExpression, context, mdx, mdxHash);
  }

  @Nullable
  public static MdxDocsPermsExpression parseDocsPerms(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(MdxParser::parseDocsPermsExpression, context, mdx, mdxHash);
  }

  private static <ENTITY extends MdxEntity> ENTITY parse(final MdxParsingStrategy<ENTITY> strategy,
      final MdxParsingContext context,
      final String mdx,
      final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    ENTITY entity;
    final CdMdxScanner scanner = new CdMdxScanner(context.isAcceptSCAN_EMPTY_DELIMITED_ID());
    final List<CdMdxToken> tokens = scanner.scan(mdx, mdxHash);
    final MdxParser parser = new MdxParser(context, mdx, mdxHash, tokens);
    entity = strategy.parse(parser);
    // Functions declared while parsing are handed back to the context, so later parses with the
    // same context see them as already declared.
    context.setDeclaredFunctions(parser.declaredFunctions);
    if (context.isAssertLastTokenParsed()) {
      // Everything after the last consumed token must be invisible; any visible leftover means the
      // strategy stopped early, e.g. "SELECT ... FROM [Cube] garbage" fails here.
      for (int pos = parser.lastTokenParsed + 1; pos < tokens.size(); pos++) {
        final CdMdxToken unexpectedToken = tokens.get(pos);
        if (!CdMdxTokenKind.isInvisible(unexpectedToken.getKind())) {
          throw new MdxParserException(unexpectedToken, CdMdxErrorCode.PARSE_UNEXPECTED_STATEMENT, unexpectedToken.getLexeme(), unexpectedToken.getKind());
        }
      }
    }
    return entity;
  }

  @Nullable
  private CdMdxToken parseToken() {
    CdMdxToken token;
    // Skips invisible tokens (per CdMdxTokenKind.isInvisible) and returns the first visible one,
    // or null at end of input. Each step moves lastTokenParsed, so after this call it points at
    // the returned visible token.
    while (((token = doParseToken()) != null) && CdMdxTokenKind.isInvisible(token.getKind())) {
      // loop
    }
    return token;
  }

  @Nullable
  private CdMdxToken doParseToken() {
    CdMdxToken token = null;
    if (this.currentTokenIndex < this.tokens.size()) {
      this.lastTokenParsed = this.currentTokenIndex;
      token = this.tokens.get(this.currentTokenIndex++);
    }
    return token;
  }

  private CdMdxToken parseToken(final CdMdxTokenKind tokenKind) throws MdxParserException {
    // FixMe: Parsing works with tokens but errors are reported with lexemes.
    CdMdxToken token;
    if (((token = parseToken()) == null) || (token.getKind() != tokenKind)) {
      throw new MdxParserException(token, CdMdxErrorCode.PARSE_MISSING, tokenKind.getLexemeForError(), token == null ? "eof" : token.getLexeme());
    }
    return token;
  }

	@Nullable
	private CdMdxToken parseToken(boolean mandatory, OlapPropertyDescription prop, final CdMdxTokenKind... tokenKinds) throws MdxParserException {
		// Peeks without consuming; a token is consumed only when it matches.
		var tokenKind = peekNextTokenKind();
    for (var lookupTokenKind : tokenKinds) {
      if (tokenKind == lookupTokenKind) {
        return parseToken();
      }
    }
    var type = prop.getType();
  	var constants = type.getEnumConstants();
  	// For enum-typed properties, an identifier equal to one of the constant names (exact case, via
  	// toString) is also accepted in place of the listed kinds.
  	if(constants!=null) for(var constant: constants) {
  		var lexeme = constant.toString();
      if (tokenKind == CdMdxTokenKind.REGULAR_IDENTIFIER) {
      	var tk = peekNextToken(0);
         if (tk != null && tk.getLexeme().equals(lexeme)) {
           return parseToken();
         }
       }
  	}
    if (mandatory) {
      // Passes a null token, so this error has no source position.
      throw new MdxParserException(null, CdMdxErrorCode.PARSE_MISSING_OPTION, Arrays.toString(tokenKinds));
    }
    return null;
  }

	@Nullable
	private CdMdxToken parseOptionalToken(final CdMdxTokenKind tokenKind) {
		if (peekNextTokenKind() == tokenKind) {
			return parseToken();
		}
		return null;
	}

  /**
   * Like parseToken() but ends of input is a programming error, not a parse error; call it only
   * after a peek has shown a token is there.
   */
  private CdMdxToken parseTokenEx(String tokenKinds) {
    final CdMdxToken token = parseToken();
    if (null == token) {
      throw new CdProgrammingException("Missing expected " + tokenKinds + " token.");
    }
    return token;
  }

  private void unparseToken() {
    CdMdxToken token;
    // Steps back over invisible tokens until a visible one is reached, so one unparse undoes
    // exactly one parseToken() even with whitespace or comments between tokens. Stepping back past
    // index 0 throws, so only undo tokens that were consumed.
    while (((token = doUnparseToken()) != null) && CdMdxTokenKind.isInvisible(token.getKind())) {
      // loop
    }
  }

  @Nullable
  private CdMdxToken doUnparseToken() {
    final CdMdxToken currentToken;
    if (--this.currentTokenIndex < 0)
      throw new CdProgrammingException("Parse/unparse inconsistency.");
    this.lastTokenParsed = this.currentTokenIndex;
    // Index can equal tokens.size() after consuming the last token; in that case no token is
    // returned but the index still moves back.
    currentToken = this.currentTokenIndex < this.tokens.size() ? this.tokens.get(this.currentTokenIndex) : null;
    return currentToken;
  }

  @Nullable
  private CdMdxToken currentToken() {
    CdMdxToken token = null;
    // Returns the first visible token at or after the cursor without moving it. When only
    // invisible tokens remain it returns the last of them, and null only when none remain.
    for (int tokenPos = this.currentTokenIndex;
        tokenPos < this.tokens.size() && CdMdxTokenKind.isInvisible((token = this.tokens.get(tokenPos)).getKind()); tokenPos++) {
      // loop
    }
    return token;
  }

  @Nullable
  private CdMdxTokenKind peekNextTokenKind() {
    final CdMdxToken nextToken = peekNextToken(0);
    return nextToken == null ? null : nextToken.getKind();
  }

  @Nullable
  private CdMdxToken peekNextToken(final int lookahead) {
    CdMdxToken lookAheadToken = null;
    CdMdxToken token;
    int ct = 0;
    // lookahead counts visible tokens only: 0 is the next visible token, 1 the one after. Returns
    // null when fewer visible tokens remain.
    for (int pos = this.currentTokenIndex; pos < this.tokens.size() && ct <= lookahead; pos++) {
      token = this.tokens.get(pos);
      if (!CdMdxTokenKind.isInvisible(token.getKind())) {
        if (ct == lookahead) {
          lookAheadToken = token;
          break;
        }
        ct++;
      }
    }
    return lookAheadToken;
  }

  @Nullable
  private CdMdxToken prevToken() {
    CdMdxToken token = null;
    // Scans backwards from the token before the cursor and returns the nearest visible one. If
    // every earlier token is invisible it returns the first token, and null only at the start.
    for (int tokenPos = this.currentTokenIndex - 1;
        (tokenPos > -1) && CdMdxTokenKind.isInvisible((token = this.tokens.get(tokenPos)).getKind()); tokenPos--) {
      // loop
    }
    return token;
  }

  private MdxScriptExpression parseMdxScript(final String name) throws CdMdxScannerException, MdxParserException {
    final List<MdxStatementExpression> statements = new ArrayList<>();
    // Statements are read until parseMdxStatement(true) returns null at end of input, so an empty
    // script gives an empty statement list.
    for (;;) {
      final MdxStatementExpression statement = parseMdxStatement(true);
      if (statement == null) {
        break;
      }
      statements.add(statement);
    }
    return new MdxScriptExpression(name, statements);
  }

  @Nullable
  private MdxStatementExpression parseMdxStatement(final boolean acceptEmptyStatement) throws CdMdxScannerException, MdxParserException {
    MdxStatementExpression statement = null;
    // At end of tokens, or when only invisible tokens remain, statement stays null. That is
    // allowed only when acceptEmptyStatement is true.
    if (this.currentTokenIndex < this.tokens.size()) {
      final CdMdxToken token = parseToken(); // May be null.
      if (token != null) {
        if (CdMdxTokenKind.DRILLTHROUGH == token.getKind()) {
          statement = parseDrillthrough(token);
        }
        else if (CdMdxTokenKind.ANNOTATION == token.getKind() || CdMdxTokenKind.WITH == token.getKind() || CdMdxTokenKind.SELECT == token.getKind()) {
          // ANNOTATION, WITH and SELECT all start a select, and parseSelect reads the leading
          // keyword itself, so the token is given back first.
          unparseToken();
          statement = parseSelect(false, true);
        }
        else if (CdMdxTokenKind.CREATE == token.getKind()) {
          statement = parseCreateStatement(token);
        }
        else if (CdMdxTokenKind.DEFINE_DEFAULT_MEMBER == token.getKind()) {
          statement = parseDefineDefaultMemberStatement(token);
        }
        else if (CdMdxTokenKind.DROP == token.getKind()) {
          statement = parseDropStatement(token);
        }
        else if (CdMdxTokenKind.IC3RUN == token.getKind()) {
          statement = parseExecStatement(token);
        }
        else {
          throw new MdxParserException(token, CdMdxErrorCode.PARSE_UNEXPECTED_STATEMENT, token.getLexeme(), token.getKind());
        }
      }
    }
    if (statement == null && !acceptEmptyStatement) {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_UNEXPECTED_EMPTY_STATEMENT);
    }
    return statement;
  }
}
