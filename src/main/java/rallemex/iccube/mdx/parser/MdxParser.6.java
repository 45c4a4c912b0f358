package rallemex.iccube.mdx.parser;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCreateFunctionStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCreateSetStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCubeStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDefaultMemberStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenyAllStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenyPerspectivesStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenyReportingDataSourcesStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenySchemasStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDimensionStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDrillthroughStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationElseStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationEndforeachStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationEndifStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationForEachStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationHierarchyStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationIfStatement;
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
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxQualifiedMeasureGroupNameIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunction;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectNamedSet;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxParser {

    private final List<CdMdxToken> tokens;
    private int currentTokenIndex;
    private int lastTokenParsed;

    /**
     * Parses an authorization script line by line and builds one MdxAuthorizationExpression from
     * it. Lines before the first RANGE line are global; each RANGE line opens a schema scope that
     * lasts until the next RANGE line or the end of the input. Returns null when the script yields
     * no global statement and no scope, for example when it holds only empty lines.
     */
    @Nullable
    private MdxAuthorizationExpression parseAuthorizationExpression(
    ) throws CdMdxScannerException, MdxParserException {
        // Splits the flat token stream into lines at EOL tokens. A run of EOL tokens can add an
        // empty list, and empty lines are skipped later because peekNextToken(0) returns null for
        // them.
        final List<List<CdMdxToken>> allLineTokens = new ArrayList<>();
        List<CdMdxToken> lineToken = null;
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

        // Runs before the state machine, so every later step sees each authorization as one line,
        // even if it was written across several.
        fixMultiLineAuthorizations(allLineTokens);

        int line = 0;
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
            // The shared token list is overwritten with one line at a time, and the cursor fields
            // are reset. All helper parsers therefore read only the current line, and the original
            // stream is gone once this loop starts.
            tokens.clear();
            tokens.addAll(allLineTokens.get(line++));
            currentTokenIndex = 0;
            lastTokenParsed = -1;
            final CdMdxToken lookahead = peekNextToken(0);
            if (lookahead == null) {
                continue;
            }
            final CdMdxTokenKind tokenKind = lookahead.getKind();
            // adjust state
            if (state_GLOBAL) {
                // Global lines are accepted only before the first RANGE line. Once the state
                // leaves GLOBAL it never returns, so a "+ schema" line after a scope has opened
                // ends at the final exception.
                if (CdMdxTokenKind.RANGE == tokenKind) {
                    state_GLOBAL = false;
                    state_SCHEMA_SCOPE_HEADER = true;
                    state_SCHEMA_SCOPE_CONTENT = false;
                }
            } else if (state_SCHEMA_SCOPE_HEADER) {
                // The header state lasts exactly one line. The RANGE line itself is parsed as the
                // header, and whatever line comes next switches to content, whatever its first
                // token is.
                state_GLOBAL = false;
                state_SCHEMA_SCOPE_HEADER = false;
                state_SCHEMA_SCOPE_CONTENT = true;
            } else if (state_SCHEMA_SCOPE_CONTENT) {
                // A new RANGE line closes the scope being collected. Its header and statements are
                // checked by validate before the next scope starts collecting, so a scope that
                // fails the check stops the parse at this point.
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
                final CdMdxToken plusMinusToken = parseToken();
                final CdMdxTokenKind lineTypeLookAhead = peekNextTokenKind();
                final CdMdxToken lineType;
                // "drillthrough" is scanned as a keyword token rather than an identifier, so it
                // has to be requested by its own kind.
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

                    // schemaAccess is allowed only with "+" and must be followed by R or W,
                    // compared case-insensitively.
                    if (CdMdxTokenKind.MINUS == plusMinusToken.getKind()) {
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                    }

                    final CdMdxToken rw = parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
                    if (!"R".equalsIgnoreCase(rw.getLexeme()) && !"W".equalsIgnoreCase(rw.getLexeme())) {
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_MISSING_RW, lineType.getLexeme());
                    }
                    // At most one global schemaAccess line is accepted, and a second one is
                    // rejected. Inside a scope no such limit is checked.
                    if (g_DefaultAccess != null) {
                        throw new MdxParserException(
                                currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                    }

                    g_DefaultAccess = new MdxAuthorizationSchemaAccessStatement(plusMinusToken, rw);

                    continue;
                } else if ("drillthrough".equalsIgnoreCase(lineType.getLexeme())) {

                    // drillthrough is allowed only with "-". As with schemaAccess, a second global
                    // drillthrough line is rejected.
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

                    final MdxIdentifierExpression name = parseIdentifierOnly();
                    // A schema name must be a single part, not written as a key. A dotted or
                    // key-form name is reported with its MDX text.
                    if (name.getPartCount() == 1 && !name.isLastPartDefinedAsKey()) {

                        g_SchemaStatements.add(new MdxAuthorizationSchemaStatement(plusMinusToken, name.getFirstToken()));

                        continue;
                    }
                    throw new MdxParserException(
                            currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, "schema : " + name.asMdx());

                } else if ("schemaS".equalsIgnoreCase(lineType.getLexeme()) &&
                        plusMinusToken.getKind() == CdMdxTokenKind.MINUS &&
                        peekNextTokenKind() == null) {

                    g_SchemaStatements.add(new MdxAuthorizationDenySchemasStatement(plusMinusToken));

                    continue;
                }
            }
            if (state_SCHEMA_SCOPE_HEADER) {
                // parse schema scope
                final CdMdxToken rangeToken = parseToken(CdMdxTokenKind.RANGE);
                // The identifier that follows the RANGE token is consumed without checking its
                // text. Only the name after it is kept as the scope's schema.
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
                // Inside a scope, the IF/ELSE/ENDIF and FOREACH/ENDFOREACH lines are only recorded
                // in order. Pairing and nesting are left to validate when the scope closes.
                if (isIF(lookahead)) {
                    final CdMdxToken token = parseToken();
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
                    final CdMdxToken token = parseToken();
                    // FOREACH is accepted only over "hierarchy". Its target is either "*" (star
                    // set, dimension null) or a dimension identifier, never both.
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
                        // A filter expression is parsed only when peekNextToken(1) finds a token;
                        // otherwise the filter stays null.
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
                    final CdMdxToken plusMinusToken = parseToken();
                    final CdMdxTokenKind lineTypeLookAhead = peekNextTokenKind();
                    final CdMdxToken lineType;
                    // These line types are scanned as keyword tokens, so each is consumed by its
                    // own kind. Everything else must be a regular identifier, or parseToken fails.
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

                        // Inside a scope, schemaAccess and drillthrough keep the same sign rules
                        // as the global ones, but repeats are not rejected.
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

                        s_Statements.add(new MdxAuthorizationDenyReportingDataSourcesStatement(plusMinusToken));

                        continue;
                    } else if ("all".equalsIgnoreCase(lineType.getLexeme()) &&
                            plusMinusToken.getKind() == CdMdxTokenKind.MINUS &&
                            peekNextTokenKind() == null) {

                        s_Statements.add(new MdxAuthorizationDenyAllStatement(plusMinusToken));

                        continue;
                    } else if ("dimension".equalsIgnoreCase(lineType.getLexeme())) {

                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        // A dimension must be a single-part name. Hierarchy, level, measureGroup
                        // and measure only reject a key-form last part, so multi-part names are
                        // allowed for them.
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

                        // level can only be denied with "-". defaultMember can only be set with
                        // "+", and its name is not restricted at all.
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

                        if (CdMdxTokenKind.MINUS == plusMinusToken.getKind()) {
                            throw new MdxParserException(
                                    currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, lineType.getLexeme());
                        }

                        final MdxIdentifierExpression name = parseIdentifierOnly();
                        s_Statements.add(new MdxAuthorizationDefaultMemberStatement(plusMinusToken, name));

                        continue;
                    } else if ("perspective".equalsIgnoreCase(lineType.getLexeme())) {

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

                        // The R/W access flag on a cube line is optional and is recognised by its
                        // text alone. A cube whose name is literally R or W, written without a
                        // flag, would therefore be taken as the flag, and the name parse would
                        // then see what follows.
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

                        // The tuples options have a fixed order: the mode token (one of the listed
                        // letter codes), then NO_DESC, then measureGroups, and the set expression
                        // last. An option written out of order is not recognised and is parsed as
                        // part of the set.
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
                            // A measureGroups list is rejected when the mode is exactly "D". The
                            // other modes, or no mode at all, allow it.
                            if (dc != null && dc.getLexeme().equalsIgnoreCase("D")) {
                                throw new MdxParserException(
                                        currentToken(), CdMdxErrorCode.PARSE_UNEXPECTED_MEASURE_GROUP_NAMES);
                            }

                            parseToken(); // measureGroups
                            parseToken(CdMdxTokenKind.EQ);
                            // A leading "-" on the measure group list is kept, so the list can be
                            // negated. A leading "+" is consumed and dropped, which makes it the
                            // same as writing no sign.
                            if (CdMdxTokenKind.MINUS == peekNextTokenKind()) {
                                measureGroupNamesMinusToken = parseToken();
                            } else if (CdMdxTokenKind.PLUS == peekNextTokenKind()) {
                                parseToken();
                            }
                            measureGroupNamesExpression = parseMeasureGroupNames();
                        }

                        // The set expression is required. An empty remainder makes
                        // parseValueExpression fail.
                        final MdxExpression set = parseValueExpression();

                        s_Statements.add(new MdxAuthorizationTuplesStatement(
                                plusMinusToken, dc, noDesc, set, measureGroupNamesMinusToken, measureGroupNamesExpression));

                        continue;
                    }
                } else if (CdMdxTokenKind.isKeyword(CdMdxTokenKind.CREATE)) {

                    // Only CREATE SET and CREATE FUNCTION are recognised here. Any other CREATE
                    // line falls through to the exception.
                    final CdMdxToken createToken = parseToken();
                    final CdMdxTokenKind nextTokenKind = peekNextTokenKind();
                    if (CdMdxTokenKind.SET == nextTokenKind) {

                        final CdMdxToken setToken = parseToken(CdMdxTokenKind.SET);
                        MdxSelectNamedSet set = parseCreateSetBodyClause(setToken, false);
                        s_Statements.add(new MdxAuthorizationCreateSetStatement(createToken, set));
                        continue;

                    } else if (CdMdxTokenKind.FUNCTION == nextTokenKind) {

                        final CdMdxToken firstToken = parseToken();
                        MdxSelectFunction function = parseCreateFunctionBodyClause(firstToken, true);
                        s_Statements.add(new MdxAuthorizationCreateFunctionStatement(createToken, function));
                        continue;
                    }
                }
            }
            // Every line that no branch above consumed and continued from ends here. The error is
            // reported at the current token of that line.
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION);
        }

        // The last scope has no RANGE line after it to close it, so it is validated and added here
        // once the loop is done.
        if (s_Scope != null) {
            g_SchemaExpressions.add(MdxAuthorizationSchemaExpressionPP.validate(s_Scope, s_Statements));
        }

        // An empty result is returned as null rather than as an expression with no content.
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

}
