/*
 * Recursive-descent parser that turns a scanned MDX token list into AST entities. It covers SELECT
 * and DRILLTHROUGH queries, CREATE, DROP, DEFINE and run-command statements, whole scripts,
 * standalone value expressions, identifiers and calculated-member property lists, plus three
 * line-based languages for authorizations, document permissions and perspectives. Every public
 * static entry point goes through parse, which scans the text, builds a fresh parser over the
 * tokens, runs one strategy, copies the functions declared during the run back into the context
 * and, if the context asks, rejects any visible token left after the last one consumed. All
 * parsing methods share one cursor over the token list: they look ahead with peekNextToken,
 * consume with parseToken and step back with unparseToken, and all three skip invisible tokens.
 * The line-based parsers reuse that cursor by refilling the token list one line at a time.
 */
package rallemex.iccube.mdx.parser;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxAnnotationToken;
import rallemex.common.mdx.scanner.token.CdMdxDoubleToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxLongToken;
import rallemex.common.mdx.scanner.token.CdMdxParameterToken;
import rallemex.common.mdx.scanner.token.CdMdxPreProcessorToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.configuration.component.properties.OlapPropertyAccessType;
import rallemex.iccube.configuration.component.properties.OlapPropertyDescription;
import rallemex.iccube.configuration.component.properties.OlapPropertyDescriptions;
import rallemex.iccube.mdx.parser.ast.MdxEntity;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotationType;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxDebugTableAggregatorAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxPropAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxUserAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCreateFunctionStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCreateSetStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCubeStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDefaultMemberStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenyAllStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenyPerspectivesStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenyReportingDataSourcesStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenySchemasStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDimensionStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDocsPermsStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDrillthroughStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationElseStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationEndforeachStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationEndifStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationForEachStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationHierarchyStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationIfStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationInheritStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationLevelStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationMeasureGroupStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationMeasureStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationPerspectiveStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationReportingDataSourceStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaAccessStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaScopeStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationTuplesStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxDocsPermsExpression;
import rallemex.iccube.mdx.parser.ast.expression.command.MdxExecCommandParamExpression;
import rallemex.iccube.mdx.parser.ast.expression.command.MdxExecCommandStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateCalcMemberStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateCategoryHierarchyStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateCategoryMemberStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateDrillthroughActionStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateFunctionStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateMeasureStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateSetStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.create.MdxSetTableAggregatorStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.define.MdxDefineDefaultMemberStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughIdentifierReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropActionStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropAllStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropCalcMemberStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropCategoryHierarchyStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropFunctionStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropMeasureStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropSetStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxDeclaredFunctionArgumentCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionLongArgArrayWrapperExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNameExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionStringArgArrayWrapperExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionTypedArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxNamedSetIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxQualifiedMeasureGroupNameIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxAggrTypeExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxCubeExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxDoubleLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxNoFunctionArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxNullLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodNameExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodNamedArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxObjectMethodCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxBinaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.option.MdxOptionExpression;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveBinaryStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveDefaultStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveExpression;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveNameStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveUnaryStatement;
import rallemex.iccube.mdx.parser.ast.expression.scase.MdxCaseExpression;
import rallemex.iccube.mdx.parser.ast.expression.scase.MdxSearchCaseExpression;
import rallemex.iccube.mdx.parser.ast.expression.scase.MdxSimpleCaseExpression;
import rallemex.iccube.mdx.parser.ast.expression.script.MdxScriptExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxAsNamedSetExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxExistingSetExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxSetExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxSetItemOperatorExpression;
import rallemex.iccube.mdx.parser.ast.expression.tuple.MdxTupleOrParenExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectAxisName;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMember;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMemberProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMemberProperty;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryHierarchy;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryMember;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryProperty;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCellPropertyListClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectDimensionPropertyListClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectExtraAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectExtraAxisClauses;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFilterByClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFilterByClauses;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunction;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunctionProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasure;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasureProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasureProperty;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMemberProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMemberProperty;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectNamedSet;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectSetProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectSlicerAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectStatementExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectTidyPostProcessorClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectTidyPostProcessorClauses;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectWithClause;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.mdx.parser.excel.MdxExcelFixDotMembers;
import rallemex.iccube.mdx.parser.exception.MdxDuplicatedFunctionParserException;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Each static entry point builds its own instance, so the cursor and the declared-function sets
 * belong to a single parse; only the context carries declared function names from one parse to the
 * next.
 */
public class MdxParser {

  /**
   * Upper-cased names of functions that still produce a function call when written without
   * parentheses; parseFunctionCall compares funName.toUpperCase() against this set, and any other
   * known function written bare in regular notation becomes a plain function-name expression
   * instead.
   */
  static final Set<String>      STANDARD_FUNCTIONS_CALL_WITH_NO_PAREN = new HashSet<>();

  static {
    STANDARD_FUNCTIONS_CALL_WITH_NO_PAREN.add("DIMENSIONS");
    STANDARD_FUNCTIONS_CALL_WITH_NO_PAREN.add("USERNAME");
  }

  /**
   * Supplies the configuration properties, the function and member-property lookups, and the
   * declared-function set that is read in the constructor and written back by parse.
   */
  private final MdxParsingContext     context;
  /**
   * Names found by the pre-scan in setupForwardDeclaredFunctions, so a call to a function declared
   * later in the same text is still recognised as a call; the duplicate check for a WITH-clause
   * declaration ignores this set.
   */
  private final Set<String>           forwardDeclaredFunctions = new HashSet<>();
  /**
   * Starts as a copy of the context's declared functions and grows each time a function
   * declaration parses completely; parse hands it back to the context afterwards. Lookups go
   * through isFunctionDeclared, which ignores case.
   */
  private final Set<String>           declaredFunctions        = new HashSet<>();
  /**
   * The full source text; it is stored on select statements and given to nested formula scanners
   * so that token locations inside quoted formulas still refer to this text.
   */
  private final String                mdx;
  private final String                mdxHash;
  /**
   * Mutable list: the authorization and docs-perms parsers clear and refill it one line at a time,
   * so every token method called from there sees only the current line.
   */
  private final List<CdMdxToken>      tokens;
  /**
   * Set only while the body of a declared function is parsed and reset in a finally block; it is
   * stored on calls to the function's own arguments.
   */
  @Nullable private String            currentDeclaredFunctionName;
  /**
   * Arguments of the function whose body is being parsed; an identifier equal to one of their
   * names, compared with case, becomes an argument call in parseFunctionCall.
   */
  @Nullable private List<MdxFunctionTypedArgExpression> currentDeclaredFunctionArguments;
  /**
   * Raw index of the next token to read, invisible tokens included; it equals tokens.size() once
   * input is exhausted.
   */
  private int                         currentTokenIndex;
  /**
   * Raw index of the token last consumed or stepped back to, or -1 before any. The trailing-token
   * checks in parse and parseNestedExpression start one past it.
   */
  private int                         lastTokenParsed;
  /**
   * True only while a tidy post-processor call is parsed; during that time isFunctionNameX accepts
   * `_` as a function name.
   */
  private boolean                     inTidyPostProcessor;

  /**
   * The context's declared functions are copied, not shared, so names added during this parse
   * reach the context only through the write-back in parse. The forward-declaration pre-scan runs
   * over the whole token list before any parsing starts.
   */
  private MdxParser(final MdxParsingContext context, final String mdx, final String mdxHash, final List<CdMdxToken> tokens) {
    this.context = context;
    this.declaredFunctions.addAll(context.getDeclaredFunctions());
    this.mdx = mdx;
    this.mdxHash = mdxHash;
    this.tokens = tokens;
    this.currentTokenIndex = 0;
    this.lastTokenParsed = -1;
    setupForwardDeclaredFunctions();
  }

  /**
   * Parses statements until no visible token remains and wraps them under the given script name;
   * an empty text gives a script with no statement.
   */
  public static MdxScriptExpression parseMdxScript(final MdxParsingContext context, final String name, final String mdx, final String mdxHash)
      throws CdMdxScannerException,
      MdxParserException {
    return parse(new MdxParsingStrategy<MdxScriptExpression>() {

      @Override
      public MdxScriptExpression parse(final MdxParser parser) throws CdMdxScannerException, MdxParserException {
        return parser.parseMdxScript(name);
      }
    }, context, mdx, mdxHash);
  }

  /**
   * Parses exactly one statement, and an empty text is an error. If parsing fails with the
   * dot-members error code and the context enables that fix, the text is rewritten and parsed once
   * more; if that second attempt fails in any way, the first error is rethrown, so callers always
   * see an error about the text they passed.
   */
  public static MdxStatementExpression parseMdxStatement(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException,
      MdxParserException {
    try {
      return parseMdxStatementX(context, mdx, mdxHash);
    }
    catch (final MdxParserException error) {
      // Each exception type goes to its own overload so the original error is rethrown with its
      // own checked type.
      return onParseMdxStatementXError(context, mdx, mdxHash, error);
    }
    catch (final CdMdxScannerException error) {
      return onParseMdxStatementXError(context, mdx, mdxHash, error);
    }
  }

  /**
   * Skips every token up to the first SELECT and parses a select from there, so a WITH clause
   * before it is not parsed; returns null when the text has no SELECT token.
   */
  @Nullable
  public static MdxStatementExpression extractMdxStatement(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(MdxParser::extractMdxStatement, context, mdx, mdxHash);
  }

  /**
   * Retries only when the error carries the dot-members code and the context property enables the
   * fix. A null rewrite, a scanner failure during the rewrite, or any parser, scanner or runtime
   * failure of the reparse all end in the original error being thrown. Both the original and the
   * rewritten text are logged as warnings before the retry.
   */
  private static MdxStatementExpression onParseMdxStatementXError(final MdxParsingContext context, final String mdx, final String mdxHash,
      final MdxParserException error) throws MdxParserException {
    if (error.isCausedBy(CdMdxErrorCode.PARSE_EXCEL_DOT_MEMBERS)) {
      if (context.getProperties().isExcelFixDotMembers()) {
        String fixedMdx;
        try {
          fixedMdx = MdxExcelFixDotMembers.fixMdxStatement(context, mdx, mdxHash);
          // A null rewrite is taken as no usable rewrite, and the original error stands.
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
          // The rewritten text is parsed under the original hash.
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
   * Same retry as the overload above, for scanner errors; the multi-catch replaces every failure
   * of the reparse with the original error.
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

  /**
   * Single-attempt statement parse with empty statements rejected; both the public entry point and
   * its retry go through it.
   */
  private static MdxStatementExpression parseMdxStatementX(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(parser -> parser.parseMdxStatement(false), context, mdx, mdxHash);
  }

  /**
   * Parses a bare comma-separated property list of NAME = value pairs. A null from the instance
   * method is replaced by an empty property list, so callers get a non-null result.
   */
  public static MdxSelectCalcMemberProperties parseCalcMemberProperties(final MdxParsingContext context, final String mdx, final String mdxHash) throws CdMdxScannerException,
      MdxParserException {
    return parse(parser -> {
      final MdxSelectCalcMemberProperties properties = parser.parseCalcMemberProperties();
      if (properties != null) {
        return properties;
      }
      final List<MdxSelectCalcMemberProperty> xproperties = Collections.emptyList();
      return new MdxSelectCalcMemberProperties(xproperties);
    }, context, mdx, mdxHash);
  }

  /**
   * Parses one value expression from the whole text; trailing tokens are reported only when the
   * context enables the last-token check.
   */
  public static MdxExpression parseValueExpression(final MdxParsingContext context, final String mdx, final String mdxHash) throws CdMdxScannerException,
      MdxParserException {
    return parse(MdxParser::parseValueExpression, context, mdx, mdxHash);
  }

  /**
   * Parses a dotted identifier with parseIdentifierX; identifierKind only labels error messages.
   */
  public static MdxIdentifierExpression parseIdentifierExpression(final MdxParsingContext context, final String mdx, final String mdxHash, final String identifierKind)
      throws CdMdxScannerException,
      MdxParserException {
    return parse(parser -> parser.parseIdentifierX(identifierKind), context, mdx, mdxHash);
  }

  /**
   * Returns null when the text contains no perspective statement.
   */
  @Nullable
  public static MdxPerspectiveExpression parsePerspective(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(MdxParser::parsePerspectiveExpression, context, mdx, mdxHash);
  }

  /**
   * Returns null when the script yields no global statement and no schema scope.
   */
  @Nullable
  public static MdxAuthorizationExpression parseAuthorization(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(MdxParser::parseAuthorizationExpression, context, mdx, mdxHash);
  }

  /**
   * Returns null when there is neither an inherit line nor a permission line.
   */
  @Nullable
  public static MdxDocsPermsExpression parseDocsPerms(final MdxParsingContext context, final String mdx, final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    return parse(MdxParser::parseDocsPermsExpression, context, mdx, mdxHash);
  }

  /**
   * Shared driver: scanning, the strategy, the declared-function write-back and the optional
   * trailing-token check run in that order. The write-back happens only if the strategy returns
   * normally, so functions declared in a failed parse stay out of the context. The trailing check
   * walks the raw tokens after lastTokenParsed and fails on the first visible one, reporting its
   * lexeme and kind; invisible tokens may trail freely.
   */
  private static <ENTITY extends MdxEntity> ENTITY parse(final MdxParsingStrategy<ENTITY> strategy,
      final MdxParsingContext context,
      final String mdx,
      final String mdxHash)
      throws CdMdxScannerException, MdxParserException {
    ENTITY entity;
    // The context flag decides whether the scanner accepts empty delimited identifiers.
    final CdMdxScanner scanner = new CdMdxScanner(context.isAcceptSCAN_EMPTY_DELIMITED_ID());
    final List<CdMdxToken> tokens = scanner.scan(mdx, mdxHash);
    final MdxParser parser = new MdxParser(context, mdx, mdxHash, tokens);
    entity = strategy.parse(parser);
    context.setDeclaredFunctions(parser.declaredFunctions);
    if (context.isAssertLastTokenParsed()) {
      for (int pos = parser.lastTokenParsed + 1; pos < tokens.size(); pos++) {
        final CdMdxToken unexpectedToken = tokens.get(pos);
        if (!CdMdxTokenKind.isInvisible(unexpectedToken.getKind())) {
          throw new MdxParserException(unexpectedToken, CdMdxErrorCode.PARSE_UNEXPECTED_STATEMENT, unexpectedToken.getLexeme(), unexpectedToken.getKind());
        }
      }
    }
    return entity;
  }

  /**
   * Consumes and returns the next visible token, stepping over invisible ones. At end of input it
   * returns null and leaves the cursor at tokens.size().
   */
  @Nullable
  private CdMdxToken parseToken() {
    CdMdxToken token;
    while (((token = doParseToken()) != null) && CdMdxTokenKind.isInvisible(token.getKind())) {
      // loop
    }
    return token;
  }

  /**
   * Raw one-step read: lastTokenParsed is set before the index advances, so after parseToken it
   * rests on the visible token just returned.
   */
  @Nullable
  private CdMdxToken doParseToken() {
    CdMdxToken token = null;
    if (this.currentTokenIndex < this.tokens.size()) {
      this.lastTokenParsed = this.currentTokenIndex;
      token = this.tokens.get(this.currentTokenIndex++);
    }
    return token;
  }

  /**
   * Consumes the next visible token and requires the given kind. The error names eof at end of
   * input, otherwise the lexeme found; a token of the wrong kind has already been consumed when
   * the error is thrown.
   */
  private CdMdxToken parseToken(final CdMdxTokenKind tokenKind) throws MdxParserException {
    // FixMe: Parsing works with tokens but errors are reported with lexemes.
    CdMdxToken token;
    if (((token = parseToken()) == null) || (token.getKind() != tokenKind)) {
      throw new MdxParserException(token, CdMdxErrorCode.PARSE_MISSING, tokenKind.getLexemeForError(), token == null ? "eof" : token.getLexeme());
    }
    return token;
  }

	/**
	 * Reads property annotation values. It accepts the next token if its kind is one of
	 * tokenKinds, or, when the property type is an enum, a regular identifier whose lexeme equals
	 * a constant's toString exactly, with case. For example, with an enum whose constants print as
	 * LOW and HIGH, the bare word HIGH is accepted but high is not. A non-enum type has null enum
	 * constants and skips the second test.
	 */
	@Nullable
	private CdMdxToken parseToken(boolean mandatory, OlapPropertyDescription prop, final CdMdxTokenKind... tokenKinds) throws MdxParserException {
		var tokenKind = peekNextTokenKind();
    for (var lookupTokenKind : tokenKinds) {
      if (tokenKind == lookupTokenKind) {
        return parseToken();
      }
    }
    var type = prop.getType();
  	var constants = type.getEnumConstants();
  	if(constants!=null) for(var constant: constants) {
  		var lexeme = constant.toString();
      if (tokenKind == CdMdxTokenKind.REGULAR_IDENTIFIER) {
      	var tk = peekNextToken(0);
         if (tk != null && tk.getLexeme().equals(lexeme)) {
           return parseToken();
         }
       }
  	}
    // With mandatory false nothing is consumed and null is returned.
    if (mandatory) {
      throw new MdxParserException(null, CdMdxErrorCode.PARSE_MISSING_OPTION, Arrays.toString(tokenKinds));
    }
    return null;
  }

	/**
	 * Consumes the next visible token only if it has the given kind; otherwise it returns null and
	 * the cursor does not move.
	 */
	@Nullable
	private CdMdxToken parseOptionalToken(final CdMdxTokenKind tokenKind) {
		if (peekNextTokenKind() == tokenKind) {
			return parseToken();
		}
		return null;
	}

  /**
   * For callers that have already peeked a token of the expected kind: running out of tokens here
   * is treated as a programming error and not as a syntax error, and the message names the
   * expected tokens.
   */
  private CdMdxToken parseTokenEx(String tokenKinds) {
    final CdMdxToken token = parseToken();
    if (null == token) {
      throw new CdProgrammingException("Missing expected " + tokenKinds + " token.");
    }
    return token;
  }

  /**
   * Undoes one parseToken. After parseToken the cursor sits just past the visible token it
   * returned, so one raw step back lands on that token. The loop keeps stepping back while it
   * lands on invisible tokens, so the index always ends on a visible token or at the start.
   */
  private void unparseToken() {
    CdMdxToken token;
    while (((token = doUnparseToken()) != null) && CdMdxTokenKind.isInvisible(token.getKind())) {
      // loop
    }
  }

  /**
   * Moves the cursor back one raw token and sets lastTokenParsed to match. Going below index 0
   * means more unparse than parse calls and throws a programming exception. The token is null only
   * when the index lies past the end of the list.
   */
  @Nullable
  private CdMdxToken doUnparseToken() {
    final CdMdxToken currentToken;
    if (--this.currentTokenIndex < 0)
      throw new CdProgrammingException("Parse/unparse inconsistency.");
    this.lastTokenParsed = this.currentTokenIndex;
    currentToken = this.currentTokenIndex < this.tokens.size() ? this.tokens.get(this.currentTokenIndex) : null;
    return currentToken;
  }

  /**
   * Returns the next visible token without consuming it, mostly as an error location. If only
   * invisible tokens remain it returns the last of them, and it returns null only when the cursor
   * is at the end.
   */
  @Nullable
  private CdMdxToken currentToken() {
    CdMdxToken token = null;
    for (int tokenPos = this.currentTokenIndex;
        tokenPos < this.tokens.size() && CdMdxTokenKind.isInvisible((token = this.tokens.get(tokenPos)).getKind()); tokenPos++) {
      // loop
    }
    return token;
  }

  /**
   * Kind of the next visible token, or null at end of input; many grammar branches read null as
   * the end of the statement.
   */
  @Nullable
  private CdMdxTokenKind peekNextTokenKind() {
    final CdMdxToken nextToken = peekNextToken(0);
    return nextToken == null ? null : nextToken.getKind();
  }

  /**
   * Finds the visible token `lookahead` places ahead without moving the cursor: 0 is the next
   * visible token, 1 the one after. For example, with raw tokens [blank, A, blank, B] from the
   * cursor, lookahead 1 skips both blanks and returns B. Returns null when fewer visible tokens
   * remain.
   */
  @Nullable
  private CdMdxToken peekNextToken(final int lookahead) {
    CdMdxToken lookAheadToken = null;
    CdMdxToken token;
    int ct = 0;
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

  /**
   * Nearest visible token before the cursor; if only invisible tokens precede the cursor, the
   * earliest of them is returned, and null at the very start. parseFactor0 uses it only to name
   * the token after which an expression is missing.
   */
  @Nullable
  private CdMdxToken prevToken() {
    CdMdxToken token = null;
    for (int tokenPos = this.currentTokenIndex - 1;
        (tokenPos > -1) && CdMdxTokenKind.isInvisible((token = this.tokens.get(tokenPos)).getKind()); tokenPos--) {
      // loop
    }
    return token;
  }

  /**
   * Loops until parseMdxStatement(true) returns null, which happens only when no visible token
   * remains.
   */
  private MdxScriptExpression parseMdxScript(final String name) throws CdMdxScannerException, MdxParserException {
    final List<MdxStatementExpression> statements = new ArrayList<>();
    for (;;) {
      final MdxStatementExpression statement = parseMdxStatement(true);
      if (statement == null) {
        break;
      }
      statements.add(statement);
    }
    return new MdxScriptExpression(name, statements);
  }

  /**
   * Dispatches on the first visible token. DRILLTHROUGH, CREATE, DEFINE_DEFAULT_MEMBER, DROP and
   * the run-command token are consumed and passed to their parsers. An annotation, WITH or SELECT
   * is pushed back, because parseSelect reads that token itself. Any other first token is an
   * unexpected statement, and a null result, meaning nothing visible remains, is an error unless
   * acceptEmptyStatement is set.
   */
  @Nullable
  private MdxStatementExpression parseMdxStatement(final boolean acceptEmptyStatement) throws CdMdxScannerException, MdxParserException {
    MdxStatementExpression statement = null;
    if (this.currentTokenIndex < this.tokens.size()) {
      final CdMdxToken token = parseToken(); // May be null.
      if (token != null) {
        if (CdMdxTokenKind.DRILLTHROUGH == token.getKind()) {
          statement = parseDrillthrough(token);
        }
        else if (CdMdxTokenKind.ANNOTATION == token.getKind() || CdMdxTokenKind.WITH == token.getKind() || CdMdxTokenKind.SELECT == token.getKind()) {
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

    /**
     * Reads what follows CREATE: an optional SESSION, then the object kind chooses the body
     * parser. SESSION is recorded for calculated members, sets and category objects; function,
     * measure, drillthrough-action and table-aggregator statements accept it but do not receive
     * it. STATIC is ambiguous: FUNCTION or NATIVE after it starts a function, otherwise a static
     * set.
     */
    private MdxStatementExpression parseCreateStatement(CdMdxToken createToken) throws CdMdxScannerException, MdxParserException {
        boolean sessionScoped;
        if (CdMdxTokenKind.SESSION == peekNextTokenKind()) {
            parseToken();
            sessionScoped = true;
        } else {
            sessionScoped = false;
        }
        CdMdxTokenKind nextTokenKind = peekNextTokenKind();
        if (CdMdxTokenKind.CALCULATED == nextTokenKind) {
            CdMdxToken calculatedToken = parseToken();
            parseToken(CdMdxTokenKind.MEMBER);
            MdxSelectCalcMember calcMember = parseCreateMemberBodyClause(true, -1, calculatedToken);
            return new MdxCreateCalcMemberStatementExpression(createToken, sessionScoped, calcMember);
        } else if (CdMdxTokenKind.MEMBER == nextTokenKind) {
            CdMdxToken memberToken = parseToken(CdMdxTokenKind.MEMBER);
            MdxSelectCalcMember calcMember = parseCreateMemberBodyClause(true, -1, memberToken);
            return new MdxCreateCalcMemberStatementExpression(createToken, sessionScoped, calcMember);
        } else if (CdMdxTokenKind.DRILLTHROUGH == nextTokenKind) {
            return parseCreateDrillthroughAction(createToken);
        } else if (CdMdxTokenKind.DYNAMIC == nextTokenKind
                || CdMdxTokenKind.STATIC == nextTokenKind
                || CdMdxTokenKind.SET == nextTokenKind) {
            // A plain SET without DYNAMIC is created with static evaluation here, while
            // parseSelectWithClauses gives a plain SET dynamic evaluation.
            boolean dynamicEvaluation = false;
            if (CdMdxTokenKind.DYNAMIC == nextTokenKind) {
                parseToken();
                dynamicEvaluation = true;
            } else if (CdMdxTokenKind.STATIC == nextTokenKind) {
                CdMdxToken tk = parseToken();
                dynamicEvaluation = false;
                if (isPeekNextTokenKindNativeOrFunction()) {
                    // The STATIC token would have been for a function
                    MdxSelectFunction function = parseCreateFunctionBodyClause(tk, true);
                    return new MdxCreateFunctionStatementExpression(createToken, function);
                }
            }
            // Reached after DYNAMIC, after a STATIC not followed by a function keyword, or
            // directly on SET; the SET keyword itself is mandatory.
            CdMdxToken setToken = parseToken(CdMdxTokenKind.SET);
            MdxSelectNamedSet set = parseCreateSetBodyClause(setToken, dynamicEvaluation);
            return new MdxCreateSetStatementExpression(createToken, sessionScoped, set);
        } else if (CdMdxTokenKind.CONST == nextTokenKind
                || CdMdxTokenKind.NATIVE == nextTokenKind
                || CdMdxTokenKind.FUNCTION == nextTokenKind) {
            CdMdxToken firstToken = parseToken();
            MdxSelectFunction function = parseCreateFunctionBodyClause(firstToken, true);
            return new MdxCreateFunctionStatementExpression(createToken, function);
        } else if (CdMdxTokenKind.CATEGORY == nextTokenKind) {
            CdMdxToken categoryToken = parseToken();
            CdMdxToken lookahead = peekNextToken(0);
            // hierarchy has no token kind of its own, so it is matched as a regular identifier
            // ignoring case.
            if (lookahead != null && lookahead.getKind() == CdMdxTokenKind.REGULAR_IDENTIFIER && lookahead.getLexeme().equalsIgnoreCase("hierarchy")) {
                parseToken(); // consume hierarchy keyword
                MdxSelectCategoryHierarchy categoryHierarchy = parseCreateCategoryHierarchyBodyClause(sessionScoped, categoryToken);
                return new MdxCreateCategoryHierarchyStatementExpression(createToken, categoryHierarchy);
            } else {
                // Without the hierarchy word the form is CATEGORY [CALCULATED] MEMBER name; a
                // member created here gets dynamic evaluation false.
                boolean calculated = false;
                CdMdxToken calculatedTk = peekNextToken(0);
                if (calculatedTk != null && calculatedTk.getKind() == CdMdxTokenKind.CALCULATED) {
                    parseToken(CdMdxTokenKind.CALCULATED); // consume calculated keyword
                    calculated = true;
                }
                parseToken(CdMdxTokenKind.MEMBER); // consume member keyword
                MdxSelectCategoryMember categoryMember = parseCreateCategoryMemberBodyClause(sessionScoped, categoryToken, false, calculated);
                return new MdxCreateCategoryMemberStatementExpression(createToken, categoryMember);
            }
        } else if (CdMdxTokenKind.MEASURE == nextTokenKind) {
            CdMdxToken memberToken = parseToken(CdMdxTokenKind.MEASURE);
            MdxSelectMeasure calcMember = parseCreateMeasureBodyClause(true, memberToken);
            return new MdxCreateMeasureStatementExpression(createToken, calcMember);
        } else if (CdMdxTokenKind.SET_TABLE_AGGREGATOR == nextTokenKind) {
            // SET_TABLE_AGGREGATOR takes a measure identifier and then a string token, which is
            // stored as the name.
            parseToken(CdMdxTokenKind.SET_TABLE_AGGREGATOR);
            MdxIdentifierExpression measureId = parseIdentifier();
            CdMdxStringToken name = (CdMdxStringToken) parseToken(CdMdxTokenKind.STRING);
            return new MdxSetTableAggregatorStatementExpression(createToken, measureId, name);
        } else if (nextTokenKind == null) {
            // A CREATE with nothing after it and a CREATE followed by an unknown kind report
            // different error codes.
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_CREATE_UNEXPECTED_EMPTY);
        } else {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_CREATE_UNEXPECTED_TYPE, nextTokenKind.getLexemeForError());
        }
    }

    /**
     * Grammar: DRILLTHROUGH ACTION name AS [MAXROWS n] RETURN item, item, ... [, TARGET =
     * identifier]. The action name must be one non-key part. After each comma a two-token
     * lookahead decides whether the target form applies, and the target ends the list.
     */
    private MdxStatementExpression parseCreateDrillthroughAction(CdMdxToken createToken) throws MdxParserException {
        parseToken(CdMdxTokenKind.DRILLTHROUGH);
        parseToken(CdMdxTokenKind.ACTION);
        MdxIdentifierExpression name = parseActionIdentifier();
        parseToken(CdMdxTokenKind.AS);
        MdxLongLiteralExpression maxRows;
        if (peekNextTokenKind() == CdMdxTokenKind.MAXROWS) {
            parseToken(CdMdxTokenKind.MAXROWS);
            CdMdxLongToken number = (CdMdxLongToken) parseToken(CdMdxTokenKind.LONG);
            maxRows = new MdxLongLiteralExpression(number);
        } else {
            maxRows = null;
        }
        parseToken(CdMdxTokenKind.RETURN);
        List<MdxDrillthroughReturnExpression> returnStatements = new ArrayList<>();
        MdxIdentifierExpression target = null;
        while (true) {
            MdxDrillthroughReturnExpression returnStatement = parseDrillthroughReturnExpression();
            returnStatements.add(returnStatement);
            if (peekNextTokenKind() == CdMdxTokenKind.COMMA) {
                parseToken(CdMdxTokenKind.COMMA);
                // The = test runs before the name test, so a return column named TARGET still
                // parses as a column: `, TARGET` alone is a return item, while `, TARGET = x` sets
                // the target. TARGET is matched ignoring case and must not be a key.
                CdMdxToken lookaheadEQ = peekNextToken(1);
                if (lookaheadEQ != null && CdMdxTokenKind.EQ.equals(lookaheadEQ.getKind())) {
                    CdMdxToken lookaheadTARGET = peekNextToken(0);
                    if (lookaheadTARGET != null
                            && CdMdxTokenKind.isIdentifier(lookaheadTARGET.getKind())) {
                        CdMdxIdentifierToken id = (CdMdxIdentifierToken) lookaheadTARGET;
                        if (!id.isKey() && id.getIdentifier().equalsIgnoreCase("TARGET")) {
                            parseToken(); // Consume TARGET
                            parseToken(CdMdxTokenKind.EQ);
                            target = parseIdentifier();
                            break;
                        }
                    }
                }
            } else {
                break;
            }
        }
        return new MdxCreateDrillthroughActionStatementExpression(createToken, name, maxRows, returnStatements, target);
    }

    /**
     * Action names must be a single part that is not a key; the key test runs first, so a one-part
     * key is reported at its last token.
     */
    private MdxIdentifierExpression parseActionIdentifier() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("action name");
        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_INVALID_ACTION_NAME, id.asMdx());
        }
        if (id.getPartCount() != 1) {
            throw new MdxParserException(id.getFirstToken(), CdMdxErrorCode.PARSE_INVALID_ACTION_NAME, id.asMdx());
        }
        return id;
    }

    /**
     * Only peeks; used after STATIC to choose between a static function and a static set.
     */
    private boolean isPeekNextTokenKindNativeOrFunction() {
        return CdMdxTokenKind.FUNCTION == peekNextTokenKind() || CdMdxTokenKind.NATIVE == peekNextTokenKind();
    }

    /**
     * The default member is any dotted identifier; its number of parts is not checked here.
     */
    private MdxStatementExpression parseDefineDefaultMemberStatement(CdMdxToken defineToken) throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("default member");
        return new MdxDefineDefaultMemberStatementExpression(defineToken, id);
    }

    /**
     * Reads what follows DROP: an optional SESSION, then `*` drops everything, or a keyword picks
     * the object kind followed by a comma-separated name list. SESSION is passed on only for
     * members, sets and category hierarchies.
     */
    private MdxStatementExpression parseDropStatement(CdMdxToken dropToken) throws MdxParserException {
        boolean sessionScoped;
        if (CdMdxTokenKind.SESSION == peekNextTokenKind()) {
            parseToken();
            sessionScoped = true;
        } else {
            sessionScoped = false;
        }

        CdMdxTokenKind nextTokenKind = peekNextTokenKind();
        if (CdMdxTokenKind.MULTIPLY == nextTokenKind) {
            CdMdxToken lastToken = parseToken(CdMdxTokenKind.MULTIPLY);
            return new MdxDropAllStatementExpression(dropToken, lastToken);
        } else if (CdMdxTokenKind.MEMBER == nextTokenKind) {
            parseToken(CdMdxTokenKind.MEMBER);
            List<MdxIdentifierExpression> ids = parseDropStatementIdentifiers("calc. member name");
            return new MdxDropCalcMemberStatementExpression(dropToken, sessionScoped, ids);
        } else if (CdMdxTokenKind.MEASURE == nextTokenKind) {
            parseToken(CdMdxTokenKind.MEASURE);
            List<MdxIdentifierExpression> ids = parseDropStatementIdentifiers("measure name");
            return new MdxDropMeasureStatementExpression(dropToken, ids);
        } else if (CdMdxTokenKind.SET == nextTokenKind) {
            parseToken(CdMdxTokenKind.SET);
            List<MdxNamedSetIdentifierExpression> ids = parseDropSetStatementIdentifiers();
            return new MdxDropSetStatementExpression(dropToken, sessionScoped, ids);
        } else if (CdMdxTokenKind.ACTION == nextTokenKind) {
            parseToken(CdMdxTokenKind.ACTION);
            List<MdxIdentifierExpression> ids = parseDropActionStatementIdentifiers();
            return new MdxDropActionStatementExpression(dropToken, ids);
        } else if (CdMdxTokenKind.FUNCTION == nextTokenKind) {
            parseToken(CdMdxTokenKind.FUNCTION);
            List<MdxIdentifierExpression> ids = parseDropStatementIdentifiers("function name");
            return new MdxDropFunctionStatementExpression(dropToken, ids);
        } else if (CdMdxTokenKind.CATEGORY == nextTokenKind) {
            CdMdxToken categoryToken = parseToken(CdMdxTokenKind.CATEGORY);
            peekNextToken(0);
            // The token after CATEGORY is consumed whatever it is and must be the word hierarchy
            // in any case; otherwise the error names the token found, or an empty string at end of
            // input.
            CdMdxToken hierarchyToken = parseToken();
            if (hierarchyToken != null && hierarchyToken.getKind() == CdMdxTokenKind.REGULAR_IDENTIFIER && hierarchyToken.getLexeme().equalsIgnoreCase("hierarchy")) {
                List<MdxIdentifierExpression> ids = parseDropStatementIdentifiers("category hierarchy name");
                return new MdxDropCategoryHierarchyStatementExpression(dropToken, sessionScoped, ids);
            } else {
                throw new MdxParserException(categoryToken, CdMdxErrorCode.PARSE_MISSING, "hierarchy", hierarchyToken != null ? hierarchyToken.getLexeme() : "");
            }
        } else if (nextTokenKind == null) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_DROP_UNEXPECTED_EMPTY);
        } else {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_DROP_UNEXPECTED_TYPE, nextTokenKind.getLexemeForError());
        }
    }

    /**
     * Reads one or more comma-separated identifiers; identifierInfo only labels errors, and the
     * names are not validated further.
     */
    private List<MdxIdentifierExpression> parseDropStatementIdentifiers(String identifierInfo) throws MdxParserException {
        List<MdxIdentifierExpression> ids = new ArrayList<>();
        ids.add(parseIdentifierX(identifierInfo));
        while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            ids.add(parseIdentifierX(identifierInfo));
        }
        return ids;
    }

    /**
     * Each name passes parseNamedSetIdentifier's rule: at most two parts, no key.
     */
    private List<MdxNamedSetIdentifierExpression> parseDropSetStatementIdentifiers() throws MdxParserException {
        List<MdxNamedSetIdentifierExpression> ids = new ArrayList<>();
        ids.add(parseNamedSetIdentifier());
        while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            ids.add(parseNamedSetIdentifier());
        }
        return ids;
    }

    /**
     * Each name passes parseActionIdentifier's single-part, non-key rule.
     */
    private List<MdxIdentifierExpression> parseDropActionStatementIdentifiers() throws MdxParserException {
        List<MdxIdentifierExpression> ids = new ArrayList<>();
        ids.add(parseActionIdentifier());
        while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            ids.add(parseActionIdentifier());
        }
        return ids;
    }

    /**
     * Grammar: run-command token, a regular-identifier command, value parameters, then a mandatory
     * semicolon kept on the statement. The outer loop also accepts parameters with no comma
     * between them, so `cmd a b;` gives two parameters. At end of input without a semicolon, the
     * next parameter parse fails with a missing-expression error, so the loop cannot run forever.
     */
    private MdxStatementExpression parseExecStatement(CdMdxToken execToken) throws MdxParserException {
        CdMdxToken commandToken = parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
        List<MdxExecCommandParamExpression> params = new ArrayList<>();
        while (peekNextTokenKind() != CdMdxTokenKind.SEMI_COLON) {
            params.add(parseExecCommandParamExpression());
            while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
                parseToken(CdMdxTokenKind.COMMA);
                params.add(parseExecCommandParamExpression());
            }
        }
        CdMdxToken semiColonToken = parseToken(CdMdxTokenKind.SEMI_COLON);
        return new MdxExecCommandStatementExpression(execToken, commandToken, params, semiColonToken);
    }

    private MdxExecCommandParamExpression parseExecCommandParamExpression() throws MdxParserException {
        MdxExpression expr = parseValueExpression();
        return new MdxExecCommandParamExpression(expr);
    }

    /**
     * Grammar: DRILLTHROUGH [MAXROWS n] select [RETURN item, ...], then more select extra clauses.
     * The select is parsed as top level, so it already consumes extra clauses written before
     * RETURN; those written after RETURN are parsed here and appended. A CELL PROPERTIES clause in
     * both places is refused as multiple cell-properties statements.
     */
    private MdxStatementExpression parseDrillthrough(CdMdxToken drillthroughToken) throws CdMdxScannerException, MdxParserException {
        MdxLongLiteralExpression maxRows;
        if (peekNextTokenKind() == CdMdxTokenKind.MAXROWS) {
            parseToken(CdMdxTokenKind.MAXROWS);
            // parseToken(LONG) has already checked the kind, so the cast matches the token.
            CdMdxLongToken number = (CdMdxLongToken) parseToken(CdMdxTokenKind.LONG);
            maxRows = new MdxLongLiteralExpression(number);
        } else {
            maxRows = null;
        }
        MdxStatementExpression select = parseSelect(false, true);
        List<MdxDrillthroughReturnExpression> returnStatements = new ArrayList<>();
        if (peekNextTokenKind() == CdMdxTokenKind.RETURN) {
            parseToken(CdMdxTokenKind.RETURN);
            while (true) {
                MdxDrillthroughReturnExpression returnStatement = parseDrillthroughReturnExpression();
                returnStatements.add(returnStatement);
                if (peekNextTokenKind() == CdMdxTokenKind.COMMA) {
                    parseToken(CdMdxTokenKind.COMMA);
                } else {
                    break;
                }
            }
        }
        if (select instanceof MdxSelectStatementExpression select_) {
            List<MdxSelectCellPropertyListClause> cellPropertyListClauses = new ArrayList<>();
            List<MdxSelectExtraAxisClause> extraAxisClauses = new ArrayList<>();
            List<MdxSelectFilterByClause> filterByClauses = new ArrayList<>();
            List<MdxSelectTidyPostProcessorClause> tidyPostProcessorClauses = new ArrayList<>();
            parseExtraClauses(cellPropertyListClauses, extraAxisClauses, filterByClauses, tidyPostProcessorClauses);
            if (!cellPropertyListClauses.isEmpty()
                    && select_.getCellPropertyListClause() != null) {
                throw new MdxParserException(
                        cellPropertyListClauses.getFirst().getFirstToken(),
                        CdMdxErrorCode.PARSE_NOT_SUPPORTED,
                        "multiple CELL PROPERTIES statements"
                );
            }
            select_.addExtraClauses(cellPropertyListClauses, extraAxisClauses, filterByClauses, tidyPostProcessorClauses);
        }
        return new MdxDrillthroughStatementExpression(drillthroughToken, maxRows, select, returnStatements);
    }

    // Expression: Return
    private MdxDrillthroughReturnExpression parseDrillthroughReturnExpression() throws MdxParserException {
        MdxIdentifierExpression identifier = null;

        if(peekNextTokenKind() == CdMdxTokenKind.CELL) {
            CdMdxToken cellToken = parseToken(CdMdxTokenKind.CELL);
            CdMdxIdentifierToken cellTokenAsIdPart = new CdMdxRegularIdentifierToken(cellToken.getLocation(), "Cell");
            identifier = new MdxIdentifierExpression(cellTokenAsIdPart);
        }

        // Any token that is neither CELL nor an identifier cannot start a return item.
        if((identifier == null) && (!CdMdxTokenKind.isIdentifier(peekNextTokenKind()))) {
            throw new MdxParserException(peekNextToken(0), CdMdxErrorCode.PARSE_UNEXPECTED_RETURN_ID);
        }

        if(identifier == null) {
            identifier = parseIdentifierOnly();
        }

        if(peekNextTokenKind() == CdMdxTokenKind.OPEN_PAREN) {
            if( (identifier.getPartCount() > 1)
             || identifier.isLastPartDefinedAsKey()
             || identifier.isDelimited()
            ) {
                throw new MdxParserException(peekNextToken(0), CdMdxErrorCode.PARSE_UNEXPECTED_RETURN_NAME);
            }

            String name = identifier.getFirstToken().getIdentifier();

            List<MdxExpression> arguments = new ArrayList<>();

            CdMdxToken openParen = parseToken(CdMdxTokenKind.OPEN_PAREN);

            // An empty `()` is allowed and leaves the argument list empty.
            if(peekNextTokenKind() != CdMdxTokenKind.CLOSE_PAREN) {
                parseDrillthroughArgumentReturnExpressions(arguments);
            }

            CdMdxToken closeParen = parseToken(CdMdxTokenKind.CLOSE_PAREN);

            CdMdxStringToken userDefinedNameToken = null;
            if(peekNextTokenKind() == CdMdxTokenKind.AS) {
                parseToken(CdMdxTokenKind.AS);
                // The label after AS must be a string token; any other kind fails as a missing
                // token.
                userDefinedNameToken = (CdMdxStringToken)parseToken(CdMdxTokenKind.STRING);
            }

            return new MdxDrillthroughFunctionReturnExpression(identifier, name, openParen, arguments, closeParen, userDefinedNameToken);
        }

        CdMdxStringToken userDefinedNameToken = null;

        if(peekNextTokenKind() == CdMdxTokenKind.AS) {
            parseToken(CdMdxTokenKind.AS);
            userDefinedNameToken = (CdMdxStringToken)parseToken(CdMdxTokenKind.STRING);
        }

        return new MdxDrillthroughIdentifierReturnExpression(identifier, userDefinedNameToken);
    }

    /**
     * At least one argument; each is a full value expression, and commas separate them.
     */
    private void parseDrillthroughArgumentReturnExpressions(List<MdxExpression> arguments) throws MdxParserException {
        for(;;) {
            parseDrillthroughArgumentReturnExpression(arguments);

            if(peekNextTokenKind() != CdMdxTokenKind.COMMA) {
                break;
            }

            parseToken(CdMdxTokenKind.COMMA);
        }
    }

    private void parseDrillthroughArgumentReturnExpression(List<MdxExpression> arguments) throws MdxParserException {
        MdxExpression expression = parseValueExpression();
        arguments.add(expression);
    }

    // SELECT
    private MdxStatementExpression parseSelect(boolean nested, boolean nonVisual) throws CdMdxScannerException, MdxParserException {
        CdMdxToken firstToken = parseToken();

        if(firstToken == null) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_WITH_SELECT);
        }

        if(CdMdxTokenKind.ANNOTATION == firstToken.getKind()) {
            // The annotation token is pushed back so parseAnnotations can read it with its own
            // kind check.
            unparseToken();
            List<MdxAnnotation> annotations = parseSelectAnnotations();
            return parseSelect(nested, nonVisual, annotations, parseToken());
        }

        return parseSelect(nested, nonVisual, null, firstToken);
    }

    /**
     * Grammar: [WITH clauses] SELECT axes FROM cube-or-subselect [WHERE slicer], then, at top
     * level only, extra clauses in any order. nested marks a sub-select: WITH is refused, axes
     * take no NON EMPTY, no dimension properties and no string names, and no extra clause is read,
     * so those fields stay null.
     */
    private MdxStatementExpression parseSelect(boolean nested, boolean nonVisual,
                                               @Nullable List<MdxAnnotation> annotations,
                                               @Nullable CdMdxToken firstToken) throws CdMdxScannerException, MdxParserException {
        if(firstToken == null) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_WITH_SELECT);
        }

        List<MdxSelectWithClause> withClauses = null;
        if(CdMdxTokenKind.WITH == firstToken.getKind()) {
            if(nested) {
                throw new MdxParserException(firstToken, CdMdxErrorCode.PARSE_UNEXPECTED_WITH_SUB_SELECTED);
            }

            withClauses = parseSelectWithClauses();
            // After the WITH clauses, SELECT is mandatory.
            parseToken(CdMdxTokenKind.SELECT);
        } else if(CdMdxTokenKind.SELECT != firstToken.getKind()) {
            throw new MdxParserException(firstToken, CdMdxErrorCode.PARSE_MISSING_WITH_SELECT);
        }

        List<MdxSelectQueryAxisClause> queryAxisClauses = parseSelectQueryAxisClauses(nested);

        parseToken(CdMdxTokenKind.FROM);

        // The token after FROM decides between a cube name and a sub-select.
        MdxExpression subSelectClause = parseSubSelectClause();

        MdxSelectSlicerAxisClause slicerAxisClause = null;
        if(CdMdxTokenKind.WHERE == peekNextTokenKind()) {
            slicerAxisClause = parseSelectSlicerAxisClause();
        }

        MdxSelectCellPropertyListClause cellPropertyListClause;
        MdxSelectExtraAxisClauses extraAxisClauses;
        MdxSelectFilterByClauses filterByClauses;
        MdxSelectTidyPostProcessorClauses tidyPostProcessorClauses;

        // Clauses are collected into lists first; an empty list becomes a null field, so an absent
        // clause reads as null on the statement.
        if(!nested) {
            List<MdxSelectCellPropertyListClause> cellPropertyListClauses_ = new ArrayList<>();
            List<MdxSelectExtraAxisClause> extraAxisClauses_ = new ArrayList<>();
            List<MdxSelectFilterByClause> filterByClauses_ = new ArrayList<>();
            List<MdxSelectTidyPostProcessorClause> tidyPostProcessorClauses_ = new ArrayList<>();

            parseExtraClauses(cellPropertyListClauses_, extraAxisClauses_, filterByClauses_, tidyPostProcessorClauses_);

            if(!cellPropertyListClauses_.isEmpty()) {
                // Only the first cell properties clause is kept; parseExtraClauses has already
                // refused a second one.
                cellPropertyListClause = cellPropertyListClauses_.getFirst();
            } else {
                cellPropertyListClause = null;
            }

            if(!extraAxisClauses_.isEmpty()) {
                extraAxisClauses = new MdxSelectExtraAxisClauses(extraAxisClauses_);
            } else {
                extraAxisClauses = null;
            }

            if(!filterByClauses_.isEmpty()) {
                filterByClauses = new MdxSelectFilterByClauses(filterByClauses_);
            } else {
                filterByClauses = null;
            }

            if(!tidyPostProcessorClauses_.isEmpty()) {
                tidyPostProcessorClauses = new MdxSelectTidyPostProcessorClauses(tidyPostProcessorClauses_);
            }  else {
                tidyPostProcessorClauses = null;
            }
        } else {
            cellPropertyListClause = null;
            extraAxisClauses = null;
            filterByClauses = null;
            tidyPostProcessorClauses = null;
        }

        return new MdxSelectStatementExpression(this.mdx, firstToken, nonVisual, withClauses, annotations, queryAxisClauses,
                                                slicerAxisClause, subSelectClause,
                                                cellPropertyListClause, filterByClauses,
                                                extraAxisClauses, tidyPostProcessorClauses);
    }

    /**
     * Loops while the next token starts an extra clause: AXIS, FILTERBY, TIDYPOSTPROCESSOR, CELL
     * or PROPERTIES. Clauses may repeat and interleave, except that a second cell properties
     * clause is refused. The lists are filled in place so a caller can merge them into an existing
     * select, as parseDrillthrough does.
     */
    private void parseExtraClauses(List<MdxSelectCellPropertyListClause> cellPropertyListClauses,
                                   List<MdxSelectExtraAxisClause> extraAxisClauses,
                                   List<MdxSelectFilterByClause> filterByClauses,
                                   List<MdxSelectTidyPostProcessorClause> tidyPostProcessorClauses) throws MdxParserException {
        for (CdMdxTokenKind kind = peekNextTokenKind();
            (kind == CdMdxTokenKind.AXIS) || (kind == CdMdxTokenKind.FILTERBY) || (kind == CdMdxTokenKind.TIDYPOSTPROCESSOR) ||  (CdMdxTokenKind.CELL == peekNextTokenKind()) || (CdMdxTokenKind.PROPERTIES == peekNextTokenKind());
             kind = peekNextTokenKind()) {
            if(kind == CdMdxTokenKind.AXIS) {
                MdxSelectExtraAxisClause clause = parseExtraAxisClause();
                extraAxisClauses.add(clause);
            } else if(kind == CdMdxTokenKind.FILTERBY) {
                MdxSelectFilterByClause clause = parseSelectFilterByClause();
                filterByClauses.add(clause);
            } else if(kind == CdMdxTokenKind.TIDYPOSTPROCESSOR) {
                MdxSelectTidyPostProcessorClause clause = parseSelectTidyPostProcessorClause();
                tidyPostProcessorClauses.add(clause);
            } else {
                if(!cellPropertyListClauses.isEmpty()) {
                    throw new MdxParserException(peekNextToken(0), CdMdxErrorCode.PARSE_NOT_SUPPORTED, "multiple CELL PROPERTIES statements");
                }

                MdxSelectCellPropertyListClause cellPropertyListClause = parseSelectCellPropertyListClause();
                cellPropertyListClauses.add(cellPropertyListClause);
            }
        }
    }

    // SELECT Clause: Extra Axis
    private MdxSelectExtraAxisClause parseExtraAxisClause() throws MdxParserException {
        CdMdxToken axis = parseToken(CdMdxTokenKind.AXIS);

        MdxSelectAxisName axisName = parseSelectAxisName(false, -1);

        CdMdxToken nonEmpty;
        if(CdMdxTokenKind.NON == peekNextTokenKind()) {
            nonEmpty = parseToken(CdMdxTokenKind.NON);
            parseToken(CdMdxTokenKind.EMPTY);
        } else {
            nonEmpty = null;
        }

        MdxExpression expression = parseExpression();

        MdxSelectDimensionPropertyListClause dimensionPropertyListClause;
        if((CdMdxTokenKind.DIMENSION == peekNextTokenKind()) || (CdMdxTokenKind.PROPERTIES == peekNextTokenKind())) {
            dimensionPropertyListClause = parseSelectDimensionPropertyListClause();
        } else {
            dimensionPropertyListClause = null;
        }

        return new MdxSelectExtraAxisClause(axis, axisName, nonEmpty, expression, dimensionPropertyListClause);
    }

    // SELECT Clause: Filter By
    private MdxSelectFilterByClause parseSelectFilterByClause() throws MdxParserException {
        CdMdxToken filterBy = parseToken(CdMdxTokenKind.FILTERBY);

        MdxExpression expression = parseExpression();

        return new MdxSelectFilterByClause(filterBy, expression);
    }

    // SELECT Clause: Tidy Post Processor
    private MdxSelectTidyPostProcessorClause parseSelectTidyPostProcessorClause() throws MdxParserException {
        CdMdxToken tidyPostProcessor = parseToken(CdMdxTokenKind.TIDYPOSTPROCESSOR);

        CdMdxToken addToResult = (peekNextTokenKind() == CdMdxTokenKind.ADD_TO_RESULT)
            ? parseToken(CdMdxTokenKind.ADD_TO_RESULT) : null;

        // The name is only peeked here so that parseFunctionCall can consume it as the call name.
        CdMdxToken tk = peekNextToken(0);
        if(tk == null) {
            throw new MdxParserException(tidyPostProcessor, CdMdxErrorCode.PARSE_MISSING_TIDY_POST_PROCESSOR_NAME);
        }
        if(!CdMdxTokenKind.isIdentifier(tk.getKind())) {
            throw new MdxParserException(tk, CdMdxErrorCode.PARSE_UNEXPECTED_TIDY_POST_PROCESSOR_NAME, tk.getLexeme());
        }
        CdMdxIdentifierToken name = (CdMdxIdentifierToken)tk;

        if(!isTidyPostProcessorName(name)) {
            throw new MdxParserException(name, CdMdxErrorCode.PARSE_UNKNOWN_TIDY_POST_PROCESSOR, name.getLexeme());
        }

        try {
            setInTidyPostProcessor();

            // A null first argument selects regular notation for the call.
            MdxExpression tidyPostProcessorCall = parseFunctionCall(null);

            return new MdxSelectTidyPostProcessorClause(tidyPostProcessor, addToResult, tidyPostProcessorCall);
        } catch (MdxParserException exception) {
            if(exception.isCausedBy(CdMdxErrorCode.PARSE_UNKNOWN_FUNCTION_PROPERTY)) {
                throw new MdxParserException(name, CdMdxErrorCode.PARSE_UNKNOWN_TIDY_POST_PROCESSOR, name.getLexeme());
            } else {
                throw exception;
            }
        } finally {
            unsetInTidyPostProcessor();
        }
    }

    private void setInTidyPostProcessor() {
        inTidyPostProcessor = true;
    }

    private void unsetInTidyPostProcessor() {
        inTidyPostProcessor = false;
    }

    /**
     * Allows Prop, User and DebugTableAggregator, which are all the types parseAnnotation can
     * produce.
     */
    private List<MdxAnnotation> parseSelectAnnotations() throws MdxParserException {
        return parseAnnotations(MdxAnnotationType.Prop, MdxAnnotationType.User, MdxAnnotationType.DebugTableAggregator);
    }

    // Annotations
    private List<MdxAnnotation> parseAnnotations(MdxAnnotationType... expected) throws MdxParserException {
        List<MdxAnnotation> annotations = new ArrayList<>();

        while(peekNextTokenKind() == CdMdxTokenKind.ANNOTATION) {
            annotations.add(parseAnnotation(expected));
        }

        return annotations;
    }

    /**
     * Dispatches on the annotation name, compared ignoring case with the enum constant names; each
     * parsed annotation is then checked against the allowed types, and an unknown name fails with
     * that name in the message.
     */
    private MdxAnnotation parseAnnotation(MdxAnnotationType... expected) throws MdxParserException {
        CdMdxAnnotationToken token = (CdMdxAnnotationToken)parseToken(CdMdxTokenKind.ANNOTATION);
        String tokenName = token.getName();

        if(MdxAnnotationType.Prop.name().equalsIgnoreCase(tokenName)) {
            return expectedAnnotation(token, parsePropAnnotation(token), expected);
        }

        if(MdxAnnotationType.User.name().equalsIgnoreCase(tokenName)) {
            return expectedAnnotation(token, parseUserAnnotation(token), expected);
        }

        if(MdxAnnotationType.DebugTableAggregator.name().equalsIgnoreCase(tokenName)) {
            return expectedAnnotation(token, parseDebugTableAggregatorAnnotation(token), expected);
        }

        throw new MdxParserException(token, CdMdxErrorCode.PARSE_UNKNOWN_ANNOTATION, tokenName);
    }

    /**
     * Grammar: Prop(name.part = value). The dotted name must be a known property that is not
     * read-only. The value may be a boolean, string, long, double or a bare enum constant. Strings
     * contribute their unquoted value and other tokens their lexeme; the description converts that
     * text, and a conversion failure becomes a type error that carries the failure's message.
     */
    private MdxPropAnnotation parsePropAnnotation(CdMdxAnnotationToken token) throws MdxParserException {
        parseToken(CdMdxTokenKind.OPEN_PAREN);

        MdxIdentifierExpression propNameExpr = parseAnnotationPropName();
        String propName = propNameExpr.asParsedString();

        OlapPropertyDescription description = OlapPropertyDescriptions.getDescription(propName);
        if(description == null) {
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_PROP_ANNOTATION_UNKNOWN, propName);
        }

        if(description.getAccessType() == OlapPropertyAccessType.READ) {
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_PROP_ANNOTATION_READ_ONLY, propName);
        }

        parseToken(CdMdxTokenKind.EQ);

        CdMdxToken valueToken = parseToken(true, description,
                                           CdMdxTokenKind.TRUE, CdMdxTokenKind.FALSE, CdMdxTokenKind.STRING,
                                           CdMdxTokenKind.LONG, CdMdxTokenKind.DOUBLE);

        String value;
        if(valueToken instanceof CdMdxStringToken) {
            value = ((CdMdxStringToken)valueToken).getValue();
        } else {
            // For TRUE, FALSE, numbers and enum words the raw lexeme is given to the converter.
            value = valueToken.getLexeme();
        }

        OlapProperty property;
        try {
            property = description.asPropertyFromString("mdx", value);
        } catch (OlapConfigurationException ex) {
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_PROP_ANNOTATION_TYPE, propName, ex.getMessage());
        }

        parseToken(CdMdxTokenKind.CLOSE_PAREN);

        return new MdxPropAnnotation(property);
    }

    /**
     * Every part must be a regular identifier, so delimited or keyword parts are refused; at least
     * one part is required.
     */
    private MdxIdentifierExpression parseAnnotationPropName() throws MdxParserException {
        List<CdMdxIdentifierToken> parts = new ArrayList<>();

        for(;;) {
            parts.add((CdMdxIdentifierToken)parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER));
            if(peekNextTokenKind() != CdMdxTokenKind.DOT) {
                break;
            }
            parseToken(CdMdxTokenKind.DOT);
        }

        return new MdxIdentifierExpression(parts);
    }

    /**
     * Grammar: User(name [= 'value'], ...). Only a role parameter, matched ignoring case, reads =
     * and a string; any other name is consumed with nothing after it. The annotation fails unless
     * a role was given, and with two role entries the last value wins.
     */
    private MdxUserAnnotation parseUserAnnotation(CdMdxAnnotationToken token) throws MdxParserException {
        String roleName = null;

        parseToken(CdMdxTokenKind.OPEN_PAREN);

        for(;;) {
            CdMdxRegularIdentifierToken tokenName = parseAnnotationName(token);

            String name = tokenName.getIdentifier();
            if("role".equalsIgnoreCase(name)) {
                parseToken(CdMdxTokenKind.EQ);
                roleName = parseAnnotationString(tokenName);
            }

            if(CdMdxTokenKind.COMMA != peekNextTokenKind()) {
                break;
            }

            parseToken(CdMdxTokenKind.COMMA);
        }

        parseToken(CdMdxTokenKind.CLOSE_PAREN);

        if(roleName == null) {
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_USER_ANNOTATION_MISSING_ROLE_NAME);
        }

        return new MdxUserAnnotation(roleName);
    }

  /**
   * Takes an empty pair of parentheses and nothing else.
   */
  private MdxDebugTableAggregatorAnnotation parseDebugTableAggregatorAnnotation(CdMdxAnnotationToken token) throws MdxParserException {
    parseToken(CdMdxTokenKind.OPEN_PAREN);
    parseToken(CdMdxTokenKind.CLOSE_PAREN);
    return new MdxDebugTableAggregatorAnnotation();
  }

  /**
   * When no regular identifier follows, the error names the annotation and not the token found.
   */
  private CdMdxRegularIdentifierToken parseAnnotationName(CdMdxAnnotationToken token) throws MdxParserException {
    if (CdMdxTokenKind.REGULAR_IDENTIFIER == peekNextTokenKind()) {
      return (CdMdxRegularIdentifierToken) parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
    }
    throw new MdxParserException(token, CdMdxErrorCode.PARSE_MISSING_PARAM_FOR_ANNOTATION, token.getName());
  }

  /**
   * Returns the unquoted string value; a missing string is reported against the parameter name.
   */
  private String parseAnnotationString(CdMdxRegularIdentifierToken tokenName) throws MdxParserException {
    if (peekNextTokenKind() == CdMdxTokenKind.STRING) {
      final CdMdxStringToken token = (CdMdxStringToken) parseToken(CdMdxTokenKind.STRING);
      return token.getValue();
    }
    throw new MdxParserException(tokenName, CdMdxErrorCode.PARSE_MISSING_STRING_VALUE_FOR_ANNOTATION_PARAM, tokenName.getIdentifier());
  }

  /**
   * A null or empty expected list accepts every type; otherwise the annotation's type must be
   * listed, and the error lists the allowed names.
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
   * Joins the names with commas, e.g. Prop,User,DebugTableAggregator for select annotations, and
   * gives not-available for an empty list.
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

  /**
   * Grammar: CELL PROPERTIES id, ... or PROPERTIES id, .... Each property is one non-key
   * identifier token; dotted names are not read, so a dot after a name ends the clause.
   */
  private MdxSelectCellPropertyListClause parseSelectCellPropertyListClause() throws MdxParserException {
    final List<MdxIdentifierExpression> properties = new ArrayList<>();
    final CdMdxToken cellProperties;
    if (CdMdxTokenKind.CELL == peekNextTokenKind()) {
      cellProperties = parseToken(CdMdxTokenKind.CELL);
      parseToken(CdMdxTokenKind.PROPERTIES);
    } else if (CdMdxTokenKind.PROPERTIES == peekNextTokenKind()) {
      cellProperties = parseToken(CdMdxTokenKind.PROPERTIES);
    } else {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CELL_PROPERTIES);
    }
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

  /**
   * Consumes exactly one token; end of input, a non-identifier and a key identifier each have
   * their own error code.
   */
  private MdxIdentifierExpression parseCellPropertiesIdentifier() throws MdxParserException {
    final CdMdxToken token = parseToken();
    if (token == null) {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CELL_PROPERTIES_ID);
    }
    if (!CdMdxTokenKind.isIdentifier(token.getKind())) {
      throw new MdxParserException(token, CdMdxErrorCode.PARSE_MISSING_CELL_PROPERTIES_ID_X, token.getKind());
    }
    final CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;
    if (id.isKey()) {
      throw new MdxParserException(id, CdMdxErrorCode.PARSE_UNEXPECTED_CELL_PROPERTIES_ID_KEY, id.getLexeme());
    }
    return new MdxIdentifierExpression(id);
  }

  /**
   * Reads WITH definitions until the next token starts none of them, usually SELECT, and requires
   * at least one. It accepts function declarations, members with or without CALCULATED or MEMBER,
   * sets with DYNAMIC or STATIC, category hierarchies and members, and measures; a bare identifier
   * starts a member with no keyword. The three member forms share one declaration-order counter,
   * 0, 1, 2, ... in text order. CELL definitions are refused as not supported.
   */
  private List<MdxSelectWithClause> parseSelectWithClauses() throws CdMdxScannerException, MdxParserException {
    List<MdxSelectWithClause> clauses = new ArrayList<>();
    CdMdxToken calculated;
    CdMdxToken member;
    CdMdxToken set;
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
        // A plain SET defaults to dynamic evaluation in this clause.
        boolean dynamicEvaluation = true;
        CdMdxToken tk = null;
        if (CdMdxTokenKind.DYNAMIC == nextTokenKind) {
          tk = parseToken();
          dynamicEvaluation = true;
        } else if (CdMdxTokenKind.STATIC == nextTokenKind) {
          tk = parseToken();
          dynamicEvaluation = false;
        }
        // STATIC followed by FUNCTION or NATIVE declares a static function instead of a set.
        if ((tk != null) && (CdMdxTokenKind.STATIC == tk.getKind()) && isPeekNextTokenKindNativeOrFunction()) {
          final MdxSelectFunction function = parseCreateFunctionBodyClause(tk, false);
          clauses.add(function);
        } else {
          set = parseToken(CdMdxTokenKind.SET);
          clauses.add(parseCreateSetBodyClause(set, dynamicEvaluation));
        }
      } else if (CdMdxTokenKind.CATEGORY == nextTokenKind) {
        CdMdxToken categoryToken = parseToken();

        final CdMdxToken lookahead = peekNextToken(0);
        if (lookahead != null
          && lookahead.getKind() == CdMdxTokenKind.REGULAR_IDENTIFIER
          && lookahead.getLexeme().equalsIgnoreCase("hierarchy")) {

          parseToken(); // hierarchy
          clauses.add(parseCreateCategoryHierarchyBodyClause(false, categoryToken));
        } else {
          // Category members default to dynamic evaluation here, whereas the CREATE form passes
          // false.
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

          parseToken(CdMdxTokenKind.MEMBER); // must be next
          clauses.add(parseCreateCategoryMemberBodyClause(false, categoryToken, dynamic2, calculated2));
        }
      } else if (CdMdxTokenKind.MEASURE == nextTokenKind) {
        CdMdxToken measure = parseToken(CdMdxTokenKind.MEASURE);
        clauses.add(parseCreateMeasureBodyClause(false, measure));
      } else {
        // A bare identifier is taken as a member name without the MEMBER keyword; the member's
        // first token then comes from that identifier.
        if (CdMdxTokenKind.isIdentifier(nextTokenKind)) {
          clauses.add(parseCreateMemberBodyClause(false, calcMemberDeclarationOrder++, null));
        } else {
          break;
        }
      }
    }
    if (clauses.isEmpty()) {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_MEMBER_SET_WITH);
    }
    return clauses;
  }

  /**
   * Slides a three-token window over the visible tokens and records the identifier of every
   * FUNCTION identifier ( sequence, so a function used before its declaration in the same text is
   * still recognised. For example `FUNCTION f(x) AS ...` adds f, while `FUNCTION [f](x)` adds
   * nothing because a delimited name is not a regular identifier. The very last raw token is not
   * examined.
   */
  private void setupForwardDeclaredFunctions() {
    CdMdxToken tk2 = null;
    CdMdxToken tk1 = null;
    CdMdxToken tk0 = null;

    int pos = 0;
    while (pos < tokens.size() - 1) {
      CdMdxToken tk = tokens.get(pos++);
      if (CdMdxTokenKind.isInvisible(tk.getKind())) {
        // ignore
      } else {
        tk2 = tk1;
        tk1 = tk0;
        tk0 = tk;
        if (tk2 != null && CdMdxTokenKind.FUNCTION == tk2.getKind()
          && CdMdxTokenKind.REGULAR_IDENTIFIER == tk1.getKind()
          && CdMdxTokenKind.OPEN_PAREN == tk0.getKind()) {

          forwardDeclaredFunctions.add(((CdMdxRegularIdentifierToken) tk1).getIdentifier());
        }
      }
    }
  }

  /**
   * Grammar: name AS formula [, properties]; the formula may be a quoted MDX string, handled by
   * parseNestedExpression. When set is null the name's first token becomes the first token of the
   * result.
   */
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
    return new MdxSelectNamedSet(set != null ? set : id.getFirstToken(), id, formula, dynamicEvaluation, properties);
  }

  /**
   * Reads NAME = 'string' pairs separated by commas. Only DISPLAY_FOLDER and DESCRIPTION, in any
   * case, are allowed, and a repeated one replaces the earlier value. lastToken, the final string
   * token, is stored as the end of the clause.
   */
  private MdxSelectSetProperties parseSetProperties() throws MdxParserException {
    CdMdxToken lastToken;
    CdMdxToken displayFolder = null;
    CdMdxToken description = null;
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

  /**
   * Accepts one or two parts, e.g. a or a.b, with a non-key last part; anything longer is an
   * invalid set name.
   */
  private MdxNamedSetIdentifierExpression parseNamedSetIdentifier() throws MdxParserException {
    final MdxIdentifierExpression id = parseIdentifierX("named set name");
    if ((id.getPartCount() <= 2) && !id.isLastPartDefinedAsKey()) {
      return new MdxNamedSetIdentifierExpression(id);
    }
    throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_NAME_SET_NAME, id.asMdx());
  }

  /**
   * Used after AS inside an expression: only a single non-key part is allowed.
   */
  private MdxIdentifierExpression parseAsNamedSetIdentifier() throws MdxParserException {
    final MdxIdentifierExpression id = parseIdentifierX("as named set name");
    if ((id.getPartCount() <= 1) && !id.isLastPartDefinedAsKey()) {
      return id;
    }
    throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_NAME_SET_NAME, id.asMdx());
  }

  /**
   * Turns the keyword order of a function declaration into three flags, then parses the rest.
   * Accepted orders: FUNCTION [CONST|STATIC] name, CONST|STATIC [NATIVE] FUNCTION name, and NATIVE
   * [CONST|STATIC] FUNCTION name. The FUNCTION-first form returns before the shared FUNCTION read
   * and is never native.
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
      // Any other first token is reported as that keyword missing.
      throw new MdxParserException(firstToken, CdMdxErrorCode.PARSE_MISSING, firstToken.getLexeme());
    }
    parseToken(CdMdxTokenKind.FUNCTION);
    return parseCreateFunctionBodyClause(firstToken, createStatement, isConstant, isStatic, isNative);
  }

  /**
   * Parses name ( args ) AS body [, properties] and adds the name to declaredFunctions only after
   * body and properties parse. In a CREATE the name must not be a regular function or an already
   * declared one; in a WITH clause any known or declared function name is a duplicate, but forward
   * declarations are ignored because the pre-scan records this very declaration. A CONST function
   * must take no argument, and the current name and arguments are cleared in finally even when
   * parsing fails.
   */
  private MdxSelectFunction parseCreateFunctionBodyClause(CdMdxToken firstToken, boolean createStatement, boolean isConstant, boolean isStatic, boolean isNative) throws MdxParserException {
    final MdxIdentifierExpression name = parseCreateFunctionBodyClause$name();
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
    if (isConstant && !argNames.isEmpty()) {
      throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_CONST_FUNCTION_ARGS, name.asMdx());
    }
    parseToken(CdMdxTokenKind.AS);
    try {
      this.currentDeclaredFunctionName = name.getLastPartAsString();
      this.currentDeclaredFunctionArguments = argNames;
      final MdxExpression body = parseCreateFunctionBodyClause$body(createStatement, this.currentDeclaredFunctionName, this.currentDeclaredFunctionArguments, isNative);
      final MdxSelectFunctionProperties properties = parseFunctionProperties(createStatement, isConstant, isStatic);
      this.declaredFunctions.add(name.getLastPartAsString());
      return new MdxSelectFunction(firstToken, isConstant, isStatic, name, argNames, body, properties);
    } finally {
      this.currentDeclaredFunctionName = null;
      this.currentDeclaredFunctionArguments = null;
    }
  }

    /**
     * A non-native body is one value expression. The native path reads raw tokens with
     * doParseToken, because parseToken would skip the comment; the body records whether it came
     * from a WITH clause through !createStatement, and end of input reports a missing comment at
     * eof.
     */
    private MdxExpression parseCreateFunctionBodyClause$body(boolean createStatement, String functionName, List<MdxFunctionTypedArgExpression> args, boolean isNative) throws MdxParserException {
        if (!isNative) {
            return parseValueExpression();
        }
        // a native body is given as a comment, only invisible tokens may precede it
        CdMdxToken token;
        while ((token = doParseToken()) != null) {
            if (!CdMdxTokenKind.isInvisible(token.getKind())) {
                throw new MdxParserException(token, CdMdxErrorCode.PARSE_MISSING, CdMdxTokenKind.COMMENT.getLexemeForError(), token.getLexeme());
            }
            if (CdMdxTokenKind.COMMENT == token.getKind()) {
                return new MdxFunctionNativeBodyExpression(!createStatement, functionName, args, token);
            }
        }
        throw new MdxParserException(null, CdMdxErrorCode.PARSE_MISSING, CdMdxTokenKind.COMMENT.getLexemeForError(), "eof");
    }

    /**
     * Only CONST and STATIC functions take properties; other functions return null without reading
     * any comma. Each property is `, NAME = value` with NAME being CUBE, as keyword or identifier,
     * or CACHED. CUBE needs a one-part non-key identifier, CACHED a TRUE or FALSE literal, and a
     * repeated property replaces the earlier one.
     */
    @Nullable
    private MdxSelectFunctionProperties parseFunctionProperties(boolean createStatement, boolean isConstant, boolean isStatic) throws MdxParserException {
        if (!isConstant && !isStatic) {
            return null;
        }
        CdMdxToken cubeNameTk = null;
        String cubeName = null;
        CdMdxToken cachedTk = null;
        Boolean cached = null;
        while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            String prop;
            CdMdxToken token1 = parseToken();
            // CUBE is a keyword token, so it is recognised by kind before the identifier test.
            if (token1 != null && token1.getKind() == CdMdxTokenKind.CUBE) {
                prop = "CUBE";
            } else if (token1 != null && CdMdxTokenKind.isIdentifier(token1.getKind())) {
                CdMdxIdentifierToken id = (CdMdxIdentifierToken) token1;
                if (id.isKey()) {
                    throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_FUNC_PROPERTY_NAME);
                }
                prop = ((CdMdxIdentifierToken) token1).getIdentifier();
            } else {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_FUNC_PROPERTY_NAME);
            }
            parseToken(CdMdxTokenKind.EQ);
            // The comparison ignores case, so cube written as an identifier also ends up here.
            if ("CUBE".equalsIgnoreCase(prop)) {
                MdxExpression cubeExpr = parseValueExpression();
                if (cubeExpr instanceof MdxIdentifierExpression idExpr && !idExpr.isLastPartDefinedAsKey() && idExpr.getPartCount() == 1) {
                    CdMdxIdentifierToken idTk = idExpr.getPart(0);
                    cubeNameTk = cubeExpr.getFirstToken();
                    cubeName = idTk.getIdentifier();
                } else {
                    throw new MdxParserException(cubeExpr.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_CUBE);
                }
            } else if ("CACHED".equalsIgnoreCase(prop)) {
                MdxExpression cachedExpr = parseValueExpression();
                if (cachedExpr instanceof MdxTrueLiteralExpression) {
                    cachedTk = cachedExpr.getFirstToken();
                    cached = true;
                } else if (cachedExpr instanceof MdxFalseLiteralExpression) {
                    cachedTk = cachedExpr.getFirstToken();
                    cached = false;
                } else {
                    throw new MdxParserException(cachedExpr.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_CACHED);
                }
            } else {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_FUNC_PROPERTY_NAME);
            }
        }
        // the cube property is only kept for non-constant functions of a create statement
        if (!createStatement || isConstant) {
            cubeNameTk = null;
            cubeName = null;
        }
        // For example, a WITH-clause FUNCTION STATIC f() AS 1, CUBE = c has its cube dropped and,
        // without CACHED, gets null properties.
        if (cubeNameTk == null && cachedTk == null) {
            return null;
        }
        return new MdxSelectFunctionProperties(cubeNameTk, cubeName, cachedTk, cached);
    }

    /**
     * A function name must be a single plain part: not dotted, not a key and not delimited.
     */
    private MdxIdentifierExpression parseCreateFunctionBodyClause$name() throws MdxParserException {
        MdxIdentifierExpression name = parseIdentifierX("function name");
        if (name.getPartCount() != 1) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_NAME_MULTI_PART_ID, name.asMdx());
        }
        CdMdxIdentifierToken firstIdPart = name.getParts().get(0);
        if (name.isLastPartDefinedAsKey()) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_NAME_KEY, name.asMdx());
        }
        if (firstIdPart.isDelimited()) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_NAME_DELIMITED_ID, name.asMdx());
        }
        return name;
    }

    /**
     * Parses an argument list that may be empty; each argument is `type name` or just `name`, and
     * a second identifier right after the first means the first one was a type. Argument names
     * must not be regular or declared function names.
     */
    private List<MdxFunctionTypedArgExpression> parseCreateFunctionBodyClause$argNames(MdxIdentifierExpression functionName) throws MdxParserException {
        List<MdxFunctionTypedArgExpression> argNames = new ArrayList<>();
        if (CdMdxTokenKind.CLOSE_PAREN == peekNextTokenKind()) {
            return argNames;
        }
        while (true) {
            // either "type name" or just "name"
            MdxIdentifierExpression typeOrArgName = parseIdentifierX("function parameter type/name");
            MdxIdentifierExpression argType;
            MdxIdentifierExpression argName;
            if (CdMdxTokenKind.isIdentifier(peekNextTokenKind())) {
                argType = assertFunctionArgType(functionName, argNames, typeOrArgName);
                argName = assertFunctionArgName(functionName, argNames, parseIdentifierX("function parameter name"));
            } else {
                argType = null;
                argName = assertFunctionArgName(functionName, argNames, typeOrArgName);
            }
            String argNameAsString = argName.getFirstToken().getIdentifier();
            if (context.isRegularFunctionName(argNameAsString) || isFunctionDeclared(argNameAsString)) {
                throw new MdxParserException(argName.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_NAME_INVALID, functionName.asMdx(), argName.asMdx());
            }
            argNames.add(new MdxFunctionTypedArgExpression(argType, argName));
            if (CdMdxTokenKind.COMMA != peekNextTokenKind()) {
                return argNames;
            }
            parseToken(CdMdxTokenKind.COMMA);
        }
    }

    /**
     * A type must not be a key or delimited; dotted types are accepted.
     */
    private MdxIdentifierExpression assertFunctionArgType(MdxIdentifierExpression functionName, List<MdxFunctionTypedArgExpression> argNames, MdxIdentifierExpression type) throws MdxParserException {
        if (type.isLastPartDefinedAsKey()) {
            throw new MdxParserException(type.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_TYPE_KEY, functionName.asMdx(), type.asMdx());
        }
        if (type.isDelimited()) {
            throw new MdxParserException(type.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_TYPE_DELIMITED_ID, functionName.asMdx(), type.asMdx() + "'");
        }
        return type;
    }

    /**
     * A name must be one plain part that does not repeat an earlier argument of the same function.
     * Names are compared ignoring case, so (x, X) fails on X.
     */
    private MdxIdentifierExpression assertFunctionArgName(MdxIdentifierExpression functionName, List<MdxFunctionTypedArgExpression> argNames, MdxIdentifierExpression name) throws MdxParserException {
        if (name.getPartCount() != 1) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_NAME_MULTI_PART_ID, functionName.asMdx(), name.asMdx());
        }
        CdMdxIdentifierToken firstIdPart = name.getParts().get(0);
        if (name.isLastPartDefinedAsKey()) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_NAME_KEY, functionName.asMdx(), name.asMdx());
        }
        if (firstIdPart.isDelimited()) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_NAME_DELIMITED_ID, functionName.asMdx(), name.asMdx() + "'");
        }
        for (MdxFunctionTypedArgExpression argName : argNames) {
            if (argName.getName().equalsIgnoreCase(name.getLastPartAsString())) {
                throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_DUPLICATED, functionName.asMdx(), name.asMdx());
            }
        }
        return name;
    }

    /**
     * Grammar: name AS formula , properties, and the properties are mandatory. With two or more
     * parts the first part is stored as the cube name and the last as the measure name. The
     * keyword token, if given, becomes the first token, and !createStatement marks measures
     * defined in a WITH clause.
     */
    private MdxSelectMeasure parseCreateMeasureBodyClause(boolean createStatement, @Nullable CdMdxToken first) throws CdMdxScannerException, MdxParserException {
        MdxIdentifierExpression id = parseMeasureIdentifier(createStatement);
        String measureName = id.getLastPartAsString();
        String cubeName;
        if (id.getPartCount() > 1) {
            cubeName = id.getFirstToken().getIdentifier();
        } else {
            cubeName = null;
        }
        parseToken(CdMdxTokenKind.AS);
        CdMdxToken firstToken = first != null ? first : id.getFirstToken();
        MdxExpression formula = parseNestedExpression(null);
        if (peekNextTokenKind() != CdMdxTokenKind.COMMA) {
            throw new MdxParserException(id.getFirstToken(), CdMdxErrorCode.PARSE_MEASURE_MISSING_PROPERTIES, id.asMdx());
        }
        parseToken(CdMdxTokenKind.COMMA);
        MdxSelectMeasureProperties properties = parseMeasureProperties(id, measureName);
        return new MdxSelectMeasure(!createStatement, firstToken, cubeName, measureName, id, formula, properties);
    }

    /**
     * Grammar: name AS formula [, properties], with property names checked for duplicates ignoring
     * case. declarationOrder is -1 for CREATE statements and the WITH-clause counter otherwise.
     */
    private MdxSelectCalcMember parseCreateMemberBodyClause(boolean createStatement, long declarationOrder, @Nullable CdMdxToken first) throws CdMdxScannerException, MdxParserException {
        MdxIdentifierExpression id = parseCalcMemberIdentifier();
        parseToken(CdMdxTokenKind.AS);
        MdxExpression formula = parseCalculatedMemberFormula();
        MdxSelectCalcMemberProperties properties;
        if (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            properties = parseCalcMemberProperties();
        } else {
            properties = null;
        }
        if (properties != null) {
            assertNoDuplicate(id, properties);
        }
        return new MdxSelectCalcMember(!createStatement, declarationOrder, first != null ? first : id.getFirstToken(), id, formula, properties);
    }

    /**
     * Grammar: name [, properties]; there is no AS formula, and the name must have exactly two
     * parts.
     */
    private MdxSelectCategoryHierarchy parseCreateCategoryHierarchyBodyClause(boolean sessionScoped, @Nullable CdMdxToken first) throws CdMdxScannerException, MdxParserException {
        MdxIdentifierExpression id = parseCategoryHierarchyIdentifier();
        MdxSelectCategoryProperties properties;
        if (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            properties = parseCategoryProperties();
        } else {
            properties = null;
        }
        if (properties != null) {
            assertNoDuplicate(id, properties);
        }
        return new MdxSelectCategoryHierarchy(sessionScoped, first != null ? first : id.getFirstToken(), id, properties);
    }

    /**
     * The last part must not be a key and there must be exactly two parts, e.g. a.b.
     */
    private MdxIdentifierExpression parseCategoryHierarchyIdentifier() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("category hierarchy name");
        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_HIERARCHY_NAME_KEY, id.asMdx());
        }
        if (id.getPartCount() != 2) {
            throw new MdxParserException(id.getFirstToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_HIERARCHY_NAME, id.asMdx());
        }
        return id;
    }

    /**
     * Grammar: name AS formula [, properties]; the name needs at least two parts.
     */
    private MdxSelectCategoryMember parseCreateCategoryMemberBodyClause(boolean sessionScoped, @Nullable CdMdxToken first, boolean dynamicEvaluation, boolean calculated) throws CdMdxScannerException, MdxParserException {
        MdxIdentifierExpression id = parseCategoryMemberIdentifier();
        parseToken(CdMdxTokenKind.AS);
        MdxExpression formula = parseCategoryMemberFormula();
        MdxSelectCategoryProperties properties;
        if (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            properties = parseCategoryProperties();
        } else {
            properties = null;
        }
        if (properties != null) {
            assertNoDuplicate(id, properties);
        }
        MdxSelectCategoryMember member = new MdxSelectCategoryMember(sessionScoped, first != null ? first : id.getFirstToken(), id, dynamicEvaluation, calculated, formula, properties);
        return member;
    }

    /**
     * At least two parts, and the last part must not be a key.
     */
    private MdxIdentifierExpression parseCategoryMemberIdentifier() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("category member name");
        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_MEMBER_NAME_KEY, id.asMdx());
        }
        if (id.getPartCount() < 2) {
            throw new MdxParserException(id.getFirstToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_MEMBER_NAME, id.asMdx());
        }
        return id;
    }

    /**
     * The formula may be a quoted MDX string, as for sets, measures and members.
     */
    private MdxExpression parseCategoryMemberFormula() throws CdMdxScannerException, MdxParserException {
        return parseNestedExpression(null);
    }

    /**
     * Reads NAME = value pairs separated by commas; values are plain value expressions, so a
     * quoted string here stays a literal and is not parsed as MDX.
     */
    @Nullable
    private MdxSelectCategoryProperties parseCategoryProperties() throws CdMdxScannerException, MdxParserException {
        List<MdxSelectCategoryProperty> properties = new ArrayList<>();
        while (true) {
            MdxSelectCategoryProperty property = parseCategoryProperty();
            properties.add(property);
            if (CdMdxTokenKind.COMMA != peekNextTokenKind()) {
                return !properties.isEmpty() ? new MdxSelectCategoryProperties(properties) : null;
            }
            parseToken(CdMdxTokenKind.COMMA);
        }
    }

    /**
     * Property names are single non-key identifier tokens.
     */
    private MdxSelectCategoryProperty parseCategoryProperty() throws CdMdxScannerException, MdxParserException {
        CdMdxToken token = parseToken();
        if (token != null && CdMdxTokenKind.isIdentifier(token.getKind())) {
            CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;
            if (id.isKey()) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_MEMBER_PROPERTY_NAME);
            }
            parseToken(CdMdxTokenKind.EQ);
            MdxExpression expr = parseValueExpression();
            return new MdxSelectCategoryProperty(new MdxIdentifierExpression(id), expr);
        }
        throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CATEGORY_MEMBER_PROPERTY_NAME);
    }

    /**
     * Parses an authorization script line by line. Tokens are grouped into lines at EOL tokens,
     * CREATE statements spanning several lines are joined, and then each line replaces the token
     * list so the ordinary token methods parse only that line. Global +/- lines come first; a line
     * starting with a RANGE token is a scope header naming a schema, and the lines after it, up to
     * the next RANGE line or the end, form that scope's content. A line matching no known form is
     * an unexpected-expression error.
     */
    @Nullable
    private MdxAuthorizationExpression parseAuthorizationExpression(
    ) throws CdMdxScannerException, MdxParserException {
        final List<List<CdMdxToken>> allLineTokens = new ArrayList<>();
        List<CdMdxToken> lineToken = null;
        // An empty line is kept as an empty list only where two EOL tokens are adjacent, so the
        // blank lines that end multi-line CREATE blocks survive grouping: tokens [A, EOL, EOL, B]
        // become lines [A], [], [B]. Whitespace-only lines become lists of invisible tokens, which
        // isEmptyAuthorizationLine also treats as blank.
        for (int ii = 0; ii < tokens.size(); ii++) {
            final CdMdxToken token = tokens.get(ii);
            if (CdMdxTokenKind.EOL != token.getKind()) {  // collect tokens in the current line
                if (lineToken == null) {
                    allLineTokens.add(lineToken = new ArrayList<CdMdxToken>());
                }
                lineToken.add(token);
            } else if (ii > 1 && tokens.get(ii - 1).getKind() == CdMdxTokenKind.EOL) {  // insert an empty line
                allLineTokens.add(new ArrayList<CdMdxToken>());
                lineToken = null;
            } else {
                // end of the current line
                lineToken = null;
            }
        }

        // Must run before parsing so that a CREATE line carries its whole body.
        fixMultiLineAuthorizations(allLineTokens);

        int line = 0;
        // Exactly one of the three state flags is true at a time; the final else below runs only
        // if none is.
        boolean state_GLOBAL = true;
        boolean state_SCHEMA_SCOPE_HEADER = false;
        boolean state_SCHEMA_SCOPE_CONTENT = false;
        // Global parsing state
        MdxAuthorizationSchemaAccessStatement g_DefaultAccess = null;
        MdxAuthorizationDrillthroughStatement g_Drillthrough = null;
        List<MdxAuthorizationSchemaStatement> g_SchemaStatements = new ArrayList<>();
        List<MdxAuthorizationSchemaExpressionPP> g_SchemaExpressions = new ArrayList<>();
        // PP parsing state
        MdxAuthorizationSchemaScopeStatement s_Scope = null;
        List<MdxAuthorizationStatement> s_Statements = new ArrayList<>();
        while (true) {
            if (line >= allLineTokens.size()) {
                break;
            }
            // The shared token list is overwritten with this line and the cursor reset, so the
            // trailing-token check in parse later sees only the last line.
            tokens.clear();
            tokens.addAll(allLineTokens.get(line++));
            currentTokenIndex = 0;
            lastTokenParsed = -1;
            final CdMdxToken lookahead = peekNextToken(0);
            // Lines holding only invisible tokens are skipped without changing state.
            if (lookahead == null) {
                continue;
            }
            final CdMdxTokenKind tokenKind = lookahead.getKind();
            // adjust state
            if (state_GLOBAL) {
                if (CdMdxTokenKind.RANGE == tokenKind) {
                    state_GLOBAL = false;
                    state_SCHEMA_SCOPE_HEADER = true;
                    state_SCHEMA_SCOPE_CONTENT = false;
                }
            } else if (state_SCHEMA_SCOPE_HEADER) {
                // The line after a header always switches to content state, whatever it starts
                // with.
                state_GLOBAL = false;
                state_SCHEMA_SCOPE_HEADER = false;
                state_SCHEMA_SCOPE_CONTENT = true;
            } else if (state_SCHEMA_SCOPE_CONTENT) {
                if (CdMdxTokenKind.RANGE == tokenKind) {
                    // end schema scope and start caching new one
                    g_SchemaExpressions.add(MdxAuthorizationSchemaExpressionPP.validate(s_Scope, s_Statements));
                    s_Scope = null;
                    s_Statements = new ArrayList<>();
                    state_GLOBAL = false;
                    state_SCHEMA_SCOPE_HEADER = true;
                    state_SCHEMA_SCOPE_CONTENT = false;
                }
            } else {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION);
            }
            // parse content
            if (state_GLOBAL && (CdMdxTokenKind.PLUS == tokenKind || CdMdxTokenKind.MINUS == tokenKind)) {
                // Global +/- lines are recognised only before the first RANGE line; after it, such
                // lines are parsed as scope content.
                final CdMdxToken plusMinusToken = parseToken();
                final CdMdxTokenKind lineTypeLookAhead = peekNextTokenKind();
                final CdMdxToken lineType;
                // DRILLTHROUGH is a keyword token and is read by kind; every other line type must
                // be a regular identifier, compared below ignoring case.
                if (CdMdxTokenKind.DRILLTHROUGH == lineTypeLookAhead) {

                    lineType = parseToken(CdMdxTokenKind.DRILLTHROUGH);

                } else {

                    lineType = parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
                }
                // + schema
                // + schemaAccess
                // - drillthrough
                // - schemaS

                if ("schemaAccess".equalsIgnoreCase(lineType.getLexeme())) {

                    // Global schemaAccess takes only +, followed by R or W, and may appear once.
                    if (CdMdxTokenKind.MINUS == plusMinusToken.getKind()) {
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                    }

                    final CdMdxToken rw = parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
                    if (!"R".equalsIgnoreCase(rw.getLexeme()) && !"W".equalsIgnoreCase(rw.getLexeme())) {
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_MISSING_RW, lineType.getLexeme());
                    }
                    if (g_DefaultAccess != null) {
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                    }

                    g_DefaultAccess = new MdxAuthorizationSchemaAccessStatement(plusMinusToken, rw);

                    continue;
                } else if ("drillthrough".equalsIgnoreCase(lineType.getLexeme())) {

                    // Global drillthrough takes only - and may appear once.
                    if (CdMdxTokenKind.PLUS == plusMinusToken.getKind()) {
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                    }
                    if (g_Drillthrough != null) {
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                    }

                    g_Drillthrough = new MdxAuthorizationDrillthroughStatement(plusMinusToken);

                    continue;
                } else if ("schema".equalsIgnoreCase(lineType.getLexeme())) {

                    // schema takes one plain name part, and any number of schema lines may appear.
                    final MdxIdentifierExpression name = parseIdentifierOnly();
                    if (name.getPartCount() == 1 && !name.isLastPartDefinedAsKey()) {

                        g_SchemaStatements.add(new MdxAuthorizationSchemaStatement(plusMinusToken, name.getFirstToken()));

                        continue;
                    }
                    throw new MdxParserException(
                            currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "schema : " + name.asMdx());

                } else if ("schemaS".equalsIgnoreCase(lineType.getLexeme()) &&
                        plusMinusToken.getKind() == CdMdxTokenKind.MINUS &&
                        peekNextTokenKind() == null) {

                    // schemaS must be the whole line, - schemaS with nothing after it; a + form or
                    // trailing tokens fall through to the unexpected-expression error.
                    g_SchemaStatements.add(new MdxAuthorizationDenySchemasStatement(plusMinusToken));

                    continue;
                }
            }
            if (state_SCHEMA_SCOPE_HEADER) {
                // parse schema scope
                final CdMdxToken rangeToken = parseToken(CdMdxTokenKind.RANGE);
                // The word after RANGE is consumed without checking its text; the schema name
                // follows it.
                parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
                final MdxIdentifierExpression name = parseIdentifierOnly();
                if (name.getPartCount() == 1 && !name.isLastPartDefinedAsKey()) {
                    final CdMdxIdentifierToken schemaName = name.getFirstToken();
                    s_Scope = new MdxAuthorizationSchemaScopeStatement(rangeToken, schemaName);
                    continue;
                } else {
                    throw new MdxParserException(
                            currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "schema : " + name.asMdx());
                }
            } else if (state_SCHEMA_SCOPE_CONTENT) {
                // Pre-processor lines (IF, ELSE, ENDIF, FOREACH, ENDFOREACH) are recorded as flat
                // statements in line order; this method does not pair them up.
                if (isIF(lookahead)) {
                    final CdMdxToken token = parseToken();
                    // IF takes one value expression from the rest of the line.
                    final MdxExpression vExpr = parseValueExpression();
                    s_Statements.add(new MdxAuthorizationIfStatement(token, vExpr));
                    continue;
                } else if (isELSE(lookahead)) {
                    final CdMdxToken token = parseToken();
                    s_Statements.add(new MdxAuthorizationElseStatement(token));
                    continue;
                } else if (isENDIF(lookahead)) {
                    final CdMdxToken token = parseToken();
                    s_Statements.add(new MdxAuthorizationEndifStatement(token));
                    continue;
                } else if (isForEach(lookahead)) {
                    // FOREACH requires the word hierarchy, then `*` or a dimension identifier,
                    // then an optional filter expression.
                    final CdMdxToken token = parseToken();
                    final CdMdxToken tokenHierarchy = parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
                    if (tokenHierarchy instanceof CdMdxRegularIdentifierToken
                            && tokenHierarchy.getLexeme().equalsIgnoreCase("hierarchy")) {

                        final CdMdxToken star;
                        final MdxIdentifierExpression dimension;
                        if (peekNextTokenKind() == CdMdxTokenKind.MULTIPLY) {
                            star = parseToken();
                            dimension = null;
                        } else {
                            star = null;
                            dimension = parseIdentifierOnly();
                        }
                        // A filter is parsed only when at least two more visible tokens remain on
                        // the line, because peekNextToken(1) is null otherwise.
                        final CdMdxToken valueExprLookahead = peekNextToken(1);
                        final MdxExpression filterExpr;
                        if (valueExprLookahead != null) {
                            filterExpr = parseValueExpression();
                        } else {
                            filterExpr = null;
                        }
                        s_Statements.add(new MdxAuthorizationForEachStatement(
                                token, tokenHierarchy, star, dimension, filterExpr));
                        continue;
                    } else {
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_FOREACH_TYPE, tokenHierarchy.getLexeme());
                    }
                } else if (isEndForEach(lookahead)) {
                    final CdMdxToken token = parseToken();
                    s_Statements.add(new MdxAuthorizationEndforeachStatement(token));
                    continue;
                } else if (CdMdxTokenKind.PLUS == tokenKind || CdMdxTokenKind.MINUS == tokenKind) {
                    // Content +/- lines: CUBE, DIMENSION, MEASURE, DRILLTHROUGH and ALL are
                    // keyword tokens read by kind, and every other line type must be a regular
                    // identifier.
                    final CdMdxToken plusMinusToken = parseToken();
                    final CdMdxTokenKind lineTypeLookAhead = peekNextTokenKind();
                    final CdMdxToken lineType;
                    if (CdMdxTokenKind.CUBE == lineTypeLookAhead) {

                        lineType = parseToken(CdMdxTokenKind.CUBE);

                    } else if (CdMdxTokenKind.DIMENSION == lineTypeLookAhead) {

                        lineType = parseToken(CdMdxTokenKind.DIMENSION);

                    } else if (CdMdxTokenKind.MEASURE == lineTypeLookAhead) {

                        lineType = parseToken(CdMdxTokenKind.MEASURE);

                    } else if (CdMdxTokenKind.DRILLTHROUGH == lineTypeLookAhead) {

                        lineType = parseToken(CdMdxTokenKind.DRILLTHROUGH);

                    } else if (CdMdxTokenKind.ALL == lineTypeLookAhead) {

                        lineType = parseToken(CdMdxTokenKind.ALL);

                    } else {

                        lineType = parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
                    }
                    // + schemaAccess
                    // - drillthrough
                    // + reportingDataSource
                    // + perspective
                    // + cube
                    // - reportingDataSourceS
                    // - perspectiveS
                    // - all
                    // - dimension
                    // - hierarchy
                    // - measure
                    // - measureGroup
                    // - level
                    // + defaultMember
                    // - tuples

                    if ("schemaAccess".equalsIgnoreCase(lineType.getLexeme())) {

                        // Inside a scope schemaAccess may repeat; only the global form is limited
                        // to one.
                        if (CdMdxTokenKind.MINUS == plusMinusToken.getKind()) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                        }

                        final CdMdxToken rw = parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);

                        if (!"R".equalsIgnoreCase(rw.getLexeme()) && !"W".equalsIgnoreCase(rw.getLexeme())) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_MISSING_RW, lineType.getLexeme());
                        }

                        s_Statements.add(new MdxAuthorizationSchemaAccessStatement(plusMinusToken, rw));

                        continue;
                    } else if ("drillthrough".equalsIgnoreCase(lineType.getLexeme())) {

                        if (CdMdxTokenKind.PLUS == plusMinusToken.getKind()) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                        }

                        s_Statements.add(new MdxAuthorizationDrillthroughStatement(plusMinusToken));

                        continue;
                    } else if ("reportingDataSource".equalsIgnoreCase(lineType.getLexeme())) {

                        // reportingDataSource takes one plain name part.
                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        if (name.getPartCount() == 1 && !name.isLastPartDefinedAsKey()) {

                            s_Statements.add(new MdxAuthorizationReportingDataSourceStatement(plusMinusToken, name.getFirstToken()));

                            continue;
                        }
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "reportingDataSource : " + name.asMdx());

                    } else if ("reportingDataSourceS".equalsIgnoreCase(lineType.getLexeme()) &&
                            plusMinusToken.getKind() == CdMdxTokenKind.MINUS &&
                            peekNextTokenKind() == null) {

                        // Like schemaS, the plural forms must be - with nothing else on the line.
                        s_Statements.add(new MdxAuthorizationDenyReportingDataSourcesStatement(plusMinusToken));

                        continue;
                    } else if ("all".equalsIgnoreCase(lineType.getLexeme()) &&
                            plusMinusToken.getKind() == CdMdxTokenKind.MINUS &&
                            peekNextTokenKind() == null) {

                        // - all must also stand alone on its line.
                        s_Statements.add(new MdxAuthorizationDenyAllStatement(plusMinusToken));

                        continue;
                    } else if ("dimension".equalsIgnoreCase(lineType.getLexeme())) {

                        // A dimension is one plain part, while hierarchy, level, measureGroup and
                        // measure accept dotted names and only check that the last part is not a
                        // key.
                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        if (name.getPartCount() == 1 && !name.isLastPartDefinedAsKey()) {

                            s_Statements.add(new MdxAuthorizationDimensionStatement(plusMinusToken, name));

                            continue;
                        }
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "dimension : " + name.asMdx());

                    } else if ("hierarchy".equalsIgnoreCase(lineType.getLexeme())) {

                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        if (name.isLastPartDefinedAsKey()) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "hierarchy : " + name.asMdx());
                        }

                        s_Statements.add(new MdxAuthorizationHierarchyStatement(plusMinusToken, name));

                        continue;
                    } else if ("level".equalsIgnoreCase(lineType.getLexeme())) {

                        // level accepts only -.
                        if (CdMdxTokenKind.PLUS == plusMinusToken.getKind()) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                        }

                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        if (name.isLastPartDefinedAsKey()) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "level : " + name.asMdx());
                        }

                        s_Statements.add(new MdxAuthorizationLevelStatement(plusMinusToken, name));

                        continue;
                    } else if ("defaultMember".equalsIgnoreCase(lineType.getLexeme())) {

                        // defaultMember accepts only +, and its identifier is not checked further.
                        if (CdMdxTokenKind.MINUS == plusMinusToken.getKind()) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                        }

                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        s_Statements.add(new MdxAuthorizationDefaultMemberStatement(plusMinusToken, name));

                        continue;
                    } else if ("perspective".equalsIgnoreCase(lineType.getLexeme())) {

                        // perspective takes one plain name part.
                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        if (name.getPartCount() == 1 && !name.isLastPartDefinedAsKey()) {

                            s_Statements.add(new MdxAuthorizationPerspectiveStatement(plusMinusToken, name.getFirstToken()));

                            continue;
                        }
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "perspective : " + name.asMdx());

                    } else if ("perspectiveS".equalsIgnoreCase(lineType.getLexeme()) &&
                            plusMinusToken.getKind() == CdMdxTokenKind.MINUS &&
                            peekNextTokenKind() == null) {

                        s_Statements.add(new MdxAuthorizationDenyPerspectivesStatement(plusMinusToken));

                        continue;
                    } else if ("cube".equalsIgnoreCase(lineType.getLexeme())) {

                        // An optional R or W comes before the cube name, matched by lexeme
                        // ignoring case, so a first word R or W is always taken as this flag.
                        final CdMdxToken rwLookAhead = peekNextToken(0);
                        final CdMdxToken rw;
                        if (rwLookAhead != null &&
                                ("R".equalsIgnoreCase(rwLookAhead.getLexeme()) ||
                                        "W".equalsIgnoreCase(rwLookAhead.getLexeme()))) {
                            parseToken();
                            rw = rwLookAhead;
                        } else {
                            rw = null;
                        }

                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        if (name.getPartCount() == 1 && !name.isLastPartDefinedAsKey()) {

                            s_Statements.add(new MdxAuthorizationCubeStatement(plusMinusToken, rw, name.getFirstToken()));

                            continue;
                        }
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "cube : " + name.asMdx());

                    } else if ("measureGroup".equalsIgnoreCase(lineType.getLexeme())) {

                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        if (name.isLastPartDefinedAsKey()) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "cube : " + name.asMdx());
                        }

                        s_Statements.add(new MdxAuthorizationMeasureGroupStatement(plusMinusToken, name));

                        continue;
                    } else if ("measure".equalsIgnoreCase(lineType.getLexeme())) {

                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        if (name.isLastPartDefinedAsKey()) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "cube : " + name.asMdx());
                        }

                        s_Statements.add(new MdxAuthorizationMeasureStatement(plusMinusToken, name));

                        continue;
                    } else if ("tuples".equalsIgnoreCase(lineType.getLexeme())) {

                        // Optional parts come in a fixed order: a D/C/A combination word, then
                        // NO_DESC, then measureGroups = [+|-] group, group, ..., then the
                        // mandatory set expression. measureGroups is refused when the flag word is
                        // exactly D. A leading - before the groups is kept as a token, while a +
                        // is consumed and dropped.
                        final CdMdxToken dc_LookAhead = peekNextToken(0);
                        final CdMdxToken dc;
                        if (dc_LookAhead != null &&
                                ("D".equalsIgnoreCase(dc_LookAhead.getLexeme()) ||
                                        "C".equalsIgnoreCase(dc_LookAhead.getLexeme()) ||
                                        "DC".equalsIgnoreCase(dc_LookAhead.getLexeme()) ||
                                        "CD".equalsIgnoreCase(dc_LookAhead.getLexeme()) ||
                                        "DA".equalsIgnoreCase(dc_LookAhead.getLexeme()) ||
                                        "DAC".equalsIgnoreCase(dc_LookAhead.getLexeme()) ||
                                        "CDA".equalsIgnoreCase(dc_LookAhead.getLexeme()))) {
                            dc = parseToken();

                        } else {
                            dc = null;
                        }

                        final CdMdxToken noDesc_LookAhead = peekNextToken(0);
                        final CdMdxToken noDesc;
                        if (noDesc_LookAhead != null && "NO_DESC".equalsIgnoreCase(noDesc_LookAhead.getLexeme())) {
                            noDesc = parseToken();
                        } else {
                            noDesc = null;
                        }

                        CdMdxToken measureGroupNamesMinusToken = null;
                        List<MdxQualifiedMeasureGroupNameIdentifierExpression> measureGroupNamesExpression = null;
                        final CdMdxToken measureGroups_LookAhead = peekNextToken(0);
                        if (measureGroups_LookAhead != null && "measureGroups".equalsIgnoreCase(measureGroups_LookAhead.getLexeme())) {
                            if (dc != null && dc.getLexeme().equalsIgnoreCase("D")) {
                                throw new MdxParserException(
                                        currentToken(), CdMdxErrorCode.PARSE_UNEXPECTED_MEASURE_GROUP_NAMES);
                            }

                            parseToken(); // measureGroups
                            parseToken(CdMdxTokenKind.EQ);
                            if (CdMdxTokenKind.MINUS == peekNextTokenKind()) {
                                measureGroupNamesMinusToken = parseToken();
                            } else if (CdMdxTokenKind.PLUS == peekNextTokenKind()) {
                                parseToken();
                            }
                            measureGroupNamesExpression = parseMeasureGroupNames();
                        }

                        // The set expression is mandatory and takes the rest of the line.
                        final MdxExpression set = parseValueExpression();

                        s_Statements.add(new MdxAuthorizationTuplesStatement(
                                plusMinusToken, dc, noDesc, set, measureGroupNamesMinusToken, measureGroupNamesExpression));

                        continue;
                    }
                } else if (CdMdxTokenKind.isKeyword(CdMdxTokenKind.CREATE)) {

                    // CREATE SET and CREATE FUNCTION are accepted here; after
                    // fixMultiLineAuthorizations a CREATE line already holds the joined lines of
                    // its body.
                    final CdMdxToken createToken = parseToken();
                    final CdMdxTokenKind nextTokenKind = peekNextTokenKind();
                    if (CdMdxTokenKind.SET == nextTokenKind) {

                        final CdMdxToken setToken = parseToken(CdMdxTokenKind.SET);
                        // Sets created in a scope get static evaluation.
                        MdxSelectNamedSet set = parseCreateSetBodyClause(setToken, false);
                        s_Statements.add(new MdxAuthorizationCreateSetStatement(createToken, set));
                        continue;

                    } else if (CdMdxTokenKind.FUNCTION == nextTokenKind) {

                        final CdMdxToken firstToken = parseToken();
                        // Functions here go through the CREATE duplicate check, so a name declared
                        // earlier in the same script is refused.
                        MdxSelectFunction function = parseCreateFunctionBodyClause(firstToken, true);
                        s_Statements.add(new MdxAuthorizationCreateFunctionStatement(createToken, function));
                        continue;
                    }
                }
            }
            // Every branch that accepts a line ends with continue, so reaching here means the line
            // matched no form.
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION);
        }

        // The last scope has no following RANGE line to close it, so it is validated here.
        if (s_Scope != null) {
            g_SchemaExpressions.add(MdxAuthorizationSchemaExpressionPP.validate(s_Scope, s_Statements));
        }

        // An empty or comment-only script gives null rather than an empty expression.
        if (g_DefaultAccess == null &&
                g_Drillthrough == null &&
                g_SchemaStatements.isEmpty() &&
                g_SchemaExpressions.isEmpty()) {
            return null;
        }
        return new MdxAuthorizationExpression(g_DefaultAccess,
                g_Drillthrough,
                g_SchemaStatements,
                g_SchemaExpressions
        );
    }

    /**
     * Joins each line whose first raw token's lexeme is create, in any case, with the following
     * lines up to the next blank line, which ends the block and is dropped; a block running to the
     * end of the script is still kept. For example lines [create set x as], [{a}], [], [+ cube c]
     * become [create set x as {a}] and [+ cube c]. The list is replaced in place.
     */
    private static void fixMultiLineAuthorizations(List<List<CdMdxToken>> lines) {
        List<List<CdMdxToken>> fixed = new ArrayList<>();
        List<CdMdxToken> createLine = null;
        for (List<CdMdxToken> line : lines) {
            if (createLine == null) {
                if (!line.isEmpty() && "create".equalsIgnoreCase(line.get(0).getLexeme())) {
                    createLine = new ArrayList<>();
                    createLine.addAll(line);
                } else {
                    fixed.add(line);
                }
                continue;
            }
            if (isEmptyAuthorizationLine(line)) {
                fixed.add(createLine);
                createLine = null;
            } else {
                createLine.addAll(line);
            }
        }
        if (createLine != null) {
            fixed.add(createLine);
            createLine = null;
        }
        lines.clear();
        lines.addAll(fixed);
    }

    /**
     * True for an empty line and for a line of invisible tokens only.
     */
    private static boolean isEmptyAuthorizationLine(List<CdMdxToken> line) {
        for (CdMdxToken token : line) {
            if (!token.isInvisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * One or more comma-separated measure group names.
     */
    private List<MdxQualifiedMeasureGroupNameIdentifierExpression> parseMeasureGroupNames() throws MdxParserException {
        List<MdxQualifiedMeasureGroupNameIdentifierExpression> expressions = new ArrayList<>();

        expressions.add(parseMeasureGroupName());

        while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            expressions.add(parseMeasureGroupName());
        }

        return expressions;
    }

    /**
     * Each name must have exactly two parts with a non-key last part, e.g. a.b.
     */
    private MdxQualifiedMeasureGroupNameIdentifierExpression parseMeasureGroupName() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("measure group name");

        if ((id.getPartCount() != 2) || id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_MEASURE_GROUP_NAME,
                                         id.asMdx());
        }

        return new MdxQualifiedMeasureGroupNameIdentifierExpression(id);
    }

    /**
     * Pre-processor tokens carry a name, compared here ignoring case; casting to Object lets the
     * instanceof pattern compile even when the compiler cannot relate the two token types. The
     * four checks below work the same way.
     */
    private boolean isIF(CdMdxToken token) {
        if ((Object) token instanceof CdMdxPreProcessorToken ppToken) {
            return "IF".equalsIgnoreCase(ppToken.getName());
        }
        return false;
    }

    private boolean isELSE(CdMdxToken token) {
        if ((Object) token instanceof CdMdxPreProcessorToken ppToken) {
            return "ELSE".equalsIgnoreCase(ppToken.getName());
        }
        return false;
    }

    private boolean isENDIF(CdMdxToken token) {
        if ((Object) token instanceof CdMdxPreProcessorToken ppToken) {
            return "ENDIF".equalsIgnoreCase(ppToken.getName());
        }
        return false;
    }

    private boolean isForEach(CdMdxToken token) {
        if ((Object) token instanceof CdMdxPreProcessorToken ppToken) {
            return "FOREACH".equalsIgnoreCase(ppToken.getName());
        }
        return false;
    }

    private boolean isEndForEach(CdMdxToken token) {
        if ((Object) token instanceof CdMdxPreProcessorToken ppToken) {
            return "ENDFOREACH".equalsIgnoreCase(ppToken.getName());
        }
        return false;
    }

    /**
     * Parses one permission per line: +/- inherit, or + name READ|WRITE. Lines are split at EOL
     * tokens with blank lines dropped, and each line replaces the token list as in the
     * authorization parser. A - sign is allowed only on inherit; on other lines the sign is
     * checked after READ/WRITE, so a bad keyword is reported first. With several inherit lines the
     * last one is kept.
     */
    @Nullable
    private MdxDocsPermsExpression parseDocsPermsExpression() throws CdMdxScannerException, MdxParserException {
        // Fix tokens, group by lines.
        List<List<CdMdxToken>> allLineTokens = new ArrayList<>();
        List<CdMdxToken> lineToken = null;

        // Unlike the authorization parser no empty line is kept, since no form here spans several
        // lines.
        for (int ii = 0; ii < tokens.size(); ii++) {
            CdMdxToken token = tokens.get(ii);
            if (CdMdxTokenKind.EOL != token.getKind()) {
                if (lineToken == null) {
                    allLineTokens.add(lineToken = new ArrayList<>());
                }

                lineToken.add(token);
            }
            else {
                lineToken = null;
            }
        }

        int line = 0;

        MdxAuthorizationInheritStatement inherit = null;
        List<MdxAuthorizationDocsPermsStatement> statements = new ArrayList<>();

        while (line < allLineTokens.size()) {
            // Override token stream.
            tokens.clear();
            tokens.addAll(allLineTokens.get(line++));
            // Reset parser.
            currentTokenIndex = 0;
            lastTokenParsed = -1;

            // Parse line
            CdMdxToken lookahead = peekNextToken(0);
            if (lookahead == null) {
                continue;
            }

            // + | -
            CdMdxTokenKind tokenKind = lookahead.getKind();
            if ((CdMdxTokenKind.PLUS != tokenKind) && (CdMdxTokenKind.MINUS != tokenKind)) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION);
            }
            CdMdxToken plusMinusToken = parseToken();

            // name
            MdxIdentifierExpression name = parseIdentifierOnly();
            // The name must be one plain part; inherit is matched ignoring case.
            if ((name.getPartCount() != 1) || name.isLastPartDefinedAsKey()) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME,
                                             name.asMdx());
            }

            // inherit
            if ("inherit".equalsIgnoreCase(name.getLastPartAsString())
            ) {
                inherit = new MdxAuthorizationInheritStatement(plusMinusToken);
                continue;
            }

            // read | write

            CdMdxToken rw = parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
            if (!"READ".equalsIgnoreCase(rw.getLexeme()) && !"WRITE".equalsIgnoreCase(rw.getLexeme())) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_MISSING_READ_WRITE,
                                             name.getLastPartAsString());
            }

            // -
            if (plusMinusToken.getLexeme().equals("-")) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_MINUS,
                                             "- " + name.getLastPartAsString());
            }

            // OK
            statements.add(new MdxAuthorizationDocsPermsStatement(plusMinusToken, name, rw));
        }

        // Returns null when no line produced a statement.
        return (inherit == null) && statements.isEmpty() ? null
                                                         : new MdxDocsPermsExpression(inherit, statements);
    }

    /**
     * Reads statements until input ends. A leading regular identifier rename or default, in any
     * case, starts those two forms; anything else is parsed as a value expression and kept only if
     * its top node is a unary or binary operator call. For example -a.b parses to a unary minus
     * and is accepted, while a bare identifier is refused.
     */
    @Nullable
    private MdxPerspectiveExpression parsePerspectiveExpression() throws CdMdxScannerException, MdxParserException {
        List<MdxPerspectiveStatement> statements = new ArrayList<>();

        while (true) {
            CdMdxToken lookahead = peekNextToken(0);
            if ((lookahead == null)) {
                break;
            }
            else if (lookahead instanceof CdMdxRegularIdentifierToken identifierToken) {
                String id = identifierToken.getIdentifier();
                if ("rename".equalsIgnoreCase(id)) {
                    MdxPerspectiveStatement statement = parsePerspectiveRename();
                    statements.add(statement);
                    continue;
                }
                else if ("default".equalsIgnoreCase(id)) {
                    MdxPerspectiveStatement statement = parsePerspectiveDefault();
                    statements.add(statement);
                    continue;
                }
            }

            MdxExpression expression = parseValueExpression();
            if (expression instanceof MdxUnaryOperatorCallExpression) {
                statements.add(new MdxPerspectiveUnaryStatement((MdxUnaryOperatorCallExpression) expression));
            }
            else if (expression instanceof MdxBinaryOperatorCallExpression) {
                statements.add(new MdxPerspectiveBinaryStatement((MdxBinaryOperatorCallExpression) expression));
            }
            else {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION);
            }
        }

        return statements.isEmpty() ? null : new MdxPerspectiveExpression(statements);
    }

    /**
     * Grammar: rename from AS to, where to is one non-key part and from is any dotted identifier;
     * the constructor takes to before from.
     */
    private MdxPerspectiveStatement parsePerspectiveRename() throws MdxParserException {
        CdMdxRegularIdentifierToken name = (CdMdxRegularIdentifierToken) parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);

        MdxIdentifierExpression from = parseIdentifierX("perspective name from");

        parseToken(CdMdxTokenKind.AS); // AS

        MdxIdentifierExpression to = parseIdentifierX("perspective name to");
        if (to.getPartCount() != 1) {
            throw new MdxParserException(to.getFirstToken(),
                                         CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME, to.asMdx());
        }

        CdMdxIdentifierToken toFirstPart = to.getPart(0);
        if (toFirstPart.isKey()) {
            throw new MdxParserException(to.getFirstToken(), CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME,
                                         to.asMdx());
        }

        return new MdxPerspectiveNameStatement(name, to, from);
    }

    /**
     * Grammar: default identifier, with any number of parts.
     */
    private MdxPerspectiveStatement parsePerspectiveDefault() throws MdxParserException {
        CdMdxRegularIdentifierToken name = (CdMdxRegularIdentifierToken) parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);

        MdxIdentifierExpression defaultMember = parseIdentifierX("new default member");

        return new MdxPerspectiveDefaultStatement(name, defaultMember);
    }

    /**
     * Calculated member formulas may be quoted MDX strings; parseNestedExpression decides how to
     * read them.
     */
    private MdxExpression parseCalculatedMemberFormula() throws CdMdxScannerException, MdxParserException {
        return parseNestedExpression(null);
    }

    /**
     * Reads NAME = value pairs separated by commas, at least one; duplicate names are not checked
     * in this method.
     */
    @Nullable
    private MdxSelectCalcMemberProperties parseCalcMemberProperties() throws CdMdxScannerException, MdxParserException {
        List<MdxSelectCalcMemberProperty> properties = new ArrayList<>();

        while (true) {
            MdxSelectCalcMemberProperty property = parseCalcMemberProperty();
            properties.add(property);

            if (CdMdxTokenKind.COMMA != peekNextTokenKind()) {
                break;
            }

            // Drop ','
            parseToken(CdMdxTokenKind.COMMA);
        }

        return properties.isEmpty() ? null : new MdxSelectCalcMemberProperties(properties);
    }

    /**
     * Like calculated member properties, except that the list is mandatory, aggregation-type
     * keywords are allowed as values, and duplicate names are refused here.
     */
    private MdxSelectMeasureProperties parseMeasureProperties(MdxIdentifierExpression measureId, String measureName)
        throws CdMdxScannerException, MdxParserException {
        List<MdxSelectMeasureProperty> properties = new ArrayList<>();

        while (true) {
            MdxSelectMeasureProperty property = parseMeasureProperty(measureName);
            properties.add(property);

            if (CdMdxTokenKind.COMMA != peekNextTokenKind()) {
                break;
            }

            // Drop ','
            parseToken(CdMdxTokenKind.COMMA);
        }

        if (properties.isEmpty()) {
            throw new MdxParserException(measureId.getFirstToken(), CdMdxErrorCode.PARSE_MEASURE_MISSING_PROPERTIES,
                                         measureId.asMdx());
        }

        MdxSelectMeasureProperties properties_ = new MdxSelectMeasureProperties(properties);

        // Assert there is no duplicated property.

        assertNoDuplicate(measureId, properties_);

        return properties_;
    }

    /**
     * Reads a formula that may be written as an MDX string. A non-string token starts a plain
     * value expression, and a string that is a FORMAT_STRING value or is not single-quoted stays a
     * literal. A single-quoted string is rescanned by a scanner positioned on the string in the
     * full text and parsed by a fresh parser; any visible token left after the expression is an
     * error. The result is marked as nested with the string token.
     */
    private MdxExpression parseNestedExpression(@Nullable CdMdxIdentifierToken propertyId)
        throws CdMdxScannerException, MdxParserException {
        if (CdMdxTokenKind.STRING != peekNextTokenKind()) {
            return parseValueExpression();
        }

        // In some case, the embedded nested expr. MUST be parsed as a string literal
        // DO NOT PARSE IT AS NESTED MDX !!!!
        if ((propertyId != null) && propertyId.getIdentifier().equalsIgnoreCase("FORMAT_STRING")) {
            return parseValueExpression(); // Treat STRING literal as value.
        }

        // nested expressions

        CdMdxStringToken token = (CdMdxStringToken) parseToken(CdMdxTokenKind.STRING);
        if (!token.isSingleQuoted()) {
            // Not single-quoted: parsed again as a regular value expression.
            unparseToken();
            return parseValueExpression();
        }

        String formulaAsStr = token.getValue();

        // +1 to skip initial quote
        int formulaOffset = token.getLocation().offset() + 1;
        int formulaLineNumber = token.getLocation().lineNumber();

        CdMdxScanner formulaScanner = new CdMdxScanner(mdx, mdxHash, formulaOffset, formulaLineNumber);
        List<CdMdxToken> formulaTokens = formulaScanner.scan(formulaAsStr, mdxHash);
        // The separate parser has its own cursor and function sets, filled from the context and
        // from the formula's own tokens.
        MdxParser formulaParser = new MdxParser(context, mdx, mdxHash, formulaTokens);

        MdxExpression formula = formulaParser.parseValueExpression();
        if (formulaParser.lastTokenParsed < (formulaParser.tokens.size() - 1)) {
            // Parse failed.
            for (int pos = formulaParser.lastTokenParsed + 1; pos < formulaParser.tokens.size(); pos++) {
                CdMdxToken unexpectedToken = formulaParser.tokens.get(pos);
                if (!CdMdxTokenKind.isInvisible(unexpectedToken.getKind())) {
                    throw new MdxParserException(unexpectedToken, CdMdxErrorCode.PARSE_UNEXPECTED_STATEMENT,
                                                 unexpectedToken.getLexeme(), unexpectedToken.getKind());
                }
            }
        }

        formula.setAsNestedExpression(token);

        return formula;
    }

    /**
     * Compares resolved property names lower-cased, so Format_String and FORMAT_STRING clash. The
     * error location is the current token, reached after the whole list has been read.
     */
    private void assertNoDuplicate(MdxIdentifierExpression id, MdxSelectMemberProperties<?> properties)
        throws MdxParserException {
        Set<String> names = new HashSet<>();
        for (Iterator iterator = properties.getProperties().iterator(); iterator.hasNext(); ) {
            MdxSelectMemberProperty property = (MdxSelectMemberProperty) iterator.next();
            String pname = property.getResolvedName().toLowerCase();
            if (names.contains(pname)) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_PROPERTY_DUPLICATED,
                                             property.getResolvedName(), id.asMdx());
            }
            names.add(pname);
        }
    }

    /**
     * A measure name may have up to two parts in a WITH clause and up to three in a CREATE
     * statement, and its last part must not be a key.
     */
    private MdxIdentifierExpression parseMeasureIdentifier(boolean createStatement) throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("measure name");

        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_MEASURE_INVALID_NAME_KEY,
                                         id.asMdx());
        }

        if (!createStatement) {
            if (id.getPartCount() > 2) {
                throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_MEASURE_INVALID_NAME,
                                             id.asMdx());
            }
        }
        else {
            if (id.getPartCount() > 3) {
                throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_MEASURE_INVALID_NAME,
                                             id.asMdx());
            }
        }

        return id;
    }

    /**
     * Calculated member names may have any number of parts; only a key last part is refused.
     */
    private MdxIdentifierExpression parseCalcMemberIdentifier() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("calc. member name");

        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(),
                                         CdMdxErrorCode.PARSE_INVALID_CALC_MEMBER_NAME_KEY,
                                         id.asMdx());
        }

        return id;
    }

    /**
     * Grammar: NAME = value. A CUBE keyword value is kept as a cube expression; other values go
     * through parseNestedExpression with the property token, so FORMAT_STRING strings stay
     * literals while other single-quoted strings are parsed as MDX.
     */
    private MdxSelectCalcMemberProperty parseCalcMemberProperty() throws CdMdxScannerException, MdxParserException {
        // Check property name.
        CdMdxToken token = parseToken();
        if ((token == null) || !CdMdxTokenKind.isIdentifier(token.getKind())) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CALC_MEMBER_PROPERTY_NAME);
        }

        CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;

        if (id.isKey()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_CALC_MEMBER_PROPERTY_NAME);
        }

        // Check '=' sign.
        parseToken(CdMdxTokenKind.EQ);

        if (peekNextTokenKind() == CdMdxTokenKind.CUBE) {
            CdMdxToken cube = parseToken();
            return new MdxSelectCalcMemberProperty(
                new MdxIdentifierExpression(id),
                new MdxCubeExpression(cube)
            );
        }
        else {
            MdxExpression expr = parseNestedExpression(id);

            return new MdxSelectCalcMemberProperty(new MdxIdentifierExpression(id), expr);
        }
    }

    /**
     * Same shape as a member property, but an aggregation-type keyword is accepted as a value,
     * there is no CUBE case, and errors carry the measure name.
     */
    private MdxSelectMeasureProperty parseMeasureProperty(String measureName)
        throws CdMdxScannerException, MdxParserException {
        // Check property name.
        CdMdxToken token = parseToken();
        if ((token == null) || !CdMdxTokenKind.isIdentifier(token.getKind())) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MEASURE_MISSING_PROPERTY_NAME,
                                         measureName);
        }

        CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;

        if (id.isKey()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MEASURE_INVALID_PROPERTY_NAME,
                                         measureName);
        }

        // Check '=' sign.
        parseToken(CdMdxTokenKind.EQ);

        // Get expression, aggregation type or a nested expression.
        CdMdxTokenKind nextTokenKind = peekNextTokenKind();
        MdxExpression expr;
        if (CdMdxTokenKind.isAggrType(nextTokenKind)) {
            expr = new MdxAggrTypeExpression(parseToken());
        }
        else {
            expr = parseNestedExpression(id);
        }
        return new MdxSelectMeasureProperty(new MdxIdentifierExpression(id), expr);
    }

    /**
     * Reads axes until FROM or end of input; the comma between axes is optional.
     */
    private List<MdxSelectQueryAxisClause> parseSelectQueryAxisClauses(boolean nested) throws MdxParserException {
        List<MdxSelectQueryAxisClause> axes = new ArrayList<MdxSelectQueryAxisClause>();
        // The axis position passed in is the number of axes read so far, so the first axis gets 0.
        while (CdMdxTokenKind.FROM != peekNextTokenKind() && null != peekNextTokenKind()) {
            axes.add(parseSelectQueryAxisClause(nested, axes.size()));
            parseOptionalToken(CdMdxTokenKind.COMMA);
        }
        // at most one tidy paging axis, which must be the last of at least three axes
        int paging = -1;
        // For example three axes with paging on the third pass; paging on the second of three
        // fails as not last, and paging on the second of two fails for too few axes.
        for (int ii = 0; ii < axes.size(); ii++) {
            MdxSelectQueryAxisClause axis = axes.get(ii);
            if (axis.isTidyPaging()) {
                if (-1 != paging) {
                    throw new MdxParserException(axis.getLastToken(), CdMdxErrorCode.PARSE_TIDY_PAGING_DUPLICATED);
                } else {
                    paging = ii;
                }
            }
        }
        if (-1 != paging && paging != axes.size() - 1) {
            throw new MdxParserException(axes.get(paging).getLastToken(), CdMdxErrorCode.PARSE_TIDY_PAGING_NOT_LAST);
        } else if (-1 != paging && axes.size() < 3) {
            throw new MdxParserException(axes.get(paging).getLastToken(), CdMdxErrorCode.PARSE_TIDY_PAGING_NOT_ENOUGH_AXES);
        }
        return axes;
    }

    /**
     * Grammar: [NON EMPTY] expression [DIMENSION PROPERTIES ...] ON name. In a sub-select, NON
     * EMPTY and dimension properties are not read and string axis names are refused.
     */
    private MdxSelectQueryAxisClause parseSelectQueryAxisClause(boolean nested, int axisNb) throws MdxParserException {
        CdMdxToken nonEmpty;
        if (!nested && CdMdxTokenKind.NON == peekNextTokenKind()) {
            nonEmpty = parseToken(CdMdxTokenKind.NON);
            parseToken(CdMdxTokenKind.EMPTY);
        } else {
            nonEmpty = null;
        }

        MdxExpression expression = parseExpression();

        MdxSelectDimensionPropertyListClause dimensionPropertyListClause;
        if (!nested && (CdMdxTokenKind.DIMENSION == peekNextTokenKind() || CdMdxTokenKind.PROPERTIES == peekNextTokenKind())) {
            dimensionPropertyListClause = parseSelectDimensionPropertyListClause();
        } else {
            dimensionPropertyListClause = null;
        }

        parseToken(CdMdxTokenKind.ON);

        boolean withRole = !nested;
        MdxSelectAxisName axisName = parseSelectAxisName(withRole, axisNb);

        return new MdxSelectQueryAxisClause(nonEmpty, expression, dimensionPropertyListClause, axisName, false);
    }

    /**
     * DIMENSION ALL PROPERTIES gives a clause flagged as all with no list; otherwise DIMENSION
     * PROPERTIES or PROPERTIES is followed by one or more dotted, non-key identifiers.
     */
    private MdxSelectDimensionPropertyListClause parseSelectDimensionPropertyListClause() throws MdxParserException {
        List<MdxIdentifierExpression> properties = new ArrayList<MdxIdentifierExpression>();

        CdMdxToken dimensionProperties;

        if (CdMdxTokenKind.DIMENSION == peekNextTokenKind()) {
            dimensionProperties = parseToken(CdMdxTokenKind.DIMENSION);
            if (CdMdxTokenKind.ALL == peekNextTokenKind()) {
                parseToken(CdMdxTokenKind.ALL);
                CdMdxToken propertiesToken = parseToken(CdMdxTokenKind.PROPERTIES);
                return new MdxSelectDimensionPropertyListClause(dimensionProperties, propertiesToken, true);
            }
            parseToken(CdMdxTokenKind.PROPERTIES);
        } else if (CdMdxTokenKind.PROPERTIES == peekNextTokenKind()) {
            dimensionProperties = parseToken(CdMdxTokenKind.PROPERTIES);
        } else {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_DIM_PROPERTIES);
        }

        while (true) {
            MdxIdentifierExpression id = parseIdentifierX("property name");
            if (id.isLastPartDefinedAsKey()) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_PROPERTY_NAME_KEY, id.asMdx());
            }
            properties.add(id);

            if (CdMdxTokenKind.COMMA != peekNextTokenKind()) {
                break;
            } else {
                parseToken(CdMdxTokenKind.COMMA);
            }
        }

        if (properties.isEmpty()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_DIM_PROPERTIES);
        }

        return new MdxSelectDimensionPropertyListClause(dimensionProperties, properties);
    }

    /**
     * Accepts a string when withRole is set, a named axis keyword, AXIS(n) with n not negative, or
     * a bare number. A string axis takes its number from the position nb, while AXIS(2) or 2 take
     * it from the literal.
     */
    private MdxSelectAxisName parseSelectAxisName(boolean withRole, int nb) throws MdxParserException {
        CdMdxToken nextToken = parseToken();
        if (null == nextToken) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_AXIS_NAME);
        } else if (withRole && nextToken.getKind() == CdMdxTokenKind.STRING) {
            return new MdxSelectAxisName((CdMdxStringToken) nextToken, nb);
        } else if (CdMdxTokenKind.AXES == nextToken.getKind() //
                   || CdMdxTokenKind.COLUMNS == nextToken.getKind() //
                   || CdMdxTokenKind.ROWS == nextToken.getKind() //
                   || CdMdxTokenKind.PAGES == nextToken.getKind() //
                   || CdMdxTokenKind.SECTIONS == nextToken.getKind() //
                   || CdMdxTokenKind.CHAPTERS == nextToken.getKind()) {
            return new MdxSelectAxisName(nextToken);
        } else if (CdMdxTokenKind.AXIS == nextToken.getKind()) {
            parseToken(CdMdxTokenKind.OPEN_PAREN);
            CdMdxLongToken value = (CdMdxLongToken) parseToken(CdMdxTokenKind.LONG);
            if (value.getValue() < 0) {
                throw new MdxParserException(value, CdMdxErrorCode.PARSE_INVALID_AXIS_NUMBER, nextToken.getLexeme());
            }
            CdMdxToken close = parseToken(CdMdxTokenKind.CLOSE_PAREN);
            return new MdxSelectAxisName(nextToken, close, value.getValue());
        } else if (nextToken.getKind() == CdMdxTokenKind.LONG) {
            CdMdxLongToken value = (CdMdxLongToken) nextToken;
            return new MdxSelectAxisName(value, value, value.getValue());
        } else {
            throw new MdxParserException(nextToken, CdMdxErrorCode.PARSE_INVALID_AXIS_NAME, nextToken.getLexeme());
        }
    }

    private MdxSelectSlicerAxisClause parseSelectSlicerAxisClause() throws MdxParserException {
        CdMdxToken where = parseToken(CdMdxTokenKind.WHERE);
        MdxExpression expr = parseExpression();
        return new MdxSelectSlicerAxisClause(where, expr);
    }

    /**
     * Dispatches on the token after FROM: NON, for NON VISUAL, or ( starts a sub-select, and
     * anything else must be a cube name.
     */
    private MdxExpression parseSubSelectClause() throws CdMdxScannerException, MdxParserException {
        CdMdxToken token = parseToken();
        if (null == token) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CUBE);
        }
        if ((CdMdxTokenKind.NON == token.getKind()) || (CdMdxTokenKind.OPEN_PAREN == token.getKind())) {
            return parseSubSelect(token);
        } else {
            return parseCubeName(token);
        }
    }

    /**
     * The cube is one non-key identifier token; the error location is the token after it.
     */
    private MdxIdentifierExpression parseCubeName(CdMdxToken token) throws MdxParserException {
        if (!CdMdxTokenKind.isIdentifier(token.getKind())) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CUBE);
        }
        CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;
        if (id.isKey()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_CUBE_NAME_KEY, id.getLexeme());
        }
        return new MdxIdentifierExpression(id);
    }

    /**
     * Handles NON VISUAL ( select ) and ( select ). Entered on NON, it reads VISUAL and ( here;
     * entered on (, that token is already consumed. The inner select is nested, and its closing )
     * is required.
     */
    private MdxExpression parseSubSelect(CdMdxToken token) throws CdMdxScannerException, MdxParserException {
        boolean nonVisual = false;
        if (CdMdxTokenKind.NON == token.getKind()) {
            parseToken(CdMdxTokenKind.VISUAL);
            nonVisual = true;
        }

        if (CdMdxTokenKind.OPEN_PAREN != token.getKind()) {
            parseToken(CdMdxTokenKind.OPEN_PAREN);
        }

        MdxStatementExpression subSelectQuery = parseSelect(true, nonVisual);

        parseToken(CdMdxTokenKind.CLOSE_PAREN);

        return subSelectQuery;
    }

    /**
     * Parses comma-separated expressions. With a closingTokenKind, a comma directly before that
     * token is ignored, so {a, b,} gives two items; with null, as for parentheses, a trailing
     * comma fails on the next expression.
     */
    private List<MdxExpression> parseExpressions(@Nullable CdMdxTokenKind closingTokenKind) throws MdxParserException {
        List<MdxExpression> expressions = new ArrayList<MdxExpression>();
        expressions.add(parseExpression());
        while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            if (null != closingTokenKind && peekNextTokenKind() == closingTokenKind) {
                continue;
            }
            expressions.add(parseExpression());
        }
        return expressions;
    }

    private MdxExpression parseExpression() throws MdxParserException {
        return parseValueExpression();
    }

    /**
     * Top of the precedence chain, loosest first: OR, XOR, AND, NOT, comparison, IS, PLUS/MINUS,
     * DIVIDE/MULTIPLY, POWER, unary signs, EXISTING, RANGE, method calls and AS, then primaries.
     * Looping levels build left-associative trees, so a OR b OR c becomes (a OR b) OR c.
     */
    private MdxExpression parseValueExpression() throws MdxParserException {
        MdxExpression expr = parseTerm6();
        while (CdMdxTokenKind.OR == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.OR);
            MdxExpression or = parseTerm6();
            expr = new MdxBinaryOperatorCallExpression(op, expr, or);
        }
        return expr;
    }

    private MdxExpression parseTerm6() throws MdxParserException {
        MdxExpression expr = parseTerm5();
        while (CdMdxTokenKind.XOR == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.XOR);
            MdxExpression xor = parseTerm5();
            expr = new MdxBinaryOperatorCallExpression(op, expr, xor);
        }
        return expr;
    }

    private MdxExpression parseTerm5() throws MdxParserException {
        MdxExpression expr = parseTerm4();
        while (CdMdxTokenKind.AND == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.AND);
            MdxExpression and = parseTerm4();
            expr = new MdxBinaryOperatorCallExpression(op, expr, and);
        }
        return expr;
    }

    /**
     * NOT binds looser than comparisons, so NOT a = b is NOT (a = b); its operand is parsed by
     * parseTerm3, so NOT NOT a does not parse here.
     */
    private MdxExpression parseTerm4() throws MdxParserException {
        if (CdMdxTokenKind.NOT == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.NOT);
            MdxExpression not = parseTerm3();
            return new MdxUnaryOperatorCallExpression(op, not);
        } else {
            return parseTerm3();
        }
    }

    /**
     * Comparisons do not chain: after one operator and its right operand the method returns,
     * leaving a second comparison operator for the caller.
     */
    private MdxExpression parseTerm3() throws MdxParserException {
        MdxExpression expr = parseTerm2_is();

        CdMdxTokenKind operatorKind = peekNextTokenKind();
        if (CdMdxTokenKind.isCompOperator(operatorKind)) {
            CdMdxToken op = parseTokenEx("comparison operator");
            MdxExpression operand = parseTerm2_is();

            switch (operatorKind) {
                case EQEQ:
                case NEQEQ:
                case GGT:
                case LLT:
                case GGE:
                case LLE:
                case EQ:
                case NE:
                case GT:
                case LT:
                case GE:
                case LE:
                    expr = new MdxBinaryOperatorCallExpression(op, expr, operand);
                    break;
                //
                // Never happens since only comparison operators are tested
                //
                default:
                    throw new CdProgrammingException("The operator [" + operatorKind + "] is not expected here.");
            }
        }

        return expr;
    }

    /**
     * At most one IS test, a IS b or a IS NOT b, with both sides at additive level; the NOT form
     * is a binary node carrying the extra NOT token.
     */
    private MdxExpression parseTerm2_is() throws MdxParserException {
        MdxExpression expr = parseTerm2();
        if (CdMdxTokenKind.IS == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.IS);
            if (CdMdxTokenKind.NOT == peekNextTokenKind()) {
                CdMdxToken opNOT = parseToken(CdMdxTokenKind.NOT);
                MdxExpression is = parseTerm2();
                expr = new MdxBinaryOperatorCallExpression(op, opNOT, expr, is);
            } else {
                MdxExpression is = parseTerm2();
                expr = new MdxBinaryOperatorCallExpression(op, expr, is);
            }
        }

        return expr;
    }

    /**
     * PLUS and MINUS share a level and group from the left, so a - b + c is (a - b) + c.
     */
    private MdxExpression parseTerm2() throws MdxParserException {
        MdxExpression expr = parseTerm1();
        while (true) {
            if (CdMdxTokenKind.PLUS == peekNextTokenKind()) {
                CdMdxToken op = parseToken(CdMdxTokenKind.PLUS);
                MdxExpression plus = parseTerm1();
                expr = new MdxBinaryOperatorCallExpression(op, expr, plus);
            } else if (CdMdxTokenKind.MINUS == peekNextTokenKind()) {
                CdMdxToken op = parseToken(CdMdxTokenKind.MINUS);
                MdxExpression minus = parseTerm1();
                expr = new MdxBinaryOperatorCallExpression(op, expr, minus);
            } else {
                break;
            }
        }
        return expr;
    }

    /**
     * DIVIDE and MULTIPLY share a level and group from the left.
     */
    private MdxExpression parseTerm1() throws MdxParserException {
        MdxExpression expr = parseTerm();
        while (true) {
            if (CdMdxTokenKind.DIVIDE == peekNextTokenKind()) {
                CdMdxToken op = parseToken(CdMdxTokenKind.DIVIDE);
                MdxExpression solidus = parseTerm();
                expr = new MdxBinaryOperatorCallExpression(op, expr, solidus);
            } else if (CdMdxTokenKind.MULTIPLY == peekNextTokenKind()) {
                CdMdxToken op = parseToken(CdMdxTokenKind.MULTIPLY);
                MdxExpression asterix = parseTerm();
                expr = new MdxBinaryOperatorCallExpression(op, expr, asterix);
            } else {
                break;
            }
        }
        return expr;
    }

    /**
     * POWER also loops, so two POWER operators group from the left.
     */
    private MdxExpression parseTerm() throws MdxParserException {
        MdxExpression expr = parseFactor();
        while (CdMdxTokenKind.POWER == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.POWER);
            MdxExpression power = parseFactor();
            expr = new MdxBinaryOperatorCallExpression(op, expr, power);
        }
        return expr;
    }

    /**
     * Collects any run of leading PLUS and MINUS signs, parses the operand, then wraps from the
     * innermost sign outwards: for - + x the PLUS wraps x first and the MINUS wraps that, so the
     * first sign is outermost.
     */
    private MdxExpression parseFactor() throws MdxParserException {
        List<CdMdxToken> tokens = null;
        while (CdMdxTokenKind.MINUS == peekNextTokenKind() || CdMdxTokenKind.PLUS == peekNextTokenKind()) {
            CdMdxToken token = parseTokenEx("+/- operator");
            if (null == tokens) {
                tokens = new ArrayList<CdMdxToken>();
            }
            tokens.add(token);
        }

        MdxExpression factor0 = parseFactor0_existing();
        if (null == tokens) {
            return factor0;
        } else {
            MdxExpression expr = factor0;
            for (int idx = tokens.size() - 1; idx >= 0; idx--) {
                CdMdxToken token = tokens.get(idx);
                if (CdMdxTokenKind.MINUS == token.getKind()) {
                    expr = new MdxUnaryOperatorCallExpression(token, expr);
                } else if (CdMdxTokenKind.PLUS == token.getKind()) {
                    expr = new MdxUnaryOperatorCallExpression(token, expr);
                }
            }
            return expr;
        }
    }

    /**
     * EXISTING applies to the whole RANGE expression that follows it.
     */
    private MdxExpression parseFactor0_existing() throws MdxParserException {
        CdMdxToken existing = null;
        if (CdMdxTokenKind.EXISTING == peekNextTokenKind()) {
            existing = parseToken(CdMdxTokenKind.EXISTING);
        }

        MdxExpression expr = parseFactor0_range();
        return (null == existing) ? expr : new MdxExistingSetExpression(existing, expr);
    }

    /**
     * At most one RANGE operator, with both ends parsed at the AS level.
     */
    private MdxExpression parseFactor0_range() throws MdxParserException {
        MdxExpression expr = parseFactor0_as();
        if (CdMdxTokenKind.RANGE == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.RANGE);
            MdxExpression other = parseFactor0_as();
            return new MdxBinaryOperatorCallExpression(op, expr, other);
        } else {
            return expr;
        }
    }

    /**
     * After a primary, a method-call token starts a chain of method calls, and a following AS
     * names the result as a set; the method chain binds first.
     */
    private MdxExpression parseFactor0_as() throws MdxParserException {
        MdxExpression expr = parseFactor0();
        if (CdMdxTokenKind.OBJ_MC == peekNextTokenKind()) {
            CdMdxToken mcToken = parseToken(CdMdxTokenKind.OBJ_MC);
            expr = parseMethodCall(expr, mcToken);
        }
        if (CdMdxTokenKind.AS != peekNextTokenKind()) {
            return expr;
        } else {
            parseToken(CdMdxTokenKind.AS);
            MdxIdentifierExpression namedSetId = parseAsNamedSetIdentifier();
            return new MdxAsNamedSetExpression(expr, namedSetId);
        }
    }

    /**
     * Parses a primary from the next token kind: literals, options, CASE, braces, parentheses,
     * identifiers or function calls, and PROPERTIES or AXIS used as function names. Literals,
     * CASE, braces, parentheses and identifiers may be followed by . or ( to continue as postfixed
     * calls. At end of input the error names the previous visible token when there is one.
     */
    private MdxExpression parseFactor0() throws MdxParserException {
        CdMdxTokenKind nextTokenKind = peekNextTokenKind();

        if (nextTokenKind == null) {
            CdMdxToken prevToken = prevToken();
            if(prevToken == null) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_UNEXPECTED_END_OF_STATEMENT);
            } else {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_EXPRESSION, prevToken.getLexeme());
            }
        }

        // Parameter tokens are consumed but refused as not supported.
        if (CdMdxTokenKind.PARAMETER == nextTokenKind) {
            CdMdxParameterToken parameter = (CdMdxParameterToken) parseToken(CdMdxTokenKind.PARAMETER);
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_NOT_SUPPORTED, "parameter");
        }
        if (CdMdxTokenKind.NULL == nextTokenKind) {
            CdMdxToken token = parseToken(CdMdxTokenKind.NULL);
            MdxExpression expression = new MdxNullLiteralExpression(token);
            return parseFactor0PostProcessing(expression);
        }
        if (CdMdxTokenKind.TRUE == nextTokenKind) {
            CdMdxToken token = parseToken(CdMdxTokenKind.TRUE);
            MdxExpression expression = new MdxTrueLiteralExpression(token);
            return parseFactor0PostProcessing(expression);
        }
        if (CdMdxTokenKind.FALSE == nextTokenKind) {
            CdMdxToken token = parseToken(CdMdxTokenKind.FALSE);
            MdxExpression expression = new MdxFalseLiteralExpression(token);
            return parseFactor0PostProcessing(expression);
        }
        if (CdMdxTokenKind.STRING == nextTokenKind) {
            CdMdxStringToken value = (CdMdxStringToken) parseToken(CdMdxTokenKind.STRING);
            MdxExpression expression = new MdxStringLiteralExpression(value);
            return parseFactor0PostProcessing(expression);
        }
        if (CdMdxTokenKind.LONG == nextTokenKind) {
            CdMdxLongToken number = (CdMdxLongToken) parseToken(CdMdxTokenKind.LONG);
            MdxExpression expression = new MdxLongLiteralExpression(number);
            return parseFactor0PostProcessing(expression);
        }
        if (CdMdxTokenKind.DOUBLE == nextTokenKind) {
            CdMdxDoubleToken number = (CdMdxDoubleToken) parseToken(CdMdxTokenKind.DOUBLE);
            MdxExpression expression = new MdxDoubleLiteralExpression(number);
            return parseFactor0PostProcessing(expression);
        }
        // Option tokens stand alone and take no postfixed call.
        if (CdMdxTokenKind.isOption(nextTokenKind)) {
            CdMdxToken option = parseToken();
            return new MdxOptionExpression(option);
        }

        // case
        if (CdMdxTokenKind.CASE == nextTokenKind) {
            MdxExpression expression = parseCaseExpression();
            return parseFactor0PostProcessing(expression);
        }

        // Empty braces give a set with a null item list; a trailing comma inside braces is
        // ignored.
        if (CdMdxTokenKind.OPEN_CURLY_BRACE == nextTokenKind) {
            CdMdxToken open = parseToken(CdMdxTokenKind.OPEN_CURLY_BRACE);
            List<MdxExpression> exprs;
            if (peekNextTokenKind() != CdMdxTokenKind.CLOSE_CURLY_BRACE) {
                exprs = parseExpressions(CdMdxTokenKind.CLOSE_CURLY_BRACE);
            } else {
                exprs = null;
            }
            CdMdxToken close = parseToken(CdMdxTokenKind.CLOSE_CURLY_BRACE);
            MdxExpression set = new MdxSetExpression(open, close, exprs);
            if (peekNextTokenKind() == CdMdxTokenKind.DOT) {
                parseToken(CdMdxTokenKind.DOT);
                return parseFunctionCalls(set);
            } else if (peekNextTokenKind() == CdMdxTokenKind.OPEN_PAREN) {
                return parseFunctionCalls(set);
            } else {
                return set;
            }
        }

        // () gives an empty list; parenthesised lists and single parenthesised expressions share
        // one node type.
        if (CdMdxTokenKind.OPEN_PAREN == nextTokenKind) {
            CdMdxToken open = parseToken(CdMdxTokenKind.OPEN_PAREN);
            List<MdxExpression> exprs;
            if (peekNextTokenKind() != CdMdxTokenKind.CLOSE_PAREN) {
                exprs = parseExpressions(null);
            } else {
                exprs = Collections.emptyList();
            }
            CdMdxToken close = parseToken(CdMdxTokenKind.CLOSE_PAREN);
            if (peekNextTokenKind() == CdMdxTokenKind.DOT) {
                parseToken(CdMdxTokenKind.DOT);
                // After a dot the dot is consumed before the call; with ( the parenthesis is left
                // for parseFunctionCall, which reads it as an item selection or an argument call.
                return parseFunctionCalls(new MdxTupleOrParenExpression(open, close, exprs));
            } else if (peekNextTokenKind() == CdMdxTokenKind.OPEN_PAREN) {
                return parseFunctionCalls(new MdxTupleOrParenExpression(open, close, exprs));
            } else {
                return new MdxTupleOrParenExpression(open, close, exprs);
            }
        }

        // The first identifier token is consumed and pushed back only to test whether it names a
        // function, forward declarations included; if so, the whole construct is parsed as a
        // regular-notation call. Otherwise the dotted identifier is read, and a following . or (
        // makes it the first argument of postfixed calls.
        if (CdMdxTokenKind.isIdentifier(nextTokenKind)) {
            CdMdxIdentifierToken token = (CdMdxIdentifierToken) parseToken(); //peek
            if (token == null) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_IDENTIFIER);
            }
            if (isFunctionName(token, false)) {
                unparseToken();
                return parseFunctionCalls(null);
            }
            unparseToken();

            MdxIdentifierExpression id = parseIdentifier();
            if (peekNextTokenKind() == CdMdxTokenKind.DOT) {
                parseToken(CdMdxTokenKind.DOT);
                return parseFunctionCalls(id);
            } else if (peekNextTokenKind() == CdMdxTokenKind.OPEN_PAREN) {
                return parseFunctionCalls(id);
            } else {
                return id;
            }
        }

        if (CdMdxTokenKind.PROPERTIES == nextTokenKind) {
            return parseFunctionCalls(null);
        }

        if (CdMdxTokenKind.AXIS == nextTokenKind) {
            return parseFunctionCalls(null);
        }

        // Only with the dot-members option: a dot followed by the identifier Members, compared
        // with case, where a primary was expected raises the error that makes the statement entry
        // point rewrite and retry.
        if (context.getProperties().isExcelFixDotMembers() && CdMdxTokenKind.DOT == nextTokenKind) {
            CdMdxToken ntoken = peekNextToken(1);
            if (ntoken != null && ntoken instanceof CdMdxRegularIdentifierToken id && id.getIdentifier().equals("Members")) {
                throw new MdxParserException(null, CdMdxErrorCode.PARSE_EXCEL_DOT_MEMBERS);
            }
        }

        throw new MdxParserException(peekNextToken(0), CdMdxErrorCode.PARSE_UNEXPECTED_STATEMENT_X, nextTokenKind);
    }

    /**
     * Shared ending for literals and CASE: . or ( continues with postfixed calls on the
     * expression.
     */
    private MdxExpression parseFactor0PostProcessing(MdxExpression expression) throws MdxParserException {
        if (peekNextTokenKind() == CdMdxTokenKind.DOT) {
            parseToken(CdMdxTokenKind.DOT);
            return parseFunctionCalls(expression);
        } else if (peekNextTokenKind() == CdMdxTokenKind.OPEN_PAREN) {
            return parseFunctionCalls(expression);
        }
        return expression;
    }

    /**
     * Reads a dotted identifier of one or more parts for declared names, without stopping at
     * property or postfixed-function names as parseIdentifier does; identifierInfo only labels
     * errors. A non-identifier first token is an error, with a separate code for keywords.
     */
    private MdxIdentifierExpression parseIdentifierX(String identifierInfo) throws MdxParserException {
        List<CdMdxIdentifierToken> parts = new ArrayList<>();
        while (true) {
            CdMdxToken token = parseToken();
            if (token == null) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_ID_EOF, identifierInfo);
            }
            if (!CdMdxTokenKind.isIdentifier(token.getKind())) {
                if (parts.isEmpty()) {
                    String currentToken = "'" + token.getLexeme() + "'";
                    if (CdMdxTokenKind.isKeyword(token.getKind())) {
                        throw new MdxParserException(token, CdMdxErrorCode.PARSE_INVALID_ID_KEYWORD, identifierInfo, currentToken);
                    } else {
                        throw new MdxParserException(token, CdMdxErrorCode.PARSE_INVALID_ID, identifierInfo, currentToken);
                    }
                }
            } else {
                CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;
                parts.add(id);
                if (peekNextTokenKind() == CdMdxTokenKind.DOT) {
                    parseToken(CdMdxTokenKind.DOT);
                    continue;
                }
            }
            break;
        }

        return new MdxIdentifierExpression(parts);
    }

    /**
     * Reads a dotted identifier inside an expression and stops where the text turns into something
     * else: before DIMENSION or PROPERTIES, before a member property name known to the context,
     * and before a postfixed function name. ALL is accepted as a part after the first. Each stop
     * pushes back the part and the dot before it, so if F is a postfixed function name, a.b.F
     * reads parts a and b and leaves .F for the postfixed call.
     */
    private MdxIdentifierExpression parseIdentifier() throws MdxParserException {
        List<CdMdxIdentifierToken> parts = new ArrayList<>();
        CdMdxIdentifierToken id;
        while (true) {
            CdMdxToken token = parseToken();
            if (token == null) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_IDENTIFIER);
            }

            if (CdMdxTokenKind.isIdentifier(token.getKind())) {
                // use it
            } else {
                if (CdMdxTokenKind.DIMENSION == token.getKind() && !parts.isEmpty()) {
                    // it's a property
                    unparseToken();
                    unparseToken();
                    break;
                }

                if (CdMdxTokenKind.PROPERTIES == token.getKind() && !parts.isEmpty()) {
                    // it's a property
                    unparseToken();
                    unparseToken();
                    break;
                }

                if (CdMdxTokenKind.ALL == token.getKind() && !parts.isEmpty()) {
                    // use it
                } else {
                    throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_IDENTIFIER);
                }
            }

            // ALL becomes a regular identifier token with the same lexeme and location so it fits
            // the parts list.
            id = token.getKind() == CdMdxTokenKind.ALL ? new CdMdxRegularIdentifierToken(token.getLocation(), token.getLexeme()) : (CdMdxIdentifierToken) token;

            if (isParseableMemberPropertyNameForIdentifier(id)) {
                unparseToken();
                if (!parts.isEmpty()) {
                    unparseToken();
                }
                break;
            } else {
                if (isPostFixedFunctionName(id)) {
                    unparseToken();
                    if (!parts.isEmpty()) {
                        unparseToken();
                    }
                    break;
                } else {
                    parts.add(id);
                    if (peekNextTokenKind() == CdMdxTokenKind.DOT) {
                        parseToken(CdMdxTokenKind.DOT);
                        continue;
                    }
                    break;
                }
            }
        }

        return new MdxIdentifierExpression(parts);
    }

    /**
     * Reads a dotted identifier without those stops: parts are identifiers or ALL, and a dot
     * always requires another part. Return items and authorization and permission lines use it.
     */
    private MdxIdentifierExpression parseIdentifierOnly() throws MdxParserException {
        List<CdMdxIdentifierToken> parts = new ArrayList<>();
        CdMdxIdentifierToken id;
        while (true) {
            CdMdxToken token = parseToken();
            if (token == null) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_IDENTIFIER);
            }

            if (CdMdxTokenKind.ALL == token.getKind()) {
                id = new CdMdxRegularIdentifierToken(token.getLocation(), token.getLexeme());
            } else if (CdMdxTokenKind.isIdentifier(token.getKind())) {
                id = (CdMdxIdentifierToken) token;
            } else {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_IDENTIFIER);
            }
            parts.add(id);
            if (peekNextTokenKind() == CdMdxTokenKind.DOT) {
                parseToken(CdMdxTokenKind.DOT);
            } else {
                break;
            }
        }

        return new MdxIdentifierExpression(parts);
    }

    /**
     * CASE followed directly by WHEN is a searched case; otherwise the next expression is the
     * input of a simple case.
     */
    private MdxExpression parseCaseExpression() throws MdxParserException {
        CdMdxToken xcase = parseToken(CdMdxTokenKind.CASE);
        if (CdMdxTokenKind.WHEN != peekNextTokenKind()) {
            return parseSimpleCaseExpression(xcase);
        } else {
            return parseSearchCaseExpression(xcase);
        }
    }

    /**
     * Grammar: CASE input WHEN v THEN r [WHEN ...] [ELSE e] END; the do-while reads at least one
     * WHEN pair.
     */
    private MdxExpression parseSimpleCaseExpression(CdMdxToken xcase) throws MdxParserException {
        MdxExpression input = parseExpression();
        MdxExpression when;
        MdxExpression then;
        List<MdxCaseExpression.WhenThen> whenThens = new ArrayList<>();
        do {
            parseToken(CdMdxTokenKind.WHEN);
            when = parseExpression();

            parseToken(CdMdxTokenKind.THEN);
            then = parseExpression();

            whenThens.add(new MdxCaseExpression.WhenThen(when, then));
        } while (CdMdxTokenKind.WHEN == peekNextTokenKind());

        MdxExpression elseResult;
        if (CdMdxTokenKind.ELSE == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.ELSE);
            elseResult = parseExpression();
        } else {
            elseResult = null;
        }
        CdMdxToken xend = parseToken(CdMdxTokenKind.END);
        if (whenThens.isEmpty()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_EMPTY_CASE);
        }
        return new MdxSimpleCaseExpression(xcase, xend, input, whenThens, elseResult);
    }

    /**
     * Grammar: CASE WHEN condition THEN result [WHEN ...] [ELSE e] END.
     */
    private MdxExpression parseSearchCaseExpression(CdMdxToken xcase) throws MdxParserException {
        MdxExpression when;
        MdxExpression then;
        List<MdxCaseExpression.WhenThen> whenThens = new ArrayList<>();
        do {
            parseToken(CdMdxTokenKind.WHEN);
            when = parseExpression();

            parseToken(CdMdxTokenKind.THEN);
            then = parseExpression();

            whenThens.add(new MdxCaseExpression.WhenThen(when, then));
        } while (CdMdxTokenKind.WHEN == peekNextTokenKind());

        MdxExpression elseResult;
        if (CdMdxTokenKind.ELSE == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.ELSE);
            elseResult = parseExpression();
        } else {
            elseResult = null;
        }
        CdMdxToken xend = parseToken(CdMdxTokenKind.END);
        if (whenThens.isEmpty()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_EMPTY_CASE);
        }
        return new MdxSearchCaseExpression(xcase, xend, whenThens, elseResult);
    }

    /**
     * Chains call steps: after each call a dot is consumed before the next call, and a ( parses an
     * item selection or argument call on the result. arg0 is the object the first call applies to,
     * null for regular notation; for example s.F.G gives G applied to F applied to s.
     */
    private MdxExpression parseFunctionCalls(@Nullable MdxExpression arg0) throws MdxParserException {
        MdxExpression call = arg0;
        while (true) {
            call = parseFunctionCall(call);
            if (CdMdxTokenKind.DOT == peekNextTokenKind()) {
                parseToken(CdMdxTokenKind.DOT);
                continue;
            }
            if (CdMdxTokenKind.OPEN_PAREN == peekNextTokenKind()) {
                continue;
            }
            break;
        }

        return call;
    }

  /**
   * Parses one call step. An identifier, or PROPERTIES, DIMENSION or AXIS turned into a regular
   * identifier, is a function or property name. A ( after an object is either a call of one of the
   * current function's arguments or an item selection obj(i). Names are then resolved as known
   * functions, tidy post-processors or member property names, in that order.
   */
  private MdxExpression parseFunctionCall(@Nullable MdxExpression arg0) throws MdxParserException {
    CdMdxToken token = parseToken();
    if (token == null) {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_FUNCTION_PROPERTY_NAME);
    }
    CdMdxTokenKind kind = token.getKind();
    CdMdxIdentifierToken name;
    boolean functionArgumentCall;
    if (CdMdxTokenKind.isIdentifier(kind)) {
      name = (CdMdxIdentifierToken)token;
      functionArgumentCall = false;
    } else if (CdMdxTokenKind.PROPERTIES == kind
               || CdMdxTokenKind.DIMENSION == kind
               || CdMdxTokenKind.AXIS == kind) {
      // The identifier text is the enum constant's name, e.g. PROPERTIES, and not the lexeme as
      // written.
      name = new CdMdxRegularIdentifierToken(token.getLocation(), token.getKind().name());
      functionArgumentCall = false;
    } else if (arg0 != null && CdMdxTokenKind.OPEN_PAREN == kind) {
      // Calling an argument of the function being declared: the argument's identifier token
      // becomes the name, the ( is pushed back for the argument list below, and no object remains.
      if (indexOfDeclaredFunctionArgument(arg0) > -1) {
        name = (CdMdxIdentifierToken) (arg0).getFirstToken();
        functionArgumentCall = true;
        arg0 = null;
        unparseToken();
      } else {
        // Item selection needs exactly one non-empty argument. When the object is a one-part
        // non-key identifier, a wrong argument count is reported as an unknown function at that
        // name; other objects get an extra- or missing-parameter error.
        boolean functionArgumentCall1 = false;
        MdxFunctionArgExpression arg = parseFunctionArgExpression(1);
        if (peekNextTokenKind() != CdMdxTokenKind.CLOSE_PAREN) {
          CdMdxToken regularIdentifier = asRegularIdentifier(arg0);
          if (regularIdentifier != null) {
            throw new MdxParserException(regularIdentifier, CdMdxErrorCode.PARSE_ITEM_UNKNOWN_FUNCTION, arg0.asMdx());
          }
          throw new MdxParserException(token, CdMdxErrorCode.PARSE_ITEM_EXTRA_PARAM, arg0.asMdx());
        } else {
          CdMdxToken close = parseToken(CdMdxTokenKind.CLOSE_PAREN);
          if (arg.isNoArg()) {
            CdMdxToken regularIdentifier = asRegularIdentifier(arg0);
            if (regularIdentifier != null) {
              throw new MdxParserException(regularIdentifier, CdMdxErrorCode.PARSE_ITEM_UNKNOWN_FUNCTION, arg0.asMdx());
            }
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_ITEM_MISSING_PARAM, arg0.asMdx());
          }
          return new MdxSetItemOperatorExpression(token, close, arg0, arg);  
        }
      }
    } else {
      throw new MdxParserException(token, CdMdxErrorCode.PARSE_UNEXPECTED_FUNCTION_PROPERTY_NAME, token.getLexeme());
    }
    
    // case for standard functions name
    String funName = functionArgumentCall ? name.getIdentifier() : asFunctionName(name);
    // A declared argument keeps its own name; other names go through asFunctionName, which gives
    // null for delimited names and for anything that is neither a known function nor a
    // post-processor.
    if (funName != null) {
      List<MdxFunctionArgExpression> args = new ArrayList<>();
      CdMdxToken open = null;
      CdMdxToken close = null;
      
      // Without ( the call has no argument list; arguments are numbered from 1 when an object is
      // present, because the object is argument 0.
      if (CdMdxTokenKind.OPEN_PAREN == peekNextTokenKind()) {
        open = parseToken(CdMdxTokenKind.OPEN_PAREN);
        if (CdMdxTokenKind.CLOSE_PAREN != peekNextTokenKind()) {
          args.addAll(parseFunctionArgExpressions(funName, arg0 == null ? 0 : 1));
        }
        close = parseToken(CdMdxTokenKind.CLOSE_PAREN);
        
        // A postfixed call to a function taking at most one parameter followed by a single
        // parenthesized argument is turned into an item selection on the function call.
        // Otherwise the syntax returns a function call with all the arguments.
      
        if (arg0 != null && args.size() == 1 && context.getFunctionMaxParamCount(funName) <= 1) {
          // For example obj.F(2), with F taking at most one parameter, becomes item 2 of F applied
          // to obj.
          MdxFunctionCallExpression functionCall = new MdxFunctionCallExpression(name, MdxFunctionCallExpression.Notation.FUNCTION_POSTFIXED, funName, arg0);
          return new MdxSetItemOperatorExpression(open, close, functionCall, args.get(0));
        }
            
      }
      
      // regular notation unless the function is called postfixed on arg0
      MdxFunctionCallExpression.Notation notation = arg0 == null ? 
          MdxFunctionCallExpression.Notation.FUNCTION_REGULAR : MdxFunctionCallExpression.Notation.FUNCTION_POSTFIXED;
      
      // An argument name of the function being declared, used with parentheses, becomes an
      // argument call carrying the argument's index; the argument-call branch above leaves no
      // object and an open parenthesis, which the two checks below require.
      int declaredFunctionArgumentIndex = indexOfDeclaredFunctionArgument(funName);      
      if (declaredFunctionArgumentIndex > -1) {
        if (arg0 != null) {
          throw new RuntimeException("internal error : MDX unexpected syntax (1)");
        }
        if (open == null) {
          throw new RuntimeException("internal error : MDX unexpected syntax (2)");
        }
        return new MdxDeclaredFunctionArgumentCallExpression(name, open, close, currentDeclaredFunctionName, declaredFunctionArgumentIndex, funName, args);
      }
      
      // A known function written bare in regular notation, with no parentheses, becomes a name
      // expression unless it is DIMENSIONS or USERNAME.
      if (notation == MdxFunctionCallExpression.Notation.FUNCTION_REGULAR
          && open == null
          && close == null
          && !STANDARD_FUNCTIONS_CALL_WITH_NO_PAREN.contains(funName.toUpperCase())) {
        return new MdxFunctionNameExpression(name);
      }
      
      return new MdxFunctionCallExpression(name, open, close, notation, funName, arg0, args);
      
    } else if (isParseableMemberPropertyNameForFunctionCall(name)) {
      // A name that is not a function but a member property known to the context becomes a
      // property call on arg0; anything else is an unknown name.
      return new MdxFunctionCallExpression(
          name, 
          MdxFunctionCallExpression.Notation.PROPERTY,
          name.getIdentifier(),
          arg0);
      
    } else {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_UNKNOWN_FUNCTION_PROPERTY, name.getLexeme());
    }
    
  }

  /**
   * Returns the token of a one-part, non-key identifier; used only to choose which error a bad
   * item selection reports.
   */
  @Nullable
  private CdMdxToken asRegularIdentifier(MdxExpression arg0) {
    if (arg0 instanceof MdxIdentifierExpression id
        && id.getParts().size() == 1
        && !id.isLastPartDefinedAsKey()) {    
      return id.getParts().get(0);      
    }
    return null;
  }

  /**
   * Arguments are numbered from offset upward, so offset 1 gives 1, 2, 3 in a postfixed call.
   * LookupByKeys, in any case, has its own handling.
   */
  private List<MdxFunctionArgExpression> parseFunctionArgExpressions(String function, int offset) throws MdxParserException {
    if ("LookupByKeys".equalsIgnoreCase(function)) { // case of lookup by keys
      return parseFunctionArgExpressionsLookupByKeys(offset);
    }
    List<MdxFunctionArgExpression> expressions = new ArrayList<>();
    expressions.add(parseFunctionArgExpression(offset));
    while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
      parseToken(CdMdxTokenKind.COMMA);
      expressions.add(parseFunctionArgExpression(offset + expressions.size()));      
    }
    return expressions;
  }

  /**
   * After reading the arguments, two or more keys that are all string literals, or all long
   * literals, are folded into one array argument, while the object of regular notation (offset 0)
   * stays in front. For example LookupByKeys(x, 'a', 'b') gives x plus one string array [a, b],
   * LookupByKeys(x, 'a', 1) keeps three arguments because the keys mix kinds, and a single key is
   * never folded. The array spans from the first argument's first token to the last key.
   */
  private List<MdxFunctionArgExpression> parseFunctionArgExpressionsLookupByKeys(int offset) throws MdxParserException {
    List<MdxFunctionArgExpression> expressions = new ArrayList<>();
    expressions.add(parseFunctionArgExpression(offset));
    while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
      parseToken(CdMdxTokenKind.COMMA);
      expressions.add(parseFunctionArgExpression(offset + expressions.size()));      
    }
    
    boolean ignoreArg0 = offset == 0; // in regular notation arg0 is the looked-up object, not a key
    
    // count the string and long literals among the keys
    int stringCount = 0;
    int longCount = 0;
    for (int ii = (ignoreArg0 ? 1 : 0); ii < expressions.size(); ii++) {
      MdxExpression arg = (expressions.get(ii)).getArg();
      if (arg instanceof MdxStringLiteralExpression) {
        stringCount++;
      } else if (arg instanceof MdxLongLiteralExpression) {
        longCount++;
      }
    }
    
    int expectedCount = ignoreArg0 ? expressions.size() - 1 : expressions.size();
    if (stringCount > 1 && stringCount == expectedCount) { // array of string to wrap
      CdMdxToken firstToken = expressions.getFirst().getArg().getFirstToken();
      CdMdxToken lastToken = expressions.getLast().getArg().getLastToken();
      List<String> args = new ArrayList<>();
      for (int ii = (ignoreArg0 ? 1 : 0); ii < expressions.size(); ii++) {
        MdxStringLiteralExpression arg = (MdxStringLiteralExpression)(expressions.get(ii)).getArg();
        args.add(arg.value());        
      }
      if (ignoreArg0) {
        return List.of(
            expressions.getFirst(), 
            new MdxFunctionStringArgArrayWrapperExpression(firstToken, lastToken, offset, args));
      }
      return List.of(new MdxFunctionStringArgArrayWrapperExpression(firstToken, lastToken, offset, args));
    } 
    
    if (longCount > 1 && longCount == expectedCount) { // array of longs to wrap
      CdMdxToken firstToken = expressions.getFirst().getArg().getFirstToken();
      CdMdxToken lastToken = expressions.getLast().getArg().getLastToken();
      LongArrayList args = new LongArrayList();
      for (int ii = (ignoreArg0 ? 1 : 0); ii < expressions.size(); ii++) {
        MdxLongLiteralExpression arg = (MdxLongLiteralExpression)(expressions.get(ii)).getArg();
        args.add(arg.value());        
      }
      if (ignoreArg0) {
        return List.of(
            expressions.getFirst(), 
            new MdxFunctionLongArgArrayWrapperExpression(firstToken, lastToken, offset, args));
      }
      return List.of(new MdxFunctionLongArgArrayWrapperExpression(firstToken, lastToken, offset, args));
    }
        
    return expressions;
  }

  private MdxFunctionArgExpression parseFunctionArgExpression(int index) throws MdxParserException {
    MdxExpression expr;
    if (CdMdxTokenKind.COMMA == peekNextTokenKind()
        || CdMdxTokenKind.CLOSE_PAREN == peekNextTokenKind()) {
      // An empty slot, as in F(a,,b), is kept as a no-argument expression at the next raw token,
      // so the argument positions stay aligned.
      expr = new MdxNoFunctionArgExpression(tokens.get(currentTokenIndex), index);      
    } else {
      expr = parseValueExpression();
    }
    return new MdxFunctionArgExpression(index, expr);
  }

  /**
   * A delimited part is kept as an identifier part even if its text names a member property.
   */
  private boolean isParseableMemberPropertyNameForIdentifier(CdMdxIdentifierToken name) {
    return !name.isDelimited() && context.isParseableMemberPropertyName(name.getIdentifier());
  }

  /**
   * Unlike the identifier variant, delimited names are accepted here.
   */
  private boolean isParseableMemberPropertyNameForFunctionCall(CdMdxIdentifierToken name) {
    return context.isParseableMemberPropertyName(name.getIdentifier());
  }

  /**
   * Only a simple identifier expression can name an argument; anything else gives -1.
   */
  private int indexOfDeclaredFunctionArgument(MdxExpression expr) {
    if (!(expr instanceof MdxIdentifierExpression id)) {
      return -1;
    }
    if (!id.isSimple()) {
      return -1;
    }
    String name = id.getLastPartAsString();    
    return indexOfDeclaredFunctionArgument(name); 
  }

  /**
   * Linear search with case over the current function's arguments; -1 outside a function body.
   */
  private int indexOfDeclaredFunctionArgument (String name) {
    if (currentDeclaredFunctionArguments != null) {
      for (int ii = 0; ii < currentDeclaredFunctionArguments.size(); ii++) {
        MdxFunctionTypedArgExpression declaredFunctionParam = currentDeclaredFunctionArguments.get(ii);
        if (declaredFunctionParam.getName().equals(name)) {
          return ii;
        }
      }
    }
    return -1;
  }

  /**
   * Delimited names are not postfixed function names here, whatever their text.
   */
  private boolean isPostFixedFunctionName(CdMdxIdentifierToken name) {
    return !name.isDelimited() && context.isPostFixedFunctionName(name.getIdentifier());
  }

  /**
   * Delimited names are not functions here; ignoreForwardDeclaration drops names known only from
   * the pre-scan.
   */
  private boolean isFunctionName(CdMdxIdentifierToken name, boolean ignoreForwardDeclaration) {
    return !name.isDelimited() && isFunctionNameX(name, ignoreForwardDeclaration);    
  }

  private boolean isFunctionNameX(CdMdxIdentifierToken name, boolean ignoreForwardDeclaration) {
    // inside a tidy post-processor, _ is always treated as a function name
    if (inTidyPostProcessor
        && "_".equalsIgnoreCase(name.getIdentifier())) {
      return true;
    }
    // Checked in order: context functions, functions declared so far, then forward declarations.
    return context.isFunctionName(name.getIdentifier())
        || isFunctionDeclared(name.getIdentifier())
        || (!ignoreForwardDeclaration && isForwardDeclaredFunction(name.getIdentifier()));
  }

  /**
   * Ignores case, so F and f count as the same function.
   */
  private boolean isFunctionDeclared(String name) {
    for (String function : declaredFunctions) {
      if (function.equalsIgnoreCase(name)) {
        return true;
      }
    }      
    return false;
  }

  private boolean isForwardDeclaredFunction(String name) {
    for (String forwardFunctionName : forwardDeclaredFunctions) {
      if (forwardFunctionName.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  private boolean isTidyPostProcessorName(CdMdxIdentifierToken name) {
    return context.isTidyPostProcessorName(name.getIdentifier());    
  }

  /**
   * Gives the identifier text when the name is a known function, forward declarations included, or
   * a tidy post-processor; null for delimited names and anything else.
   */
  @Nullable
  private String asFunctionName(CdMdxIdentifierToken name) {
    if (name.isDelimited()) {
      return null;
    } else if (isFunctionNameX(name, false)) {
      return name.getIdentifier();
    } else if (isTidyPostProcessorName(name)) {
      return name.getIdentifier();
    } else {
      return null;
    }
  }

  /**
   * Parses one method call after the method-call token and keeps chaining while another such token
   * follows, each call taking the previous one as its object.
   */
  private MdxExpression parseMethodCall(@Nullable MdxExpression expr, CdMdxToken mcToken) throws MdxParserException {
    MdxMethodCallExpression mcExpr = doParseMethodCall(expr, mcToken);
    while (CdMdxTokenKind.OBJ_MC == peekNextTokenKind()) {
      mcToken = parseToken(CdMdxTokenKind.OBJ_MC);
      mcExpr = doParseMethodCall(mcExpr, mcToken);
    }
    return mcExpr;
  }

  /**
   * name(args) gives a method call and name alone a property access on the object; () gives an
   * empty argument list.
   */
  private MdxMethodCallExpression doParseMethodCall(@Nullable MdxExpression object, CdMdxToken mcToken) throws MdxParserException {
    MdxMethodNameExpression name = parseMethodCallName();
    if (CdMdxTokenKind.OPEN_PAREN == peekNextTokenKind()) { // with parenthesis
      CdMdxToken openParen = parseToken(CdMdxTokenKind.OPEN_PAREN);
      List<MdxMethodArgExpression> args;
      if (CdMdxTokenKind.CLOSE_PAREN != peekNextTokenKind()) {
        args = doParseMethodCallArgs();
      } else {
        args = new ArrayList<>();
      }
      CdMdxToken closeParen = parseToken(CdMdxTokenKind.CLOSE_PAREN);
      return new MdxObjectMethodCallExpression(object, name, openParen, args, closeParen);
      
    } else { // no parenthesis -> only property / no method call
      return new MdxObjectMethodCallExpression(object, name);
    }
  }

  /**
   * Takes any tokens joined by dots, keywords included, and keeps the dot tokens in the list, so
   * a.b yields a, ., b.
   */
  private MdxMethodNameExpression parseMethodCallName() throws MdxParserException {
    List<CdMdxToken> tokens = new ArrayList<>();
    while (true) {
      CdMdxToken token = parseToken();
      if (token == null) {
        throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_IDENTIFIER);
      }
      tokens.add(token);
      if (peekNextTokenKind() != CdMdxTokenKind.DOT) {
        break;
      }
      tokens.add(parseToken(CdMdxTokenKind.DOT));
    }
    return new MdxMethodNameExpression(tokens);
  }

  /**
   * Method arguments are numbered from 0 in text order.
   */
  private List<MdxMethodArgExpression> doParseMethodCallArgs() throws MdxParserException {
    List<MdxMethodArgExpression> expressions = new ArrayList<>();
    expressions.add(doParseMethodCallArg(expressions.size()));
    while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
      parseToken(CdMdxTokenKind.COMMA);
      expressions.add(doParseMethodCallArg(expressions.size()));      
    }
    return expressions;
  }

  /**
   * An argument parsed as name = value becomes a named argument when its left side is an
   * identifier; other = comparisons stay plain arguments. Comparisons bind looser than arithmetic,
   * so x = 1 + 2 names x with the value 1 + 2.
   */
  private MdxMethodArgExpression doParseMethodCallArg(int argNo) throws MdxParserException {
    MdxExpression expr = parseValueExpression();
    // named args
    if (expr instanceof MdxBinaryOperatorCallExpression call
        && CdMdxTokenKind.EQ == call.getKind()) {
      List<MdxExpression> children = expr.getChildren();
      if (children.size() != 2) {
        throw new MdxParserException(expr.getFirstToken(), CdMdxErrorCode.PARSE_INVALID_METHOD_ARG, expr.asMdx());
      }
      MdxExpression nameExpr = children.get(0);
      if (nameExpr instanceof MdxIdentifierExpression) {
        return new MdxMethodNamedArgExpression(argNo, (MdxIdentifierExpression)nameExpr, children.get(1));
      }
    }
    return new MdxMethodArgExpression(argNo, expr);
  }

  /**
   * Skips visible tokens until SELECT, pushes it back and parses a top-level select from there;
   * tokens before it, including any WITH clause, are not parsed, and null means no SELECT exists.
   */
  @Nullable
  private MdxStatementExpression extractMdxStatement() throws CdMdxScannerException, MdxParserException {
    CdMdxToken select = null; 
    while ((select = parseToken()) != null && !CdMdxTokenKind.SELECT.equals(select.getKind())) {
      // looks for a SELECT statement
    }
    if (select == null) {
      return null;
    }
    unparseToken();
    MdxStatementExpression statement = parseSelect(false, true);
    return statement;
  }
}
