/*
 * Computes code-completion suggestions for an MDX text at a cursor offset, checked against a
 * role's schema permissions. The public static entry point checks the context and schema access,
 * builds one instance, and calls setup() to scan the text before the cursor into tokens. It then
 * picks one completion branch by the kind of the last token and the visible tokens before it:
 * schema entities (cubes, dimensions, hierarchies, levels, members, measures), tidy post-processor
 * names, exec commands and options, keywords and functions, or cell properties. Every branch adds
 * to a shared list that is deduplicated by completion text. When the list reaches the size limit,
 * a shared marker exception ends the search early.
 */
package rallemex.iccube.olap.goodies.codecompletion;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdFilter;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxDelimitedIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxKeywordToken;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotationType;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.ast.command.OlapExecCommandRepository;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyManager;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperties;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilterHelper;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapTidyPostProcessorRepository;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

public class OlapCodeCompletion {
  /**
   * Built once when the class loads: property names from OlapCellPropertyManager followed by a
   * fixed set of extra names. Both the cell-property completion and the keyword/function
   * completion read it.
   */
  private static final List<String> allCellProperties = allCellProperties();

  /**
   * A single shared instance thrown by assertSuggestionListSize once the limit is reached.
   * getSuggestions tells it apart from real errors by identity and rethrows any other
   * CdRuntimeException.
   */
  private static CdRuntimeException sizeExceededMarker =
      new CdRuntimeException("sizeExceededMarker");

  /**
   * Upper bound on the suggestions list. The add that reaches this count stays in the list and
   * then ends the search.
   */
  private final int maxNumSuggestions;
  private final OlapCodeCompletionContextInfo contextInfo;
  @Nullable
  private final IOlapSchemaPermission schemaPermissions;
  private final String mdx;
  private final int offset;

  private final List<OlapCodeCompletionSuggestion> suggestions = new ArrayList<>();
  /**
   * Completion strings already in suggestions. addSuggestion uses it to reject or merge duplicates
   * without scanning the list.
   */
  private final Set<String> suggestionsC = new HashSet<>();
  @Nullable
  private final OlapSchema schema;
  /**
   * Tokens before the one being completed: setup() removes the last scanned token, except a
   * trailing DOT, which stays. On the scanner-error path it holds the tokens scanned before the
   * error, and completeOnScanError resets it to an empty list.
   */
  private List<CdMdxToken> tokens;
  /**
   * Kind of the token under the cursor. It is null only when completeOnScanError finds neither '['
   * nor a separator; isVoidTokenKindToComplete treats null like whitespace.
   */
  private CdMdxTokenKind tokenKindToComplete;
  private String tokenLexemeToComplete;
  /**
   * Full copy of the scanned tokens, taken before the last token is removed, so it still holds the
   * token being completed. It stays null when the scanner throws, and the backward cell-property
   * parser then sees no tokens.
   */
  private List<CdMdxToken> tokens_;

  /**
   * Backward cursor into tokens_ for the parseTokenB family. startParseTokenB must reset it before
   * each pattern test.
   */
  private int currentTokenIndex_;

  private OlapCodeCompletion(
      OlapRolePermissions permissions,
      int maxNumSuggestions,
      OlapCodeCompletionContextInfo contextInfo,
      String mdx,
      int offset) {
    this.maxNumSuggestions = maxNumSuggestions;
    this.mdx = mdx;
    this.offset = offset;
    this.contextInfo = contextInfo;
    this.schema = contextInfo.getSchema();
    IOlapSchemasPermission schemasPermissions = permissions.getSchemasPermissions();
    // Permissions are resolved only when the context names a schema. Every entity branch returns
    // early when this stays null.
    this.schemaPermissions = schema == null
        ? null
        : schemasPermissions.getSchemaPermissions(contextInfo.getContext(), schema, true);
  }

  /**
   * Names are kept in their original case here. completeAllCellProperties uppercases them, and
   * addOthersCompletionIfMatching compares them case-insensitively.
   */
  private static List<String> allCellProperties() {
    List<String> names = new ArrayList<>();
    for (OlapCellProperty property : OlapCellPropertyManager.getAllProperties()) {
      names.add(property.getName());
    }
    names.add("ADD_CHILDREN");
    names.add("ADD_DESCENDANTS");
    names.add("DEFAULT_MEMBER_NAME");
    names.add("LEVEL_NAME_PATTERN");
    names.add("AGGREGATION");
    names.add("ASSOCIATED_MEASURE_GROUP");
    names.add("CAPTION");
    names.add("DISPLAY_FOLDER");
    names.add("EMPTY_IS_ZERO");
    names.add("NON_EMPTY_BEHAVIOR");
    names.add("REQUEST_CACHED");
    names.add("SCOPE_ISOLATION");
    names.add("SOLVE_ORDER");
    names.add("VISIBLE");
    return names;
  }

  /**
   * Returns an empty list for a null context. Otherwise it returns the instance's suggestions,
   * possibly cut short at maxNumSuggestions by the marker exception. The else-if chain below tries
   * the branches in a fixed order and runs only the first whose test passes, so reordering it
   * changes which completion wins.
   */
  public static List<OlapCodeCompletionSuggestion> getSuggestions(
      OlapRolePermissions permissions,
      OlapRequestNamesContext nameContext,
      int maxNumSuggestions,
      OlapCodeCompletionContextInfo contextInfo,
      String mdx,
      int offset) {
    if (contextInfo == null) {
      return new ArrayList<>();
    }
    // Blank text has nothing to scan, so the only useful answer is the full cell-property list,
    // and only when the caller is editing cell properties.
    if (CdStringUtils.isNullOrBlank(mdx)) {
      if (contextInfo.isCellProperties()) {
        return completeAllCellProperties();
      } else {
        return new ArrayList<>();
      }
    }
    // A schema the role may not use does not stop the call. The context is swapped for its
    // notAuthorized() form, and the rest of the method uses that replaced context.
    OlapSchema requestedSchema = contextInfo.getSchema();
    if (requestedSchema != null) {
      OlapRoleApplicationPermissions applicationPermissions = permissions.getApplicationPermissions();
      IOlapSchemasPermission schemasPermissions = permissions.getSchemasPermissions();
      boolean isSchemaAuthorized = schemasPermissions.isSchemaAuthorized(applicationPermissions,
                                                                         requestedSchema);
      if (!isSchemaAuthorized) {
        contextInfo = contextInfo.notAuthorized();
      }
    }
    // The constructor reads the possibly replaced context, so schemaPermissions is derived from
    // it.
    OlapCodeCompletion instance = new OlapCodeCompletion(permissions, maxNumSuggestions, contextInfo, mdx,
                                                         offset);
    // setup() returns false when the offset is out of range, the text before the cursor is blank
    // or scans to nothing, or the scanner fails anywhere other than on the last character. That
    // case falls through to the empty-token or character-based scan-error completion.
    try {
      if (instance.setup()) {
        if (instance.isMdxEntity() && !contextInfo.isEmpty()) {
          instance.completeMdxEntity(nameContext);
        } else if (instance.isTidyPostProcessorName()) {
          instance.completeTidyPostProcessorName();
        } else if (instance.isExecCommand()) {
          instance.completeExecCommand();
        } else if (instance.isOthers()) {
          instance.completeOthers();
        } else if (instance.isForCellProperties()) {
          instance.completeForCellProperties();
        } else if (contextInfo.getEmptyToken() != null && instance.isVoidTokenKindToComplete()) {
          instance.completeOnEmptyToken(nameContext, contextInfo);
        } else if (contextInfo.isCellProperties()) {
          instance.completeCellProperties();
        }
      } else {
        if (contextInfo.getEmptyToken() != null && instance.isVoidTokenKindToComplete()) {
          instance.completeOnEmptyToken(nameContext, contextInfo);
        } else {
          instance.completeOnScanError(nameContext);
        }
      }
    } catch (CdRuntimeException ex) {
      // Only the size marker means "done". Any other runtime failure from the engine is passed on
      // to the caller.
      if (ex != sizeExceededMarker) {
        throw ex;
      }
    }
    return instance.suggestions;
  }

  /**
   * A null cube asks the schema permissions for dimension permissions that are not tied to any
   * cube. The schema-wide dimension completion uses that form.
   */
  private static IOlapDimensionsPermission getDimensionPermissions(IOlapSchemaPermission schemaPermissions,
                                                                   @Nullable OlapCube olapCube) {
    return schemaPermissions.getDimensionsPermissions(olapCube);
  }

  /**
   * Walks the permission chain schema to dimensions to the hierarchy's own dimension to that
   * hierarchy, so level lists are limited to what the role may see.
   */
  private static IOlapHierarchyPermission getHierarchyPermissions(
      IOlapSchemaPermission schemaPermissions,
      @Nullable OlapCube cube,
      OlapHierarchy hierarchy) {
    IOlapDimensionsPermission permissions = getDimensionPermissions(schemaPermissions, cube);
    IOlapDimensionPermission dimensionPermissions = permissions.getDimensionPermissions(hierarchy.getDimension());
    return dimensionPermissions.getHierarchyPermission(hierarchy);
  }

  /**
   * Null covers the scan-error case where no '[' or separator was found before the start of the
   * text.
   */
  private boolean isVoidTokenKindToComplete() {
    return tokenKindToComplete == null || tokenKindToComplete == CdMdxTokenKind.WHITE_SPACES
        || tokenKindToComplete == CdMdxTokenKind.EOL;
  }

  /**
   * Sets tokens, tokens_, tokenKindToComplete and tokenLexemeToComplete. Every is/complete method
   * reads these, so they depend on this call (or on completeOnScanError) running first.
   */
  private boolean setup() {
    if (offset < 0 || offset > mdx.length()) {
      return false;
    }
    // Only the text up to the cursor is scanned, so anything after the cursor never affects the
    // suggestions.
    String mdxToScan = mdx.substring(0, offset);
    if (mdxToScan.trim().length() == 0) {
      return false;
    }
    try {
      // The first argument (true) is passed as-is; the scanner's returned token list is checked
      // below for invisible tokens before use.
      this.tokens = new CdMdxScanner().scan(true, mdxToScan, "code-completion");
      tokens_ = new ArrayList<>(tokens);
      if (this.tokens.isEmpty()) {
        return false;
      }
      // A trailing DOT, as in "[Time].", means a new member segment is starting. It is treated as
      // an empty delimited identifier, and the DOT stays in tokens so
      // isBeforeLastVisibleToken(DOT) holds later.
      CdMdxToken lastToken = this.tokens.get(this.tokens.size() - 1);
      if (lastToken.getKind() == CdMdxTokenKind.DOT) {
        this.tokenKindToComplete = CdMdxTokenKind.DELIMITED_IDENTIFIER;
        this.tokenLexemeToComplete = "";
        return true;
      }
      this.tokenKindToComplete = lastToken.getKind();
      this.tokenLexemeToComplete = lastToken.getLexeme();
      // The token under the cursor is removed from tokens, so look-behind checks see only the
      // context before it.
      this.tokens.remove(this.tokens.size() - 1);
      return true;
    } catch (CdMdxScannerException ex) {
      // Only a failure on the last scanned character (offset - 1) is taken as a half-typed token
      // at the cursor, such as an unclosed bracket. A failure earlier in the text gives up on
      // token-based completion.
      if (ex.getOffset() != offset - 1) {
        return false;
      }
      this.tokens = ex.getTokens();
      this.tokenKindToComplete = ex.getTokenKind();
      if (this.tokens.isEmpty()) {
        this.tokenLexemeToComplete = this.mdx.substring(0, ex.getOffset() + 1);
      } else {
        // The lexeme runs from the end of the last good token through the failing character. It
        // therefore includes any whitespace between them, and stays in the original text's case.
        this.tokenLexemeToComplete = this.mdx.substring(this.tokens.get(this.tokens.size() - 1).getEndOffset(),
                                                        ex.getOffset() + 1);
      }
      return true;
    } catch (RuntimeException ex) {
      return false;
    }
  }

  /**
   * && binds tighter than ||: a delimited identifier alone qualifies, while a DOT qualifies only
   * when the last visible token before it is itself a delimited identifier.
   */
  private boolean isMdxEntity() {
    return this.tokenKindToComplete == CdMdxTokenKind.DELIMITED_IDENTIFIER
        || this.tokenKindToComplete == CdMdxTokenKind.DOT
        && this.isBeforeLastVisibleToken(CdMdxTokenKind.DELIMITED_IDENTIFIER);
  }

  /**
   * Matches "TIDYPOSTPROCESSOR <cursor>" and "TIDYPOSTPROCESSOR ADD_TO_RESULT <cursor>", with the
   * cursor either on whitespace or on a partial plain identifier.
   */
  private boolean isTidyPostProcessorName() {
    return (this.tokenKindToComplete == CdMdxTokenKind.WHITE_SPACES || this.tokenKindToComplete == CdMdxTokenKind.REGULAR_IDENTIFIER)
        && (this.lookBehindKind(0) == CdMdxTokenKind.TIDYPOSTPROCESSOR
        || this.lookBehindKind(0) == CdMdxTokenKind.ADD_TO_RESULT
        && this.lookBehindKind(1) == CdMdxTokenKind.TIDYPOSTPROCESSOR);
  }

  /**
   * Returns the kind of the pos-th visible token counted back from the end of tokens (0 is the
   * nearest), skipping invisible tokens such as whitespace. Returns null when there are fewer
   * visible tokens than that.
   */
  @Nullable
  private CdMdxTokenKind lookBehindKind(int pos) {
    int count = 0;
    for (int idx = this.tokens.size() - 1; idx >= 0; --idx) {
      CdMdxToken token = this.tokens.get(idx);
      if (CdMdxTokenKind.isInvisible(token.getKind())) {
        continue;
      }
      if (count == pos) {
        return token.getKind();
      } else {
        count++;
      }
    }
    return null;
  }

  /**
   * True when the statement being typed contains IC3RUN before the cursor; see isAfterExec.
   */
  private boolean isExecCommand() {
    return isAfterExec();
  }

  /**
   * Plain identifiers, annotations and keywords all take the keyword/function/property name
   * completion.
   */
  private boolean isOthers() {
    return this.tokenKindToComplete == CdMdxTokenKind.REGULAR_IDENTIFIER
        || this.tokenKindToComplete == CdMdxTokenKind.ANNOTATION
        || CdMdxTokenKind.isKeyword(this.tokenKindToComplete);
  }

  /**
   * Checks only the nearest visible token in tokens. An empty or all-invisible list gives false,
   * so the scan-error path (tokens emptied) never reports FROM, DOT or IC3RUN here.
   */
  private boolean isBeforeLastVisibleToken(CdMdxTokenKind kind) {
    for (int idx = this.tokens.size() - 1; idx >= 0; --idx) {
      CdMdxToken token = this.tokens.get(idx);
      if (CdMdxTokenKind.isInvisible(token.getKind())) {
        continue;
      }
      return kind.equals(token.getKind());
    }
    return false;
  }

  /**
   * Returns a fresh list every call, so callers may add it in bulk. Names are uppercased and
   * sorted, CELL_ORDINAL and UPDATEABLE are dropped, and FORMAT_STRING then SOLVE_ORDER are moved
   * to the front.
   */
  private static List<OlapCodeCompletionSuggestion> completeAllCellProperties() {
    List<String> names = new ArrayList<>();
    for (String property : allCellProperties) {
      names.add(property.toUpperCase());
    }
    names.sort(String::compareTo);
    // force format_string first
    names.remove("FORMAT_STRING");
    names.remove("SOLVE_ORDER");
    names.remove("CELL_ORDINAL");
    names.remove("UPDATEABLE");
    names.add(0, "FORMAT_STRING");
    names.add(1, "SOLVE_ORDER");

    List<OlapCodeCompletionSuggestion> suggestions = new ArrayList<>();
    for (String name : names) {
      suggestions.add(new OlapCodeCompletionSuggestion(name));
    }
    return suggestions;
  }

  /**
   * Overwrites the lexeme with "" so that addMdxEntityCompletionIfMatching offers whole bracketed
   * names, for example "[Sales]". Only the "measures" empty token is handled, and only when the
   * context names a cube.
   */
  private void completeOnEmptyToken(OlapRequestNamesContext nameContext,
                                    OlapCodeCompletionContextInfo contextInfo) {
    this.tokenLexemeToComplete = "";
    String emptyToken = contextInfo.getEmptyToken();
    if (!"measures".equals(emptyToken)) {
      return;
    }
    OlapCube cube = contextInfo.getCube();
    if (cube != null) {
      this.completeMeasures(nameContext, cube, cube.getMeasuresDimension());
    }
  }

  /**
   * Fallback when setup() could not produce a usable token. It rebuilds the token to complete from
   * raw characters and then runs a shorter version of the getSuggestions dispatch without the
   * cell-property branches. With tokens emptied, every look-behind test fails, so entity
   * completion ends in completeSchemaForDimensions.
   */
  private void completeOnScanError(OlapRequestNamesContext nameContext) {
    this.tokens = new ArrayList<>();
    this.tokenKindToComplete = null;
    this.tokenLexemeToComplete = "";
    // Walks back from the character before the cursor. For "SELECT [Cus" with the cursor at the
    // end, it stops at '[' and sets the lexeme to "[Cus" as a delimited identifier.
    int pos = Math.max(0, offset - 1);
    while (pos >= 0) {
      char cc = this.mdx.charAt(pos);
      if (cc == '[') {
        this.tokenKindToComplete = CdMdxTokenKind.DELIMITED_IDENTIFIER;
        this.tokenLexemeToComplete = this.mdx.substring(pos, offset);
        break;
      } else if (CdMdxScanner.isSeparator(cc)) {
        this.tokenKindToComplete = CdMdxTokenKind.REGULAR_IDENTIFIER;
        if (offset >= pos + 1) {
          this.tokenLexemeToComplete = this.mdx.substring(pos + 1, offset);
        }
        break;
      } else {
        pos--;
      }
    }
    if (this.isMdxEntity() && !contextInfo.isEmpty()) {
      this.completeMdxEntity(nameContext);
    } else if (this.isTidyPostProcessorName()) {
      this.completeTidyPostProcessorName();
    } else if (this.isExecCommand()) {
      this.completeExecCommand();
    } else if (this.isOthers()) {
      this.completeOthers();
    } else if (contextInfo.getEmptyToken() != null && this.isVoidTokenKindToComplete()) {
      this.completeOnEmptyToken(nameContext, contextInfo);
    }
  }

  /**
   * Tries four backward patterns on tokens_, ending at the cursor: a comma (offer every property
   * name), "FORMAT_STRING =", "FORMAT_STRING = '" and "FORMAT_STRING = \"". Property matching
   * ignores case. Other property names after = give no suggestions.
   */
  private void completeCellProperties() {
    if (tokens_ == null) {
      return;
    }
    // No tokens at all means nothing has been typed yet, so the full property list applies.
    if (tokens_.isEmpty()) {
      suggestions.addAll(completeAllCellProperties());
      return;
    }
    {
      this.startParseTokenB();

      CdMdxToken comma;

      // Reached as "..., <cursor>". The bulk add skips addSuggestion, so neither the duplicate
      // check nor the size limit applies here.
      if ((comma = this.parseTokenB(CdMdxTokenKind.COMMA)) != null) {
        suggestions.addAll(completeAllCellProperties());
        return;
      }
    }

    {
      this.startParseTokenB();

      CdMdxToken eq;
      CdMdxToken cellProperty;

      // Reads the tokens from the cursor backward: first the =, then the identifier in front of
      // it, which must be FORMAT_STRING.
      if ((eq = this.parseTokenB(CdMdxTokenKind.EQ)) != null) {
        if ((cellProperty = this.parseTokenB(CdMdxTokenKind.REGULAR_IDENTIFIER)) != null
            && cellProperty.getLexeme().equalsIgnoreCase("FORMAT_STRING")) {
          this.completeCellPropertyValues_FORMAT_STRING(null);
        }
        return;
      }
    }
    {
      this.startParseTokenB();

      CdMdxToken prefix_;

      // A STRING token whose lexeme is just the quote character means an opening quote was typed
      // right after the =. The value completions then only need to add the closing quote.
      if ((prefix_ = this.parseStringTokenB("'")) != null) {
        CdMdxToken eq;
        CdMdxToken cellProperty;

        if ((eq = this.parseTokenB(CdMdxTokenKind.EQ)) != null) {
          if ((cellProperty = this.parseTokenB(CdMdxTokenKind.REGULAR_IDENTIFIER)) != null
              && cellProperty.getLexeme().equalsIgnoreCase("FORMAT_STRING")) {
            this.completeCellPropertyValues_FORMAT_STRING("'");
          }
        }
        return;
      }
    }
    {
      this.startParseTokenB();

      CdMdxToken prefix_;

      if ((prefix_ = this.parseStringTokenB("\"")) != null) {
        CdMdxToken eq;
        CdMdxToken cellProperty;

        if ((eq = this.parseTokenB(CdMdxTokenKind.EQ)) != null) {
          if ((cellProperty = this.parseTokenB(CdMdxTokenKind.REGULAR_IDENTIFIER)) != null
              && cellProperty.getLexeme().equalsIgnoreCase("FORMAT_STRING")) {
            this.completeCellPropertyValues_FORMAT_STRING("\"");
          }
        }
        return;
      }
    }
  }

  /**
   * Offers the five named format values. The prefix says whether an opening quote is already typed
   * and which one.
   */
  private void completeCellPropertyValues_FORMAT_STRING(@Nullable String prefix) {
    this.completeCellPropertyValue_FORMAT_STRING(prefix, "Standard");
    this.completeCellPropertyValue_FORMAT_STRING(prefix, "Currency");
    this.completeCellPropertyValue_FORMAT_STRING(prefix, "Percent");
    this.completeCellPropertyValue_FORMAT_STRING(prefix, "Scientific");
    this.completeCellPropertyValue_FORMAT_STRING(prefix, "Fixed");
  }

  /**
   * With no prefix, the whole quoted value is inserted, for example "\"Percent\"". With a prefix
   * of ', the completion is "Percent'" and the caption shows just Percent.
   */
  private void completeCellPropertyValue_FORMAT_STRING(@Nullable String prefix, String value) {
    if (prefix == null) {
      addSuggestion(new OlapCodeCompletionSuggestion("\"" + value + "\""));
      return;
    }
    if (prefix.equals("'")) {
      addSuggestion(new OlapCodeCompletionSuggestion(value + "'", value));
      return;
    }
    if (prefix.equals("\"")) {
      addSuggestion(new OlapCodeCompletionSuggestion(value + "\"", value));
    }
  }

  /**
   * Points the cursor at the last element of tokens_, or -1 when tokens_ is null so that every
   * parse call returns null.
   */
  private void startParseTokenB() {
    this.currentTokenIndex_ = this.tokens_ != null ? this.tokens_.size() - 1 : -1;
  }

  /**
   * Consumes one visible token moving backward and returns it only if it has the given kind. The
   * token is consumed even when the kind does not match.
   */
  @Nullable
  private CdMdxToken parseTokenB(CdMdxTokenKind tokenKind) {
    CdMdxToken token;

    if ((token = parseTokenB()) != null && token.getKind() == tokenKind) {
      return token;
    }

    return null;
  }

  /**
   * Like parseTokenB(kind), but it also requires a STRING token whose lexeme equals the given text
   * exactly.
   */
  @Nullable
  private CdMdxToken parseStringTokenB(String lexeme) {
    CdMdxToken token;

    if ((token = parseTokenB()) != null && token.getKind() == CdMdxTokenKind.STRING
        && token.getLexeme().equals(lexeme)) {
      return token;
    }

    return null;
  }

  /**
   * Skips invisible tokens moving backward and returns the first visible one, or null at the start
   * of tokens_.
   */
  @Nullable
  private CdMdxToken parseTokenB() {
    CdMdxToken token;
    while ((token = doParseTokenB()) != null && CdMdxTokenKind.isInvisible(token.getKind()))
      ;

    return token;
  }

  /**
   * Post-decrements the cursor, so each call moves one token further back.
   */
  @Nullable
  private CdMdxToken doParseTokenB() {
    CdMdxToken token = null;

    if (currentTokenIndex_ >= 0) {
      token = tokens_.get(currentTokenIndex_--);
    }

    return token;
  }

  /**
   * Annotation prefixes "//#" and "#" offer only annotation names and return early. Otherwise it
   * offers, in order, function names, cell-property names, intrinsic member properties and finally
   * MDX keywords.
   */
  private void completeOthers() {
    // "//#" is tested before "#" so that a line-comment annotation is not completed in the other
    // form.
    if (tokenLexemeToComplete.startsWith("//#")) {
      for (MdxAnnotationType annotation : MdxAnnotationType.values()) {
        this.addOthersCompletionIfMatching("//#" + annotation.name());
      }
      return;
    }
    if (tokenLexemeToComplete.startsWith("#")) {
      for (MdxAnnotationType annotation : MdxAnnotationType.values()) {
        this.addOthersCompletionIfMatching("#" + annotation.name());
      }
      return;
    }
    // Without a schema, a repository built from a new OlapFunctionRepository supplies the function
    // names.
    OlapSchema schema = contextInfo.getSchema();
    OlapSchemaFunctionRepository functionRepository;
    if (schema == null) {
      functionRepository = new OlapSchemaFunctionRepository(new OlapFunctionRepository());
    } else {
      functionRepository = schema.getFunctionRepository();
    }

    for (String functionName : functionRepository.getAllFunctionNames()) {
      this.addOthersCompletionIfMatching(functionName);
    }
    for (String property : allCellProperties) {
      this.addOthersCompletionIfMatching(property);
    }
    Iterable<String> intrinsicMemberProperties = OlapIntrinsicMemberProperties.getAllNames();
    for (String intrinsicMemberProperty : intrinsicMemberProperties) {
      this.addOthersCompletionIfMatching(intrinsicMemberProperty);
    }
    // After a DOT, only function and property names make sense (as in "[Time].Chi"), so keywords
    // are left out.
    if (this.isBeforeLastVisibleToken(CdMdxTokenKind.DOT)) {
      return;
    }
    for (CdMdxTokenKind keyword : CdMdxKeywordToken.getKeywords()) {
      this.addOthersCompletionIfMatching(keyword.name());
    }
  }

  /**
   * Chooses what to complete from the nearest visible token before the identifier. FROM gives cube
   * names. DOT resolves the path typed so far and completes beneath it. Anything else gives a
   * broad search over dimensions, measures, hierarchies and levels.
   */
  private void completeMdxEntity(OlapRequestNamesContext nameContext) {
    OlapSchema schema = contextInfo.getSchema();
    if (schema == null) {
      return;
    }
    if (schemaPermissions == null) {
      return;
    }
    if (this.isBeforeLastVisibleToken(CdMdxTokenKind.FROM)) {
      this.completeSchemaForCubes(nameContext);
    } else {
      // The first pass runs over every cube allowed by the context and handles only measure
      // entities. The second pass runs only if the first found nothing and handles entities of any
      // dimension.
      if (this.isBeforeLastVisibleToken(CdMdxTokenKind.DOT)) {
        // For "[Time].[Calendar].[" the root is [Time].[Calendar]. A null result, when no
        // delimited identifier sits before the dot, gives no suggestions.
        OlapEntityIdentifier entityIdentifier = this.getRootIdentifier();
        OlapNonScalarEntity entity = null;
        if (entityIdentifier != null) {
          List<OlapCube> schemaCubes = schema.getCubes(schemaPermissions);
          Collection<OlapCube> filteredSchemaCubes = this.filterCubes(schemaCubes);
          // Each cube resolves the path with its own dimension permissions. A path that does not
          // exist in a cube comes back as an MDX-null entity and is skipped.
          for (OlapCube cube : filteredSchemaCubes) {
            IOlapDimensionsPermission dimensionsPermission = getDimensionPermissions(schemaPermissions, cube);
            entity = cube.lookupEntityByMdxIdentifier(nameContext, dimensionsPermission, null, null,
                                                      entityIdentifier);
            if (entity.isMdxNull()) {
              continue;
            }
            if (entity instanceof OlapMeasuresDimension) {
              this.completeMeasures(nameContext, cube, (OlapMeasuresDimension) entity);
            } else {
              if (entity instanceof OlapHierarchy
                  && ((OlapHierarchy) entity).getDimension().isMeasures()) {
                this.completeHierarchy(nameContext, schemaPermissions, cube, (OlapHierarchy) entity);
              } else {
                if (entity instanceof OlapLevel && ((OlapLevel) entity).getDimension().isMeasures()) {
                  this.completeLevel(nameContext, cube, (OlapLevel) entity);
                } else {
                  if (entity instanceof OlapMember && ((OlapMember) entity).getDimension().isMeasures()) {
                    this.completeChildren(nameContext, cube, (OlapMember) entity);
                  }
                }
              }
            }
          }
          if (suggestions.isEmpty()) {
            // only the first cube is looked at
            for (OlapCube cube : filteredSchemaCubes) {
              IOlapDimensionsPermission dimensionsPermission = getDimensionPermissions(schemaPermissions, cube);
              entity = cube.lookupEntityByMdxIdentifier(nameContext, dimensionsPermission, null, null,
                                                        entityIdentifier);
              if (!entity.isMdxNull()) {
                if (entity instanceof OlapDimension) {
                  this.completeDimension(nameContext, schemaPermissions, cube, (OlapDimension) entity);
                  break;
                }
                if (entity instanceof OlapHierarchy) {
                  this.completeHierarchy(nameContext, schemaPermissions, cube, (OlapHierarchy) entity);
                  break;
                }
                if (entity instanceof OlapLevel) {
                  this.completeLevel(nameContext, cube, (OlapLevel) entity);
                  break;
                }
                if (entity instanceof OlapMember) {
                  this.completeChildren(nameContext, cube, (OlapMember) entity);
                }
              }
              // This break ends the loop after the first cube whatever the lookup found, including
              // an MDX-null entity. Members fall through to it too, since they have no break of
              // their own.
              break;
            }
          }
        }

      } else {
        // No DOT and no FROM before the identifier, so the cursor is at the start of an entity
        // path and top-level names are searched.
        completeSchemaForDimensions(nameContext);
      }
    }
  }

  // collects the chain of delimited identifiers (separated by dots) preceding the token to complete
  @Nullable
  private OlapEntityIdentifier getRootIdentifier() {
    // Walks tokens backward with a shared position, skipping invisible tokens. Identifiers are
    // inserted at index 0 so that the resulting list keeps source order.
    List<CdMdxIdentifierToken> identifiers = new ArrayList<>();
    MutableInt pos = new MutableInt(tokens.size() - 1);
    CdMdxToken token = this.parseToken(pos);
    if (token == null) {
      return null;
    }
    // A trailing DOT kept by setup() is stepped over so the walk starts on the identifier in front
    // of it.
    if (token.getKind() == CdMdxTokenKind.DOT) {
      token = this.parseToken(pos);
      if (token == null) {
        return null;
      }
    }
    // The chain stops at the first non-dot token after an identifier, or at a dot followed by
    // something other than a delimited identifier. "X.[A].[B]." therefore yields [A].[B].
    while (token != null && token.getKind() == CdMdxTokenKind.DELIMITED_IDENTIFIER) {
      identifiers.add(0, (CdMdxDelimitedIdentifierToken) token);
      token = this.parseToken(pos);
      if (token == null || token.getKind() != CdMdxTokenKind.DOT) {
        break;
      }
      token = this.parseToken(pos);
    }
    if (identifiers.isEmpty()) {
      return null;
    }
    return MdxEntityCompiler.createOlapIdentifier(
            new MdxIdentifierExpression(identifiers));
  }

  /**
   * Same skipping as parseTokenB, but over tokens and with a position owned by the caller, which
   * keeps it apart from the tokens_ cursor.
   */
  @Nullable
  private CdMdxToken parseToken(MutableInt pos) {
    CdMdxToken token;

    while ((token = doParseToken(pos)) != null && CdMdxTokenKind.isInvisible(token.getKind()))
      ;

    return token;
  }

  @Nullable
  private CdMdxToken doParseToken(MutableInt pos) {
    CdMdxToken token = null;

    if (pos.intValue() >= 0) {
      token = tokens.get(pos.intValue());
      pos.decrement();
    }

    return token;
  }

  /**
   * Runs up to four searches. Each later search runs only when the earlier ones found nothing, so
   * the cheapest name match wins. Every search is narrowed by the context dimension, measure
   * group, cube and hierarchy filters.
   */
  private void completeSchemaForDimensions(OlapRequestNamesContext nameContext) {
    OlapSchema schema = contextInfo.getSchema();
    if (schema == null) {
      return;
    }
    if (schemaPermissions == null) {
      return;
    }
    // Stays true unless some matched dimension also got Dimension.[Hierarchy] suggestions. That
    // decides whether the measures dimension name is added next.
    boolean dimensionOnly = true;
    IOlapDimensionsPermission dimensionsPermission = getDimensionPermissions(schemaPermissions, null);
    for (OlapDimension dimension : this.filterDimension(schema.getDimensions(dimensionsPermission))) {
      // A lexeme of just "[" would list every dimension with every hierarchy, so only the bare
      // dimension names are offered then. For "[Ti" and a dimension "Time" with hierarchy
      // "Calendar", it adds "me]" and then "me].[Calendar]" with caption "[Time].[Calendar]".
      if (this.addMdxEntityCompletionIfMatching(dimension.getName(nameContext))
          && !this.tokenLexemeToComplete.trim().equals("[")) {
        // Takes the entry that was just added as the base to extend. If the dimension's completion
        // was a duplicate, the last entry is whatever came before it, so the hierarchy is added to
        // that text.
        OlapCodeCompletionSuggestion suggestion = CdCollections.last(suggestions);
        for (OlapHierarchy hierarchy : this.filterHierarchies(dimension.getHierarchies(dimensionsPermission))) {
          if (suggestion != null) {
            String hierarchyAddIn = ".[" + hierarchy.getName(nameContext) + "]";
            String completion = suggestion.getCompletion() + hierarchyAddIn;
            String caption = suggestion.getCaption() + hierarchyAddIn;
            this.addSuggestion(completion,
                               caption);
            dimensionOnly = false;
          }
        }

      }
    }
    // A context hierarchy means the caller expects one hierarchy, so measures are not offered.
    boolean measuresAllowed = contextInfo.getHierarchy() == null;
    // Only dimension names matched. The measures dimension name from the first allowed cube is
    // added too, if it matches the same prefix.
    if (measuresAllowed && dimensionOnly && !suggestions.isEmpty()) {
      for (OlapCube cube : this.filterCubes(schema.getCubes(schemaPermissions))) {
        OlapMeasuresDimension measures = cube.getMeasuresDimension();
        this.addMdxEntityCompletionIfMatching(measures.getName(nameContext));
        break;

      }
    } else {
      // Nothing matched yet, so the measures dimension name is tried in each allowed cube. On a
      // match, every measure and calculated measure is appended under it, for example
      // "[Measures].[Amount]".
      if (measuresAllowed && suggestions.isEmpty()) {
        Map<String, OlapCodeCompletionSuggestion> measuresSuggestions = new HashMap<>();
        Collection<OlapCube> cubes = this.filterCubes(schema.getCubes(schemaPermissions));
        for (OlapCube cube : cubes) {
          IOlapDimensionsPermission perms = getDimensionPermissions(schemaPermissions, cube);
          OlapNameContext nc = this.getNameContext(nameContext, cube);
          OlapMeasuresDimension measures = cube.getMeasuresDimension();
          String measuresName = measures.getName(nc);
          if (this.addMdxEntityCompletionIfMatching(measuresName)) {
            // Cubes can share a measures name. The first suggestion for a name is kept as the
            // base, so later cubes add their measures under the same prefix instead of a new one.
            OlapCodeCompletionSuggestion ms = measuresSuggestions.get(measuresName);
            if (ms == null) {
              measuresSuggestions.put(measuresName, ms = CdCollections.last(suggestions));
            }
            if (ms != null) {
              OlapMemberFilter filter = perms == null ? null : perms.getMemberFilter();
              List<OlapMeasureMember> members = this.filterMeasureGroups(measures.getMeasureMembers(filter));
              for (OlapMeasureMember member : members) {
                String addIn = ".[" + member.getName(nc) + "]";
                String completion = ms.getCompletion() + addIn;
                String caption = ms.getCaption() + addIn;
                this.addSuggestion(completion,
                                   caption);
              }
              // Calculated measures come from the session-aware manager and the member filter. The
              // isMeasure check below repeats the filter's own test.
              List<OlapMember> calcMeasures = this.fixCalcMeasures(cube);
              for (OlapMember calcMember : calcMeasures) {
                if (!calcMember.isMeasure()) {
                  continue;
                }
                String addIn = ".[" + calcMember.getName(nc) + "]";
                String completion = ms.getCompletion() + addIn;
                String caption = ms.getCaption() + addIn;
                this.addSuggestion(completion,
                                   caption);
              }
            }
          }
        }
      }
    }
    // Levels are appended to each matching hierarchy. When the lexeme is just "[", a matched
    // hierarchy is offered without its levels.
    if (suggestions.isEmpty() && dimensionsPermission != null) {
      for (OlapDimension dimension : this.filterDimension(schema.getDimensions(dimensionsPermission))) {
        List<OlapHierarchy> allHierarchies = this.filterHierarchies(dimension.getHierarchies(dimensionsPermission));
        for (OlapHierarchy hierarchy : allHierarchies) {
          if (!this.addMdxEntityCompletionIfMatching(hierarchy.getName(nameContext))
              || this.tokenLexemeToComplete.trim().equals("[")) {
            continue;
          }
          OlapCodeCompletionSuggestion suggestion = CdCollections.last(suggestions);
          IOlapHierarchyPermission hierarchyPermissions = getHierarchyPermissions(schemaPermissions, null,
                                                                                  hierarchy);
          for (OlapLevel level : hierarchy.getLevels(hierarchyPermissions)) {
            if (suggestion != null) {
              String addIn = ".[" + level.getName(nameContext) + "]";
              String completion = suggestion.getCompletion() + addIn;
              String caption = suggestion.getCaption() + addIn;
              this.addSuggestion(completion,
                                 caption);
            }
          }
        }
      }
    }
    // Last search: a matching level name gets its members and calculated members appended, for
    // example "[Year].[2020]". A lexeme of just "[" lists the level names only.
    if (suggestions.isEmpty() && dimensionsPermission != null) {
      for (OlapDimension dimension : this.filterDimension(schema.getDimensions(dimensionsPermission))) {
        List<OlapHierarchy> allHierarchies = this.filterHierarchies(dimension.getHierarchies(dimensionsPermission));
        for (OlapHierarchy hierarchy : allHierarchies) {
          IOlapHierarchyPermission hierarchyPermissions = getHierarchyPermissions(schemaPermissions, null,
                                                                                  hierarchy);
          for (OlapLevel level : hierarchy.getLevels(hierarchyPermissions)) {
            if (this.addMdxEntityCompletionIfMatching(level.getName(nameContext))) {
              OlapCodeCompletionSuggestion suggestion = CdCollections.last(suggestions);
              // This continue comes after the level name has been added, so "[" still lists every
              // level but skips the member lists.
              if (this.tokenLexemeToComplete.trim().equals("[")) {
                continue;
              }
              // A null cube gives the filter of the permissions that are not tied to any cube. The
              // iterator is reset before reading, and next() returns null at the end.
              OlapIterator<OlapMember> members = level.getMembers(getTupleFilter(null))
                                                      .getIterator(false);
              members.reset();
              OlapMember member;
              while ((member = members.next()) != null) {
                if (suggestion != null) {
                  String addIn = ".[" + member.getName(nameContext) + "]";
                  String completion = suggestion.getCompletion() + addIn;
                  String caption = suggestion.getCaption() + addIn;
                  this.addSuggestion(member, completion, caption);
                }
              }
              // The schema-wide calculated members are narrowed to the non-measure ones that sit
              // on this level.
              List<OlapMember> allCalcMembers = this.getCalculatedMembers(null);
              List<OlapMember> calcMembers = CdCollections.filter(allCalcMembers,
                                                                  new CdFilter<OlapMember>() {
                                                                    @Override
                                                                    public boolean accept(
                                                                        OlapMember calcMember) {
                                                                      return calcMember.getLevel().equals(level) && !calcMember.isMeasure();
                                                                    }
                                                                  });
              if (calcMembers != null) {
                for (OlapMember calcMember : calcMembers) {
                  if (suggestion != null) {
                    String addIn = ".[" + calcMember.getName(nameContext) + "]";
                    String completion = suggestion.getCompletion() + addIn;
                    String caption = suggestion.getCaption() + addIn;
                    this.addSuggestion(completion,
                                       caption);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the visible calculated members of the cube that are measures and that the role's
   * member filter accepts. It is empty when there are no schema permissions.
   */
  private List<OlapMember> fixCalcMeasures(OlapCube cube) {
    if (schemaPermissions == null) {
      return Collections.emptyList();
    }
    IOlapDimensionsPermission perms = getDimensionPermissions(schemaPermissions, cube);
    OlapMemberFilter filter = perms == null ? null : perms.getMemberFilter();
    OlapSchema schema = cube.getSchema();
    OlapCalculatedMemberManager cubeCalcMemberManager = cube.getCalcMemberManager();
    OlapEngineSessionContext sessionContext = contextInfo.getSessionContext();
    // The session context picks the calculated-member source to look in, starting from the cube's
    // own manager. Members defined in the session can then appear next to those of the cube.
    IOlapCalculatedMembers calcMemberManager = sessionContext.getCalcMemberManagerForLookup(schema,
                                                                                            cubeCalcMemberManager);
    List<OlapMember> calcMembers = calcMemberManager
        .getVisibleCalculatedMembers(null);
    return CdCollections.filter(calcMembers,
                                new CdFilter<OlapMember>() {
                                  @Override
                                  public boolean accept(OlapMember member) {
                                    return member.isMeasure()
                                        && OlapMemberFilterHelper.isAccepting(filter, member);
                                  }
                                });
  }

  /**
   * Offered after FROM: cube names matching the typed prefix, limited to the context cube when
   * there is one.
   */
  private void completeSchemaForCubes(OlapNameContext nameContext) {
    OlapSchema schema = contextInfo.getSchema();
    if (schema == null) {
      return;
    }
    for (OlapCube cube : this.filterCubes(schema.getCubes(schemaPermissions))) {
      this.addMdxEntityCompletionIfMatching(cube.getName(nameContext));
    }
  }

  /**
   * Completes members of a resolved measures dimension: plain measures first, then the cube's
   * calculated measures. It does nothing when the context expects a specific hierarchy.
   */
  private void completeMeasures(OlapRequestNamesContext nameContext, OlapCube cube, OlapMeasuresDimension measures) {
    if (contextInfo.getHierarchy() != null) {
      return;
    }
    this.completeMeasureLevel(nameContext, cube, measures);
    this.completeCubeCalcMeasures(nameContext, cube);
  }

  /**
   * Used when a dot follows a dimension. The first loop adds the matching hierarchy names and
   * records each one's index in suggestions. The second loop then appends that hierarchy's levels,
   * as in "Calendar].[Year]".
   */
  private void completeDimension(OlapNameContext nameContext,
                                 IOlapSchemaPermission schemaPermissions, OlapCube cube, OlapDimension dimension) {
    Map<OlapHierarchy, Integer> hierarchySuggestions = new HashMap<>();
    IOlapDimensionsPermission dimensionsPermission = getDimensionPermissions(schemaPermissions, cube);
    List<OlapHierarchy> allHierarchies = this.filterHierarchies(dimension.getHierarchies(dimensionsPermission));
    for (OlapHierarchy hierarchy : allHierarchies) {
      if (this.addMdxEntityCompletionIfMatching(hierarchy.getName(nameContext))) {
        // The recorded index is the last entry after the add. For a duplicate completion it points
        // at whichever entry is currently last.
        hierarchySuggestions.put(hierarchy, suggestions.size() - 1);
      }
    }
    for (OlapHierarchy hierarchy : allHierarchies) {
      Integer suggestionIndex = hierarchySuggestions.get(hierarchy);
      if (suggestionIndex != null) {
        OlapCodeCompletionSuggestion hierarchySuggestion = suggestions.get(suggestionIndex);
        IOlapHierarchyPermission hierarchyPermissions = getHierarchyPermissions(schemaPermissions, cube,
                                                                                hierarchy);
        for (OlapLevel level : hierarchy.getLevels(hierarchyPermissions)) {
          String addIn = ".[" + level.getName(nameContext) + "]";
          String completion = hierarchySuggestion.getCompletion() + addIn;
          String caption = hierarchySuggestion.getCaption() + addIn;
          this.addSuggestion(completion, caption);
        }
      }
    }
  }

  /**
   * Names may be shown differently under a role, so for a cube the naming comes from the cube's
   * dimension permissions. Without a cube or permissions, the request's naming is used as-is.
   */
  private OlapNameContext getNameContext(OlapRequestNamesContext requestNameContext, @Nullable OlapCube cube) {
    if (cube != null && schemaPermissions != null) {
      IOlapDimensionsPermission perms = schemaPermissions.getDimensionsPermissions(cube);
      OlapNameContext nameContext = perms.getNamingContext(requestNameContext);
      return nameContext;
    } else {
      return requestNameContext;
    }
  }

  /**
   * Returns the member filter that applies the role's limits on members. It is null when no schema
   * permissions were resolved, and the callers pass that on.
   */
  @Nullable
  private OlapMemberFilter getTupleFilter(@Nullable OlapCube cube) {
    if (schemaPermissions == null) {
      return null;
    }
    IOlapDimensionsPermission perms = schemaPermissions.getDimensionsPermissions(cube);
    OlapMemberFilter filter = perms.getMemberFilter();
    return filter;
  }

  /**
   * Adds the matching level names of the hierarchy. When the lexeme is not blank, it also lists
   * the members of the top levels.
   */
  private void completeHierarchy(OlapRequestNamesContext nameContext,
                                 IOlapSchemaPermission schemaPermissions, OlapCube cube, OlapHierarchy hierarchy) {
    OlapNameContext nc = this.getNameContext(nameContext, cube);
    // Levels deeper than this are left out of member listing. The value is 1 when the hierarchy
    // has an all level and 0 otherwise.
    int levelDepth = hierarchy.getAllLevel() == null ? 0 : 1;
    IOlapHierarchyPermission hierarchyPermissions = getHierarchyPermissions(schemaPermissions, cube,
                                                                            hierarchy);
    for (OlapLevel level : hierarchy.getLevels(hierarchyPermissions)) {
      this.addMdxEntityCompletionIfMatching(level.getName(nc));
      // A blank lexeme matches every level, so member listing is skipped there to keep the list to
      // level names.
      if (this.tokenLexemeToComplete.trim().isEmpty() || level.getDepth() > levelDepth) {
        continue;
      }
      this.completeLevel(nameContext, cube, level);
    }

  }

  /**
   * Adds the stored measures the role may see, narrowed to the context measure group, using
   * cube-specific names.
   */
  private void completeMeasureLevel(OlapRequestNamesContext nameContext, OlapCube cube,
                                    OlapMeasuresDimension measures) {
    if (schemaPermissions == null) {
      return;
    }
    OlapMemberFilter filter = getTupleFilter(cube);
    List<OlapMeasureMember> filteredMeasures = measures.getMeasureMembers(filter);
    OlapNameContext nc = this.getNameContext(nameContext, cube);
    List<OlapMeasureMember> members = this.filterMeasureGroups(filteredMeasures);
    for (OlapMeasureMember member : members) {
      this.addMdxEntityCompletionIfMatching(member.getName(nc));
    }
  }

  /**
   * Lists the level's stored members (with their member objects so duplicates can merge) and then
   * the non-measure calculated members on this level.
   */
  private void completeLevel(OlapRequestNamesContext nameContext, OlapCube cube, OlapLevel level) {
    if (schemaPermissions == null) {
      return;
    }
    OlapNameContext nc = this.getNameContext(nameContext, cube);
    OlapIterator<OlapMember> members = level.getMembers(getTupleFilter(cube)).getIterator(false);
    members.reset();
    OlapMember member;
    while ((member = members.next()) != null) {
      this.addMdxEntityCompletionIfMatching(member, member.getName(nc));
    }
    // The calculated members come from the schema-level manager; the cube is used only to choose
    // the member filter.
    List<OlapMember> allCalcMembers = this.getCalculatedMembers(cube);
    List<OlapMember> calcMembers = CdCollections.filter(allCalcMembers,
                                                        new CdFilter<OlapMember>() {
                                                          @Override
                                                          public boolean accept(
                                                              OlapMember calcMember) {
                                                            return calcMember.getLevel().equals(level) && !calcMember.isMeasure();
                                                          }
                                                        });
    if (calcMembers != null) {
      for (OlapMember calcMember : calcMembers) {
        this.addMdxEntityCompletionIfMatching(calcMember.getName(nc));
      }
    }
  }

  /**
   * Returns the visible calculated members of the schema filtered by the role's member filter. It
   * is empty without a schema.
   */
  private List<OlapMember> getCalculatedMembers(@Nullable OlapCube cube) {
    if (schema == null) {
      return Collections.emptyList();
    }
    OlapMemberFilter filter = getTupleFilter(cube);
    OlapCalculatedMemberManager schemaCalcMemberManager = schema.getCalcMemberManager();
    OlapEngineSessionContext sessionContext = contextInfo.getSessionContext();
    IOlapCalculatedMembers calcMemberManager = sessionContext.getCalcMemberManagerForLookup(schema,
                                                                                            schemaCalcMemberManager);
    List<OlapMember> allCalcMembers = calcMemberManager.getVisibleCalculatedMembers(filter);
    return allCalcMembers;
  }

  /**
   * The isMeasure test repeats the filter in fixCalcMeasures, so it never drops anything.
   */
  private void completeCubeCalcMeasures(OlapRequestNamesContext nameContext, OlapCube cube) {
    OlapNameContext nc = this.getNameContext(nameContext, cube);
    for (OlapMember calcMember : this.fixCalcMeasures(cube)) {
      if (!calcMember.isMeasure()) {
        continue;
      }
      this.addMdxEntityCompletionIfMatching(calcMember.getName(nc));
    }
  }

  /**
   * Used after a dot that follows a member: the member's filtered children, then calculated
   * members whose parent equals this member.
   */
  private void completeChildren(OlapRequestNamesContext nameContext, OlapCube cube, OlapMember member) {
    if (schemaPermissions == null) {
      return;
    }
    OlapNameContext nc = this.getNameContext(nameContext, cube);
    OlapIterator<OlapMember> children = member.getChildren(getTupleFilter(cube));
    children.reset();
    OlapMember child;
    while ((child = children.next()) != null) {
      this.addMdxEntityCompletionIfMatching(child, child.getName(nc));
    }
    List<OlapMember> allCalcMembers = this.getCalculatedMembers(cube);
    List<OlapMember> calcMembers = CdCollections.filter(allCalcMembers,
                                                        new CdFilter<OlapMember>() {
                                                          @Override
                                                          public boolean accept(
                                                              OlapMember calcMember) {
                                                            OlapMember calcMemberParent = calcMember.getParent();
                                                            return calcMemberParent != null
                                                                && calcMemberParent.equals(member)
                                                                && !calcMember.isMeasure();
                                                          }
                                                        });
    if (calcMembers != null) {
      for (OlapMember calcMember : calcMembers) {
        this.addMdxEntityCompletionIfMatching(calcMember.getName(nc));
      }
    }
  }

  /**
   * Adds no member object, so a duplicate completion is dropped instead of merged.
   */
  private boolean addMdxEntityCompletionIfMatching(String mdxEntityName) {
    return this.addMdxEntityCompletionIfMatching(null, mdxEntityName);
  }

  /**
   * Case-insensitive prefix match that returns only the remaining text to insert. With lexeme
   * "[Cu" and name "Customers", the completion is "stomers]" and the caption "[Customers]". With
   * an empty lexeme, it is "[Customers]" for both. With "Cu", it is "stomers" and the caption is
   * "Customers".
   */
  private boolean addMdxEntityCompletionIfMatching(@Nullable OlapMember member, String mdxEntityName) {
    // Removes every '[' before comparing, so the bracket typed by the user does not count as part
    // of the name.
    String tokenToCompare = tokenLexemeToComplete.replace("[", "");
    if (mdxEntityName.toLowerCase()
                     .startsWith(tokenToCompare.toLowerCase())) {
      // The closing bracket is added only when the user opened one, so an unbracketed prefix gets
      // no lone ']'.
      boolean hasBracket = !tokenToCompare.equals(tokenLexemeToComplete);
      String completion;
      String caption;
      if (tokenLexemeToComplete.isEmpty()) {
        completion = "[" + mdxEntityName.substring(tokenToCompare.length()) + "]";
        caption = completion;
      } else {
        completion = mdxEntityName.substring(tokenToCompare.length()) + (hasBracket ? "]" : "");
        caption = tokenLexemeToComplete + completion;
      }
      this.addSuggestion(member, completion, caption);
      return true;
    }
    return false;
  }

  /**
   * Matches a keyword or function name case-insensitively and shapes the rest of the name to the
   * case of the typed prefix. For "FI" and "FILTER", the completion is "LTER" and the caption
   * "FILTER". For "f", the completion is "ilter", the rest of the name lowercased.
   */
  private boolean addOthersCompletionIfMatching(String name) {
    String nameLC = name.toLowerCase();
    String prefixLC = tokenLexemeToComplete.toLowerCase();
    if (nameLC.startsWith(prefixLC)) {
      String addIn = name.substring(tokenLexemeToComplete.length());
      // The typed prefix sets the casing. Letter counts and the all-uppercase test decide whether
      // the remaining letters are uppercased, camel-cased or lowercased.
      boolean allUp = CdStringUtils.isAllLetterUpperCase(tokenLexemeToComplete);
      boolean allDown = !allUp && CdStringUtils.isAllLetterLowerCase(tokenLexemeToComplete);
      boolean isToken = CdStringUtils.isAllLetterUpperCase(addIn);
      boolean moreThanOne = CdStringUtils.countLetters(tokenLexemeToComplete) > 1;
      String completion;
      // Uppercasing needs at least two letters in the prefix. A single capital letter is as likely
      // to start a camel-case word as a fully uppercase one.
      if (moreThanOne && allUp) {
        completion = addIn.toUpperCase();
      } else {
        if (moreThanOne && isToken && CdStringUtils.isCamel(tokenLexemeToComplete)) {
          completion = CdStringUtils.toCamel(addIn, '_');
        } else {
          if (isToken && allDown) {
            completion = addIn.toLowerCase();
          } else {
            completion = addIn;
          }
        }
      }
      String caption = tokenLexemeToComplete + completion;
      this.addSuggestion(completion, caption);
      return true;
    }
    return false;
  }

  /**
   * Completion-only shortcut with no member object.
   */
  private void addSuggestion(String completion, String caption) {
    this.addSuggestion(null, completion, caption);
  }

  private void addSuggestion(@Nullable OlapMember member, String completion, String caption) {
    addSuggestion(new OlapCodeCompletionSuggestion(member, completion, caption));
  }

  /**
   * Duplicates are found by completion text. A new entry is added and then checked against the
   * limit. A duplicate that carries a member merges its members into the first entry with the same
   * completion, and a duplicate without a member is dropped.
   */
  private void addSuggestion(OlapCodeCompletionSuggestion suggestion) {
    if (suggestionsC.contains(suggestion.getCompletion()) == false) {
      suggestions.add(suggestion);
      suggestionsC.add(suggestion.getCompletion());
      this.assertSuggestionListSize();
    } else if (suggestion.hasMember() == true) {
      // same completion already listed: merge the members into the existing suggestion
      for (OlapCodeCompletionSuggestion s : suggestions) {
        if (suggestion.getCompletion().equals(s.getCompletion())) {
          s.mergeMembers(suggestion);
          break;
        }
      }
    }
  }

  /**
   * Throws the shared marker as soon as the list reaches the limit. getSuggestions catches it and
   * returns the list gathered so far.
   */
  private void assertSuggestionListSize() {
    if (suggestions.size() >= maxNumSuggestions) {
      throw sizeExceededMarker;
    }
  }

  /**
   * Filters in priority order. A context dimension keeps only itself. A known measure group on the
   * context cube keeps the dimensions its facts contain. A context cube keeps its own dimensions.
   * With none of these, the list is returned unchanged.
   */
  private List<OlapDimension> filterDimension(List<OlapDimension> dimensions) {
    OlapDimension contextDimension = contextInfo.getDimension();
    if (contextDimension != null) {
      return doFilterDimensionForDimension(dimensions, contextDimension);
    }
    OlapCube cube = contextInfo.getCube();
    String contextMeasureGroup = contextInfo.getMeasureGroupName();
    if (cube != null && contextMeasureGroup != null) {
      OlapFactMeasureGroupBaseManager factBaseManager = cube.getCubeFactManager()
                                                            .getFactManager(
                                                                contextMeasureGroup);
      if (factBaseManager != null) {
        return doFilterDimensionForMeasureGroup(dimensions, factBaseManager);
      }
    }
    if (cube != null) {
      return doFilterDimensionForCube(dimensions, cube);
    }
    return dimensions;
  }

  /**
   * Keeps the dimensions the cube reports as its own.
   */
  private List<OlapDimension> doFilterDimensionForCube(List<OlapDimension> dimensions, OlapCube cube) {
    List<OlapDimension> filtered = new ArrayList<>();
    for (OlapDimension dimension : dimensions) {
      if (cube.isOwnDimension(dimension)) {
        filtered.add(dimension);
      }
    }
    return filtered;
  }

  /**
   * Keeps the dimensions the measure group's facts contain.
   */
  private List<OlapDimension> doFilterDimensionForMeasureGroup(List<OlapDimension> dimensions,
                                                               OlapFactMeasureGroupBaseManager factBaseManager) {
    List<OlapDimension> filtered = new ArrayList<>();
    for (OlapDimension dimension : dimensions) {
      if (factBaseManager.containsDimension(dimension)) {
        filtered.add(dimension);
      }
    }
    return filtered;
  }

  /**
   * Compares by reference, so the context has to hold the same dimension object the schema
   * returns.
   */
  private List<OlapDimension> doFilterDimensionForDimension(List<OlapDimension> dimensions,
                                                            OlapDimension contextDimension) {
    List<OlapDimension> filtered = new ArrayList<>();
    for (OlapDimension dimension : dimensions) {
      if (dimension == contextDimension) {
        filtered.add(dimension);
      }
    }
    return filtered;
  }

  /**
   * Without a context cube every cube passes. Otherwise only that exact object is kept, compared
   * by reference.
   */
  private Collection<OlapCube> filterCubes(Collection<OlapCube> cubes) {
    OlapCube context = contextInfo.getCube();
    if (context == null) {
      return cubes;
    }
    List<OlapCube> filtered = new ArrayList<>();
    for (OlapCube cube : cubes) {
      if (cube == context) {
        filtered.add(cube);
      }
    }
    return filtered;
  }

  /**
   * Without a context hierarchy every hierarchy passes. Otherwise only that exact object is kept,
   * compared by reference.
   */
  private List<OlapHierarchy> filterHierarchies(List<OlapHierarchy> hierarchies) {
    OlapHierarchy context = contextInfo.getHierarchy();
    if (context == null) {
      return hierarchies;
    }
    List<OlapHierarchy> filtered = new ArrayList<>();
    for (OlapHierarchy hierarchy : hierarchies) {
      if (hierarchy == context) {
        filtered.add(hierarchy);
      }
    }
    return filtered;
  }

  /**
   * Measure group names are compared without regard to case.
   */
  private List<OlapMeasureMember> filterMeasureGroups(List<OlapMeasureMember> measures) {
    String context = contextInfo.getMeasureGroupName();
    if (context == null) {
      return measures;
    }
    List<OlapMeasureMember> filtered = new ArrayList<>();
    for (OlapMeasureMember measure : measures) {
      if (OlapCaseInsensitiveName.equals(measure.getMeasureGroupName(), context)) {
        filtered.add(measure);
      }
    }
    return filtered;
  }

  /**
   * Walks back over the tokens before the cursor. A semicolon ends the current statement, so an
   * IC3RUN from an earlier statement does not count.
   */
  private boolean isAfterExec() {
    for (int idx = tokens.size() - 1; idx >= 0; --idx) {
      CdMdxToken token = tokens.get(idx);
      if (CdMdxTokenKind.isInvisible(token.getKind())) {
        continue;
      }
      if (CdMdxTokenKind.SEMI_COLON.equals(token.getKind())) {
        return false;
      }
      if (CdMdxTokenKind.IC3RUN.equals(token.getKind())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the lexeme of the visible token that follows IC3RUN in the current statement, which is
   * the command name. Walking backward, afterExec ends up holding the token closest to IC3RUN. For
   * "IC3RUN cmd opt" it returns "cmd". It returns null when IC3RUN is the last visible token or is
   * not found.
   */
  @Nullable
  private String getExecCommandName() {
    String afterExec = null;
    for (int idx = tokens.size() - 1; idx >= 0; --idx) {
      CdMdxToken token = tokens.get(idx);
      if (CdMdxTokenKind.isInvisible(token.getKind())) {
        continue;
      }
      if (CdMdxTokenKind.SEMI_COLON.equals(token.getKind())) {
        return null;
      }
      if (CdMdxTokenKind.IC3RUN.equals(token.getKind())) {
        if (afterExec != null) {
          return afterExec;
        } else {
          return null;
        }
      }
      afterExec = token.getLexeme();
    }
    return null;
  }

  /**
   * After TIDYPOSTPROCESSOR, ADD_TO_RESULT is offered unless it was just typed. Then the names
   * from the repository are offered.
   */
  private void completeTidyPostProcessorName() {
    boolean afterAddToResult = this.isBeforeLastVisibleToken(CdMdxTokenKind.ADD_TO_RESULT);
    Set<String> names = OlapTidyPostProcessorRepository.INSTANCE.getTidyPostProcessorNames();
    // On whitespace every name applies. These direct list adds skip the duplicate check and the
    // size limit, unlike the prefix-matched branch below.
    if (tokenKindToComplete == CdMdxTokenKind.WHITE_SPACES) {
      if (!afterAddToResult) {
        suggestions.add(new OlapCodeCompletionSuggestion("ADD_TO_RESULT"));
      }
      for (String name : names) {
        this.suggestions.add(new OlapCodeCompletionSuggestion(name));
      }
    } else {
      if (!afterAddToResult) {
        this.addOthersCompletionIfMatching("ADD_TO_RESULT");
      }
      for (String name : names) {
        this.addOthersCompletionIfMatching(name);
      }
    }
  }

  /**
   * Directly after IC3RUN, command names are offered. Further on, the options of the command named
   * after IC3RUN are offered.
   */
  private void completeExecCommand() {
    if (this.isBeforeLastVisibleToken(CdMdxTokenKind.IC3RUN)) {
      // With a blank lexeme every command matches, so the names are added whole, with the name as
      // both completion and caption.
      if (CdStringUtils.isNullOrBlank(this.tokenLexemeToComplete)) {
        for (String name : OlapExecCommandRepository.getCommandNames()) {
          this.addSuggestion(name, name);
        }
      } else {
        for (String name : OlapExecCommandRepository.getCommandNames()) {
          this.addOthersCompletionIfMatching(name);
        }
      }
    } else {
      String afterCommand = this.getExecCommandName();
      this.completeExecCommandOptions(afterCommand);
    }
  }

  /**
   * A null command name, when IC3RUN has no following token, gives no suggestions.
   */
  private void completeExecCommandOptions(@Nullable String afterCommand) {
    if (afterCommand != null) {
      List<String> options = OlapExecCommandRepository.getCommandOptions(afterCommand);
      if (CdStringUtils.isNullOrBlank(this.tokenLexemeToComplete)) {
        for (String option : options) {
          this.addSuggestion(option, option);
        }
      } else {
        for (String option : options) {
          this.addOthersCompletionIfMatching(option);
        }
      }
    }
  }

  /**
   * Decides between the cell-property branch and the later fallbacks. It checks whether the last
   * visible token of the full scan, including the token at the cursor, is a comma, an =, or a bare
   * ' or " string. The cursor is reset before each test because each failed parse still moves it
   * back.
   */
  private boolean isForCellProperties() {
    this.startParseTokenB();

    CdMdxToken comma;
    if ((comma = this.parseTokenB(CdMdxTokenKind.COMMA)) != null) {
      return true;
    }
    {
      this.startParseTokenB();

      CdMdxToken eq = this.parseTokenB(CdMdxTokenKind.EQ);
      if (eq != null) {
        return true;
      }
    }
    {
      this.startParseTokenB();

      CdMdxToken prefix_ = this.parseStringTokenB("'");
      if (prefix_ != null) {
        return true;
      }
    }
    {
      this.startParseTokenB();

      CdMdxToken prefix_ = this.parseStringTokenB("\"");
      if (prefix_ != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Kept as a separate step in the dispatch, but it only runs the same pattern matching as
   * completeCellProperties.
   */
  private void completeForCellProperties() {
    this.completeCellProperties();
  }
}
