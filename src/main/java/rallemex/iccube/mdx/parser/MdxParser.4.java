package rallemex.iccube.mdx.parser;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxAnnotationToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotationType;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxDebugTableAggregatorAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionTypedArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxNamedSetIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCellPropertyListClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunction;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunctionProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectNamedSet;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectSetProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectWithClause;
import rallemex.iccube.mdx.parser.exception.MdxDuplicatedFunctionParserException;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class MdxParser {

  private final MdxParsingContext context;
  private final Set<String> forwardDeclaredFunctions = new HashSet<>();
  private final Set<String> declaredFunctions = new HashSet<>();

  private final List<CdMdxToken> tokens;

  @Nullable
  private String currentDeclaredFunctionName;
  @Nullable
  private List<MdxFunctionTypedArgExpression> currentDeclaredFunctionArguments;

  /**
   * The annotation takes no parameters but still needs an empty pair of parentheses.
   */
  private MdxDebugTableAggregatorAnnotation parseDebugTableAggregatorAnnotation(CdMdxAnnotationToken token) throws MdxParserException {
    parseToken(CdMdxTokenKind.OPEN_PAREN);
    parseToken(CdMdxTokenKind.CLOSE_PAREN);
    return new MdxDebugTableAggregatorAnnotation();
  }

  private CdMdxRegularIdentifierToken parseAnnotationName(CdMdxAnnotationToken token) throws MdxParserException {
    // The annotation parameter must be a regular identifier; otherwise the error reports the
    // annotation's own name.
    if (CdMdxTokenKind.REGULAR_IDENTIFIER == peekNextTokenKind()) {
      return (CdMdxRegularIdentifierToken) parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
    }
    throw new MdxParserException(token, CdMdxErrorCode.PARSE_MISSING_PARAM_FOR_ANNOTATION, token.getName());
  }

  private String parseAnnotationString(CdMdxRegularIdentifierToken tokenName) throws MdxParserException {
    if (peekNextTokenKind() == CdMdxTokenKind.STRING) {
      final CdMdxStringToken token = (CdMdxStringToken) parseToken(CdMdxTokenKind.STRING);
      return token.getValue();
    }
    throw new MdxParserException(tokenName, CdMdxErrorCode.PARSE_MISSING_STRING_VALUE_FOR_ANNOTATION_PARAM, tokenName.getIdentifier());
  }

  /**
   * A null or empty expected list means any annotation is accepted; otherwise the annotation type
   * must be one listed, and the error names all of them joined by commas.
   */
  private MdxAnnotation expectedAnnotation(CdMdxAnnotationToken token, MdxAnnotation annotation, MdxAnnotationType... expectedAnnotations) throws MdxParserException {
    if ((expectedAnnotations == null) || (expectedAnnotations.length == 0)) {
      return annotation;
    }
    for (MdxAnnotationType expectedAnnotation : expectedAnnotations) {
      if (expectedAnnotation == annotation.getType()) {
        return annotation;
      }
    }
    throw new MdxParserException(token, CdMdxErrorCode.PARSE_UNEXPECTED_ANNOTATION, annotation.getName(), expectedAnnotationNames(expectedAnnotations));
  }

  /**
   * Returns the names comma-separated, for example "A,B"; with no types the fixed text
   * not-available is used.
   */
  private String expectedAnnotationNames(MdxAnnotationType[] expectedAnnotations) {
    if ((expectedAnnotations == null) || (expectedAnnotations.length == 0)) {
      return "not-available";
    }
    StringBuilder sb = new StringBuilder();
    for (MdxAnnotationType expectedAnnotation : expectedAnnotations) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(expectedAnnotation.name());
    }
    return sb.toString();
  }

  private MdxSelectCellPropertyListClause parseSelectCellPropertyListClause() throws MdxParserException {
    final List<MdxIdentifierExpression> properties = new ArrayList<>();
    final CdMdxToken cellProperties;
    // CELL is optional: both CELL PROPERTIES and PROPERTIES alone start the clause, and the
    // returned clause starts at whichever token came first.
    if (CdMdxTokenKind.CELL == peekNextTokenKind()) {
      cellProperties = parseToken(CdMdxTokenKind.CELL);
      parseToken(CdMdxTokenKind.PROPERTIES);
    } else if (CdMdxTokenKind.PROPERTIES == peekNextTokenKind()) {
      cellProperties = parseToken(CdMdxTokenKind.PROPERTIES);
    } else {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CELL_PROPERTIES);
    }
    // At least one identifier is always read before the comma check, so the list is never empty
    // when the loop exits and a trailing comma fails on the identifier parse.
    while (true) {
      MdxIdentifierExpression id = parseCellPropertiesIdentifier();
      properties.add(id);
      if (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
        parseToken(CdMdxTokenKind.COMMA);
        continue;
      }
      break;
    }
    if (properties.isEmpty()) {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CELL_PROPERTIES);
    }
    return new MdxSelectCellPropertyListClause(cellProperties, properties);
  }

  private MdxIdentifierExpression parseCellPropertiesIdentifier() throws MdxParserException {
    final CdMdxToken token = parseToken();
    if (token == null) {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CELL_PROPERTIES_ID);
    }
    if (!CdMdxTokenKind.isIdentifier(token.getKind())) {
      throw new MdxParserException(token, CdMdxErrorCode.PARSE_MISSING_CELL_PROPERTIES_ID_X, token.getKind());
    }
    final CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;
    // Key identifiers are not accepted as cell property names.
    if (id.isKey()) {
      throw new MdxParserException(id, CdMdxErrorCode.PARSE_UNEXPECTED_CELL_PROPERTIES_ID_KEY, id.getLexeme());
    }
    return new MdxIdentifierExpression(id);
  }

  private List<MdxSelectWithClause> parseSelectWithClauses() throws CdMdxScannerException, MdxParserException {
    List<MdxSelectWithClause> clauses = new ArrayList<>();
    CdMdxToken calculated;
    CdMdxToken member;
    CdMdxToken set;
    // Shared by CALCULATED MEMBER, MEMBER and bare-identifier members so each member gets a rising
    // index in declaration order, starting at 0; sets, functions, measures and category clauses do
    // not advance it.
    long calcMemberDeclarationOrder = 0L;
    while (true) {
      CdMdxTokenKind nextTokenKind = peekNextTokenKind();
      if (nextTokenKind == null) {
        break;
      }
      if ((CdMdxTokenKind.CONST == nextTokenKind)
        || (CdMdxTokenKind.NATIVE == nextTokenKind)
        || (CdMdxTokenKind.FUNCTION == nextTokenKind)) {
        CdMdxToken firstToken = parseToken();
        MdxSelectFunction functionDeclaration = parseCreateFunctionBodyClause(firstToken, false);
        clauses.add(functionDeclaration);
      } else if (CdMdxTokenKind.CALCULATED == nextTokenKind) {
        calculated = parseToken(CdMdxTokenKind.CALCULATED);
        parseToken(CdMdxTokenKind.MEMBER);
        clauses.add(parseCreateMemberBodyClause(false, calcMemberDeclarationOrder++, calculated));
      } else if (CdMdxTokenKind.MEMBER == nextTokenKind) {
        member = parseToken(CdMdxTokenKind.MEMBER);
        clauses.add(parseCreateMemberBodyClause(false, calcMemberDeclarationOrder++, member));
      } else if (CdMdxTokenKind.CELL == nextTokenKind) {
        throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_NOT_SUPPORTED, "CREATE CELL CALCULATION");
      } else if ((CdMdxTokenKind.DYNAMIC == nextTokenKind) || (CdMdxTokenKind.STATIC == nextTokenKind) || (CdMdxTokenKind.SET == nextTokenKind)) {
        // A plain SET with no modifier keeps dynamicEvaluation true, the same as DYNAMIC SET.
        boolean dynamicEvaluation = true;
        CdMdxToken tk = null;
        if (CdMdxTokenKind.DYNAMIC == nextTokenKind) {
          tk = parseToken();
          dynamicEvaluation = true;
        } else if (CdMdxTokenKind.STATIC == nextTokenKind) {
          tk = parseToken();
          dynamicEvaluation = false;
        }
        // STATIC directly followed by NATIVE or FUNCTION starts a static function rather than a
        // static set; DYNAMIC never does, so it always falls through to SET.
        if ((tk != null) && (CdMdxTokenKind.STATIC == tk.getKind()) && isPeekNextTokenKindNativeOrFunction()) {
          final MdxSelectFunction function = parseCreateFunctionBodyClause(tk, false);
          clauses.add(function);
        } else {
          set = parseToken(CdMdxTokenKind.SET);
          clauses.add(parseCreateSetBodyClause(set, dynamicEvaluation));
        }
      } else if (CdMdxTokenKind.CATEGORY == nextTokenKind) {
        CdMdxToken categoryToken = parseToken();

        // After CATEGORY, the word hierarchy is matched as a regular identifier, case-insensitive,
        // not as a keyword token; anything else is read as a category member.
        final CdMdxToken lookahead = peekNextToken(0);
        if (lookahead != null
          && lookahead.getKind() == CdMdxTokenKind.REGULAR_IDENTIFIER
          && lookahead.getLexeme().equalsIgnoreCase("hierarchy")) {

          parseToken(); // hierarchy
          clauses.add(parseCreateCategoryHierarchyBodyClause(false, categoryToken));
        } else {
          boolean dynamic2 = true;

// Optional DYNAMIC / STATIC, then optional CALCULATED, then MEMBER
          CdMdxToken modifier = peekNextToken(0);
          if (modifier != null && modifier.getKind() == CdMdxTokenKind.DYNAMIC) {
            parseToken(CdMdxTokenKind.DYNAMIC); // consume it
          } else if (modifier != null && modifier.getKind() == CdMdxTokenKind.STATIC) {
            parseToken(CdMdxTokenKind.STATIC);  // consume it
            dynamic2 = false;
          }

          boolean calculated2 = false;
          CdMdxToken calculatedTk = peekNextToken(0);
          if (calculatedTk != null && calculatedTk.getKind() == CdMdxTokenKind.CALCULATED) {
            parseToken(CdMdxTokenKind.CALCULATED); // consume it
            calculated2 = true;
          }

          // Whatever modifiers came before, the category member form requires MEMBER next, so
          // "CATEGORY STATIC x" fails here.
          parseToken(CdMdxTokenKind.MEMBER); // must be next
          clauses.add(parseCreateCategoryMemberBodyClause(false, categoryToken, dynamic2, calculated2));
        }
      } else if (CdMdxTokenKind.MEASURE == nextTokenKind) {
        CdMdxToken measure = parseToken(CdMdxTokenKind.MEASURE);
        clauses.add(parseCreateMeasureBodyClause(false, measure));
      } else {
        if (CdMdxTokenKind.isIdentifier(nextTokenKind)) {
          clauses.add(parseCreateMemberBodyClause(false, calcMemberDeclarationOrder++, null));
        } else {
          break;
        }
      }
    }
    // WITH must define at least one clause; an immediate non-clause token or end of input is an
    // error.
    if (clauses.isEmpty()) {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_MEMBER_SET_WITH);
    }
    return clauses;
  }

  private void setupForwardDeclaredFunctions() {
    CdMdxToken tk2 = null;
    CdMdxToken tk1 = null;
    CdMdxToken tk0 = null;

    int pos = 0;
    // The loop stops one short of the end, so the final token is never examined; a name only
    // counts if an OPEN_PAREN follows it, which cannot be the last token.
    while (pos < tokens.size() - 1) {
      CdMdxToken tk = tokens.get(pos++);
      if (CdMdxTokenKind.isInvisible(tk.getKind())) {
        // ignore
      } else {
        tk2 = tk1;
        tk1 = tk0;
        tk0 = tk;
        // Slides a window over the last three visible tokens; a FUNCTION, identifier, OPEN_PAREN
        // run records the identifier so calls to a function declared later in the text can be
        // recognised before its declaration is parsed. Invisible tokens are skipped so whitespace
        // or comments between them do not break the match.
        if (tk2 != null && CdMdxTokenKind.FUNCTION == tk2.getKind()
          && CdMdxTokenKind.REGULAR_IDENTIFIER == tk1.getKind()
          && CdMdxTokenKind.OPEN_PAREN == tk0.getKind()) {

          forwardDeclaredFunctions.add(((CdMdxRegularIdentifierToken) tk1).getIdentifier());
        }
      }
    }
  }

  private MdxSelectNamedSet parseCreateSetBodyClause(@Nullable CdMdxToken set, boolean dynamicEvaluation) throws CdMdxScannerException, MdxParserException {
    final MdxNamedSetIdentifierExpression id = parseNamedSetIdentifier();
    parseToken(CdMdxTokenKind.AS);
    final MdxExpression formula = parseNestedExpression(null);
    MdxSelectSetProperties properties;
    if (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
      parseToken(CdMdxTokenKind.COMMA);
      properties = parseSetProperties();
    } else {
      properties = null;
    }
    // When no SET keyword was read, the set's first token is the name's, so position information
    // always points somewhere.
    return new MdxSelectNamedSet(set != null ? set : id.getFirstToken(), id, formula, dynamicEvaluation, properties);
  }

  private MdxSelectSetProperties parseSetProperties() throws MdxParserException {
    CdMdxToken lastToken;
    CdMdxToken displayFolder = null;
    CdMdxToken description = null;
    // Each property is NAME = 'string'; only DISPLAY_FOLDER and DESCRIPTION are accepted, key
    // identifiers are rejected, and a repeated name keeps its last value. lastToken is the final
    // string read, used as the end of the clause.
    while (true) {
      CdMdxToken token = parseToken();
      if ((token == null) || !CdMdxTokenKind.isIdentifier(token.getKind())) {
        throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_SET_PROPERTY_NAME);
      }
      final CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;
      if (id.isKey()) {
        throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_SET_PROPERTY_NAME);
      }
      final String tokenID = id.getIdentifier();
      parseToken(CdMdxTokenKind.EQ);
      lastToken = parseToken(CdMdxTokenKind.STRING);
      if (tokenID.equalsIgnoreCase("DISPLAY_FOLDER")) {
        displayFolder = lastToken;
      } else if (tokenID.equalsIgnoreCase("DESCRIPTION")) {
        description = lastToken;
      } else {
        throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_SET_PROPERTY_NAME);
      }
      if (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
        parseToken(CdMdxTokenKind.COMMA);
      } else {
        break;
      }
    }
    return new MdxSelectSetProperties(lastToken, displayFolder, description);
  }

  private MdxNamedSetIdentifierExpression parseNamedSetIdentifier() throws MdxParserException {
    final MdxIdentifierExpression id = parseIdentifierX("named set name");
    // A named set name may have at most two parts and its last part may not be a key.
    if ((id.getPartCount() <= 2) && !id.isLastPartDefinedAsKey()) {
      return new MdxNamedSetIdentifierExpression(id);
    }
    throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_NAME_SET_NAME, id.asMdx());
  }

  private MdxIdentifierExpression parseAsNamedSetIdentifier() throws MdxParserException {
    final MdxIdentifierExpression id = parseIdentifierX("as named set name");
    // The AS form of a set name allows a single part only, stricter than the two parts of a
    // declared set name.
    if ((id.getPartCount() <= 1) && !id.isLastPartDefinedAsKey()) {
      return id;
    }
    throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_NAME_SET_NAME, id.asMdx());
  }

  /**
   * Accepts the modifier orders FUNCTION [CONST|STATIC], CONST|STATIC [NATIVE] FUNCTION, and
   * NATIVE [CONST|STATIC] FUNCTION. The first form returns early since FUNCTION is already
   * consumed and cannot be native; the others must still read the FUNCTION keyword. CONST and
   * STATIC never both end up true.
   */
  private MdxSelectFunction parseCreateFunctionBodyClause(CdMdxToken firstToken, boolean createStatement) throws MdxParserException {
    final boolean isConstant;
    final boolean isStatic;
    final boolean isNative;
    if (CdMdxTokenKind.FUNCTION == firstToken.getKind()) {
      if (CdMdxTokenKind.CONST == peekNextTokenKind()) {
        isConstant = true;
        isStatic = false;
        isNative = false;
        parseToken(CdMdxTokenKind.CONST);
      } else if (CdMdxTokenKind.STATIC == peekNextTokenKind()) {
        isConstant = false;
        isStatic = true;
        isNative = false;
        parseToken(CdMdxTokenKind.STATIC);
      } else {
        isConstant = false;
        isStatic = false;
        isNative = false;
      }
      return parseCreateFunctionBodyClause(firstToken, createStatement, isConstant, isStatic, isNative);
    } else if (CdMdxTokenKind.CONST == firstToken.getKind() || CdMdxTokenKind.STATIC == firstToken.getKind()) {
      isConstant = (CdMdxTokenKind.CONST == firstToken.getKind());
      isStatic = (CdMdxTokenKind.STATIC == firstToken.getKind());
      if (CdMdxTokenKind.NATIVE == peekNextTokenKind()) {
        isNative = true;
        parseToken(CdMdxTokenKind.NATIVE);
      } else {
        isNative = false;
      }
    } else if (CdMdxTokenKind.NATIVE == firstToken.getKind()) {
      isNative = true;
      if (CdMdxTokenKind.CONST == peekNextTokenKind()) {
        isConstant = true;
        isStatic = false;
        parseToken(CdMdxTokenKind.CONST);
      } else if (CdMdxTokenKind.STATIC == peekNextTokenKind()) {
        isConstant = false;
        isStatic = true;
        parseToken(CdMdxTokenKind.STATIC);
      } else {
        isConstant = false;
        isStatic = false;
      }
    } else {
      throw new MdxParserException(firstToken, CdMdxErrorCode.PARSE_MISSING, firstToken.getLexeme());
    }
    parseToken(CdMdxTokenKind.FUNCTION);
    return parseCreateFunctionBodyClause(firstToken, createStatement, isConstant, isStatic, isNative);
  }

  private MdxSelectFunction parseCreateFunctionBodyClause(CdMdxToken firstToken, boolean createStatement, boolean isConstant, boolean isStatic, boolean isNative) throws MdxParserException {
    final MdxIdentifierExpression name = parseCreateFunctionBodyClause$name();
    // A CREATE statement rejects names clashing with built-in or already declared functions;
    // inside WITH, isFunctionNameX decides, with the flag set to true.
    if (createStatement) {
      if (context.isRegularFunctionName(name.getFirstToken().getIdentifier()) ||
        isFunctionDeclared(name.getFirstToken().getIdentifier())) {
        throw new MdxDuplicatedFunctionParserException(name.getFirstToken(), name.getLastPartAsString());
      }
    } else {
      if (isFunctionNameX(name.getFirstToken(), true)) {
        throw new MdxDuplicatedFunctionParserException(name.getFirstToken(), name.getLastPartAsString());
      }
    }
    parseToken(CdMdxTokenKind.OPEN_PAREN);
    List<MdxFunctionTypedArgExpression> argNames = parseCreateFunctionBodyClause$argNames(name);
    parseToken(CdMdxTokenKind.CLOSE_PAREN);
    // A const function takes no arguments; "FUNCTION CONST f(x) AS ..." fails here, after the
    // closing parenthesis, so the error points at the name.
    if (isConstant && !argNames.isEmpty()) {
      throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_CONST_FUNCTION_ARGS, name.asMdx());
    }
    parseToken(CdMdxTokenKind.AS);
    // The current function name and arguments are set only while the body and properties are
    // parsed, so parameter references resolve against this declaration; the finally block clears
    // them even when parsing throws, so a failed declaration never leaks its scope into later
    // clauses.
    try {
      this.currentDeclaredFunctionName = name.getLastPartAsString();
      this.currentDeclaredFunctionArguments = argNames;
      final MdxExpression body = parseCreateFunctionBodyClause$body(createStatement, this.currentDeclaredFunctionName, this.currentDeclaredFunctionArguments, isNative);
      final MdxSelectFunctionProperties properties = parseFunctionProperties(createStatement, isConstant, isStatic);
      // The name is recorded only after body and properties parse, so a function that fails to
      // parse is not treated as declared and a recursive reference inside its own body is not seen
      // as a duplicate.
      this.declaredFunctions.add(name.getLastPartAsString());
      return new MdxSelectFunction(firstToken, isConstant, isStatic, name, argNames, body, properties);
    } finally {
      this.currentDeclaredFunctionName = null;
      this.currentDeclaredFunctionArguments = null;
    }
  }
}
