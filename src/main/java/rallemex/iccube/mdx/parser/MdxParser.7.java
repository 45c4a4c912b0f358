package rallemex.iccube.mdx.parser;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxPreProcessorToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDocsPermsStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationInheritStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxDocsPermsExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxQualifiedMeasureGroupNameIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxAggrTypeExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxCubeExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxBinaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveBinaryStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveDefaultStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveExpression;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveNameStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveUnaryStatement;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMemberProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMemberProperty;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasureProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasureProperty;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMemberProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMemberProperty;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class MdxParser {

    private final MdxParsingContext context;

    private final String mdx;

    private final String mdxHash;

    private final List<CdMdxToken> tokens;

    /**
     * Lookahead index
     */
    private int currentTokenIndex;

    private int lastTokenParsed;

    /**
     * Merges each line starting with "create" (case-insensitive) with every following line until a
     * line made only of invisible tokens, so one statement can span several lines. Other lines
     * pass through unchanged, and a create block still open at the end is kept. The caller's list
     * is replaced in place.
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
            // The blank separator line ends the block and is dropped; it is not copied into the
            // result.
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
     * An empty line also counts as blank, since the loop finds no visible token.
     */
    private static boolean isEmptyAuthorizationLine(List<CdMdxToken> line) {
        for (CdMdxToken token : line) {
            if (!token.isInvisible()) {
                return false;
            }
        }
        return true;
    }

    private List<MdxQualifiedMeasureGroupNameIdentifierExpression> parseMeasureGroupNames() throws MdxParserException {
        List<MdxQualifiedMeasureGroupNameIdentifierExpression> expressions = new ArrayList<>();

        expressions.add(parseMeasureGroupName());

        // A comma-separated list with at least one name; a trailing comma makes the next name
        // parse fail.
        while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            expressions.add(parseMeasureGroupName());
        }

        return expressions;
    }

    private MdxQualifiedMeasureGroupNameIdentifierExpression parseMeasureGroupName() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("measure group name");

        // Exactly two parts, none ending in a key, e.g. "[cube].[group]"; one or three parts are
        // rejected.
        if ((id.getPartCount() != 2) || id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_MEASURE_GROUP_NAME,
                                         id.asMdx());
        }

        return new MdxQualifiedMeasureGroupNameIdentifierExpression(id);
    }

    private boolean isIF(CdMdxToken token) {
        // The cast to Object lets the pattern match run even though the declared type is
        // CdMdxToken.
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

    @Nullable
    private MdxDocsPermsExpression parseDocsPermsExpression() throws CdMdxScannerException, MdxParserException {
        // Fix tokens, group by lines.
        List<List<CdMdxToken>> allLineTokens = new ArrayList<>();
        List<CdMdxToken> lineToken = null;

        // Splits the token stream into lines at EOL tokens. A line list is only created when a
        // non-EOL token shows up, so consecutive EOLs or a leading EOL add no empty lines.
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

        // Each line is parsed as its own statement by swapping it into this parser's token list.
        // This overwrites the original tokens, so nothing may read them after this method runs.
        while (line < allLineTokens.size()) {
            // Override token stream.
            tokens.clear();
            tokens.addAll(allLineTokens.get(line++));
            // Reset parser.
            currentTokenIndex = 0;
            // -1 means no token of the new line has been consumed yet.
            lastTokenParsed = -1;

            // Parse line
            CdMdxToken lookahead = peekNextToken(0);
            // A line with no token to look at is skipped rather than rejected.
            if (lookahead == null) {
                continue;
            }

            // + | -
            CdMdxTokenKind tokenKind = lookahead.getKind();
            // Every line must start with '+' or '-'; for example "+ admins read" or "+ inherit".
            if ((CdMdxTokenKind.PLUS != tokenKind) && (CdMdxTokenKind.MINUS != tokenKind)) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION);
            }
            CdMdxToken plusMinusToken = parseToken();

            // name
            MdxIdentifierExpression name = parseIdentifierOnly();
            // A single-part, non-key name is required; for example "[a].[b]" is rejected here.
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
            // The read/write check comes before the minus check. So "- x foo" reports a missing
            // READ/WRITE, and only "- x read" reports the unexpected minus.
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

        // Returns null when there is neither an inherit statement nor any permission line, e.g.
        // for input that is all empty lines.
        return (inherit == null) && statements.isEmpty() ? null
                                                         : new MdxDocsPermsExpression(inherit, statements);
    }

    @Nullable
    private MdxPerspectiveExpression parsePerspectiveExpression() throws CdMdxScannerException, MdxParserException {
        List<MdxPerspectiveStatement> statements = new ArrayList<>();

        // Runs until there is no lookahead left. "rename" and "default" are keywords only as the
        // leading regular identifier; anything else is parsed as a value expression.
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
            // Only operator calls are valid perspective statements; a bare member or literal is an
            // error.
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

    private MdxPerspectiveStatement parsePerspectiveRename() throws MdxParserException {
        // Consumes the "rename"/"default" keyword token that the caller only peeked at.
        CdMdxRegularIdentifierToken name = (CdMdxRegularIdentifierToken) parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);

        MdxIdentifierExpression from = parseIdentifierX("perspective name from");

        parseToken(CdMdxTokenKind.AS); // AS

        MdxIdentifierExpression to = parseIdentifierX("perspective name to");
        // The target must be a single, non-key part, e.g. "AS [New Name]"; "AS [a].[b]" or a key
        // part fails.
        if (to.getPartCount() != 1) {
            throw new MdxParserException(to.getFirstToken(),
                                         CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME, to.asMdx());
        }

        CdMdxIdentifierToken toFirstPart = to.getPart(0);
        if (toFirstPart.isKey()) {
            throw new MdxParserException(to.getFirstToken(), CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME,
                                         to.asMdx());
        }

        // Note the argument order: the target name comes before the source.
        return new MdxPerspectiveNameStatement(name, to, from);
    }

    private MdxPerspectiveStatement parsePerspectiveDefault() throws MdxParserException {
        CdMdxRegularIdentifierToken name = (CdMdxRegularIdentifierToken) parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);

        MdxIdentifierExpression defaultMember = parseIdentifierX("new default member");

        return new MdxPerspectiveDefaultStatement(name, defaultMember);
    }

    private MdxExpression parseCalculatedMemberFormula() throws CdMdxScannerException, MdxParserException {
        return parseNestedExpression(null);
    }

    @Nullable
    private MdxSelectCalcMemberProperties parseCalcMemberProperties() throws CdMdxScannerException, MdxParserException {
        List<MdxSelectCalcMemberProperty> properties = new ArrayList<>();

        // Parses "name = value" pairs separated by commas; at least one property is always parsed.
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

        // Measures need at least one property; duplicates are checked only after the whole list
        // has been read.
        if (properties.isEmpty()) {
            throw new MdxParserException(measureId.getFirstToken(), CdMdxErrorCode.PARSE_MEASURE_MISSING_PROPERTIES,
                                         measureId.asMdx());
        }

        MdxSelectMeasureProperties properties_ = new MdxSelectMeasureProperties(properties);

        // Assert there is no duplicated property.

        assertNoDuplicate(measureId, properties_);

        return properties_;
    }

    private MdxExpression parseNestedExpression(@Nullable CdMdxIdentifierToken propertyId)
        throws CdMdxScannerException, MdxParserException {
        // Only a string can hold a nested formula; every other token goes the normal path.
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
        // Only single-quoted strings hold nested MDX. A double-quoted string is put back and
        // parsed as an ordinary literal.
        if (!token.isSingleQuoted()) {
            // Not single-quoted: parsed again as a regular value expression.
            unparseToken();
            return parseValueExpression();
        }

        String formulaAsStr = token.getValue();

        // +1 to skip initial quote
        int formulaOffset = token.getLocation().offset() + 1;
        int formulaLineNumber = token.getLocation().lineNumber();

        // The nested formula gets its own scanner and a parser that shares the same context and
        // full source text.
        CdMdxScanner formulaScanner = new CdMdxScanner(mdx, mdxHash, formulaOffset, formulaLineNumber);
        List<CdMdxToken> formulaTokens = formulaScanner.scan(formulaAsStr, mdxHash);
        MdxParser formulaParser = new MdxParser(context, mdx, mdxHash, formulaTokens);

        MdxExpression formula = formulaParser.parseValueExpression();
        // Any token after the parsed expression is an error unless it is invisible (whitespace,
        // comments), so "'1 + 2 junk'" fails at "junk".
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

        // Marks the expression with its enclosing string token, so it is known to come from a
        // quoted formula.
        formula.setAsNestedExpression(token);

        return formula;
    }

    private void assertNoDuplicate(MdxIdentifierExpression id, MdxSelectMemberProperties<?> properties)
        throws MdxParserException {
        // Names are compared in lower case, so "Format_String" and "FORMAT_STRING" count as
        // duplicates. The error is reported at the current token, not at the duplicate property.
        Set<String> names = new HashSet<>();
        for (Iterator iterator = properties.getProperties().iterator(); iterator.hasNext(); ) {
            MdxSelectMemberProperty property = (MdxSelectMemberProperty) iterator.next();
            // The resolved name is used, so two spellings that resolve to the same property also
            // collide.
            String pname = property.getResolvedName().toLowerCase();
            if (names.contains(pname)) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_PROPERTY_DUPLICATED,
                                             property.getResolvedName(), id.asMdx());
            }
            names.add(pname);
        }
    }

    private MdxIdentifierExpression parseMeasureIdentifier(boolean createStatement) throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("measure name");

        // A key as the last part (for example "&[1]") is never a valid measure name.
        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_MEASURE_INVALID_NAME_KEY,
                                         id.asMdx());
        }

        if (!createStatement) {
            // Outside a create statement a measure name has at most two parts, e.g.
            // "[Measures].[Sales]". Inside create, a third leading part is also allowed.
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

    private MdxIdentifierExpression parseCalcMemberIdentifier() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("calc. member name");

        // A calculated member may be named with any number of parts, but its last part may not be
        // a key.
        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(),
                                         CdMdxErrorCode.PARSE_INVALID_CALC_MEMBER_NAME_KEY,
                                         id.asMdx());
        }

        return id;
    }

    private MdxSelectCalcMemberProperty parseCalcMemberProperty() throws CdMdxScannerException, MdxParserException {
        // Check property name.
        CdMdxToken token = parseToken();
        // Property names must be identifier tokens that are not keys; the '=' sign after them is
        // required.
        if ((token == null) || !CdMdxTokenKind.isIdentifier(token.getKind())) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CALC_MEMBER_PROPERTY_NAME);
        }

        CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;

        if (id.isKey()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_CALC_MEMBER_PROPERTY_NAME);
        }

        // Check '=' sign.
        parseToken(CdMdxTokenKind.EQ);

        // CUBE is taken as a special value token instead of an expression.
        if (peekNextTokenKind() == CdMdxTokenKind.CUBE) {
            CdMdxToken cube = parseToken();
            return new MdxSelectCalcMemberProperty(
                new MdxIdentifierExpression(id),
                new MdxCubeExpression(cube)
            );
        }
        else {
            // The property id is passed on so FORMAT_STRING values stay literal.
            MdxExpression expr = parseNestedExpression(id);

            return new MdxSelectCalcMemberProperty(new MdxIdentifierExpression(id), expr);
        }
    }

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
        // Aggregation-type keywords are stored as a token value and never parsed as expressions.
        if (CdMdxTokenKind.isAggrType(nextTokenKind)) {
            expr = new MdxAggrTypeExpression(parseToken());
        }
        else {
            expr = parseNestedExpression(id);
        }
        return new MdxSelectMeasureProperty(new MdxIdentifierExpression(id), expr);
    }

}
