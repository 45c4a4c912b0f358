package rallemex.iccube.mdx.parser;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionTypedArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMember;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMemberProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryHierarchy;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryMember;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryProperty;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunctionProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasure;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasureProperties;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxParser {
    private final MdxParsingContext context;

    private MdxExpression parseCreateFunctionBodyClause$body(boolean createStatement, String functionName, List<MdxFunctionTypedArgExpression> args, boolean isNative) throws MdxParserException {
        if (!isNative) {
            return parseValueExpression();
        }
        // a native body is given as a comment, only invisible tokens may precede it
        CdMdxToken token;
        // A null token means end of input, which falls through to the "eof" error below.
        while ((token = doParseToken()) != null) {
            // Any visible token before the comment is an error. Whitespace-like tokens are
            // skipped, and the first comment becomes the body.
            if (!CdMdxTokenKind.isInvisible(token.getKind())) {
                throw new MdxParserException(token, CdMdxErrorCode.PARSE_MISSING, CdMdxTokenKind.COMMENT.getLexemeForError(), token.getLexeme());
            }
            if (CdMdxTokenKind.COMMENT == token.getKind()) {
                // A create statement yields a non-session-scoped body, which is why the flag is
                // negated. The same inversion appears in the measure and calc member constructors.
                return new MdxFunctionNativeBodyExpression(!createStatement, functionName, args, token);
            }
        }
        throw new MdxParserException(null, CdMdxErrorCode.PARSE_MISSING, CdMdxTokenKind.COMMENT.getLexemeForError(), "eof");
    }

    @Nullable
    private MdxSelectFunctionProperties parseFunctionProperties(boolean createStatement, boolean isConstant, boolean isStatic) throws MdxParserException {
        // Properties are read only for constant or static functions. Otherwise the caller sees
        // null and any following comma is left for it to handle.
        if (!isConstant && !isStatic) {
            return null;
        }
        CdMdxToken cubeNameTk = null;
        String cubeName = null;
        CdMdxToken cachedTk = null;
        Boolean cached = null;
        // Each property is introduced by its own leading comma. With no comma after the signature,
        // the loop body never runs and the method returns null.
        while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            String prop;
            CdMdxToken token1 = parseToken();
            // CUBE is scanned as a keyword token, not an identifier, so it needs its own branch to
            // be accepted as a property name.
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
            if ("CUBE".equalsIgnoreCase(prop)) {
                MdxExpression cubeExpr = parseValueExpression();
                // The cube must be a single plain name with no key part. For example, [Sales] is
                // accepted, while [A].[B] or a key reference fails.
                if (cubeExpr instanceof MdxIdentifierExpression idExpr && !idExpr.isLastPartDefinedAsKey() && idExpr.getPartCount() == 1) {
                    CdMdxIdentifierToken idTk = idExpr.getPart(0);
                    cubeNameTk = cubeExpr.getFirstToken();
                    cubeName = idTk.getIdentifier();
                } else {
                    throw new MdxParserException(cubeExpr.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_CUBE);
                }
            } else if ("CACHED".equalsIgnoreCase(prop)) {
                MdxExpression cachedExpr = parseValueExpression();
                // Only the literal true or false keywords are accepted. Any other expression, even
                // one that evaluates to a boolean, is rejected.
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
        // Returns null when no property survives. This covers a constant function of a create
        // statement given only CUBE, where the cube name was cleared just above.
        if (cubeNameTk == null && cachedTk == null) {
            return null;
        }
        return new MdxSelectFunctionProperties(cubeNameTk, cubeName, cachedTk, cached);
    }

    private MdxIdentifierExpression parseCreateFunctionBodyClause$name() throws MdxParserException {
        // A function name must be one undelimited part with no key, so it can later be matched as
        // a plain name.
        MdxIdentifierExpression name = parseIdentifierX("function name");
        if (name.getPartCount() != 1) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_NAME_MULTI_PART_ID, name.asMdx());
        }
        CdMdxIdentifierToken firstIdPart = (CdMdxIdentifierToken) name.getParts().get(0);
        if (name.isLastPartDefinedAsKey()) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_NAME_KEY, name.asMdx());
        }
        if (firstIdPart.isDelimited()) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_NAME_DELIMITED_ID, name.asMdx());
        }
        return name;
    }

    private List<MdxFunctionTypedArgExpression> parseCreateFunctionBodyClause$argNames(MdxIdentifierExpression functionName) throws MdxParserException {
        List<MdxFunctionTypedArgExpression> argNames = new ArrayList<>();
        // An immediate close paren means an empty argument list. The paren itself is left for the
        // caller to consume.
        if (CdMdxTokenKind.CLOSE_PAREN == peekNextTokenKind()) {
            return argNames;
        }
        while (true) {
            // either "type name" or just "name"
            MdxIdentifierExpression typeOrArgName = parseIdentifierX("function parameter type/name");
            MdxIdentifierExpression argType;
            MdxIdentifierExpression argName;
            // A second identifier right after the first means the first was a type. For example,
            // "Member m" gives type Member and name m, while "m" alone has no type.
            if (CdMdxTokenKind.isIdentifier(peekNextTokenKind())) {
                argType = assertFunctionArgType(functionName, argNames, typeOrArgName);
                argName = assertFunctionArgName(functionName, argNames, parseIdentifierX("function parameter name"));
            } else {
                argType = null;
                argName = assertFunctionArgName(functionName, argNames, typeOrArgName);
            }
            String argNameAsString = argName.getFirstToken().getIdentifier();
            // An argument may not shadow a built-in function name or an already declared function,
            // so calls inside the body cannot be misread.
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

    private MdxIdentifierExpression assertFunctionArgType(MdxIdentifierExpression functionName, List<MdxFunctionTypedArgExpression> argNames, MdxIdentifierExpression type) throws MdxParserException {
        if (type.isLastPartDefinedAsKey()) {
            throw new MdxParserException(type.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_TYPE_KEY, functionName.asMdx(), type.asMdx());
        }
        if (type.isDelimited()) {
            throw new MdxParserException(type.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_TYPE_DELIMITED_ID, functionName.asMdx(), type.asMdx() + "'");
        }
        return type;
    }

    private MdxIdentifierExpression assertFunctionArgName(MdxIdentifierExpression functionName, List<MdxFunctionTypedArgExpression> argNames, MdxIdentifierExpression name) throws MdxParserException {
        if (name.getPartCount() != 1) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_NAME_MULTI_PART_ID, functionName.asMdx(), name.asMdx());
        }
        CdMdxIdentifierToken firstIdPart = (CdMdxIdentifierToken) name.getParts().get(0);
        if (name.isLastPartDefinedAsKey()) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_NAME_KEY, functionName.asMdx(), name.asMdx());
        }
        if (firstIdPart.isDelimited()) {
            throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_NAME_DELIMITED_ID, functionName.asMdx(), name.asMdx() + "'");
        }
        // Duplicate detection ignores case, so (a, A) is rejected. The list only holds earlier
        // arguments, so the check is linear in their count.
        for (MdxFunctionTypedArgExpression argName : argNames) {
            if (argName.getName().equalsIgnoreCase(name.getLastPartAsString())) {
                throw new MdxParserException(name.getFirstToken(), CdMdxErrorCode.PARSE_FUNCTION_ARG_DUPLICATED, functionName.asMdx(), name.asMdx());
            }
        }
        return name;
    }

    private MdxSelectMeasure parseCreateMeasureBodyClause(boolean createStatement, @Nullable CdMdxToken first) throws CdMdxScannerException, MdxParserException {
        MdxIdentifierExpression id = parseMeasureIdentifier(createStatement);
        String measureName = id.getLastPartAsString();
        String cubeName;
        // In a multi-part name the first part is taken as the cube. For example, [Sales].[Margin]
        // gives cube Sales and measure Margin.
        if (id.getPartCount() > 1) {
            cubeName = id.getFirstToken().getIdentifier();
        } else {
            cubeName = null;
        }
        parseToken(CdMdxTokenKind.AS);
        // When the caller supplies the statement's first token (such as CREATE), it anchors the
        // node; otherwise the identifier's first token does.
        CdMdxToken firstToken = first != null ? first : id.getFirstToken();
        MdxExpression formula = parseNestedExpression(null);
        // A measure must have at least one property after its formula. Omitting the comma is
        // reported against the measure name rather than the next token.
        if (peekNextTokenKind() != CdMdxTokenKind.COMMA) {
            throw new MdxParserException(id.getFirstToken(), CdMdxErrorCode.PARSE_MEASURE_MISSING_PROPERTIES, id.asMdx());
        }
        parseToken(CdMdxTokenKind.COMMA);
        MdxSelectMeasureProperties properties = parseMeasureProperties(id, measureName);
        return new MdxSelectMeasure(!createStatement, firstToken, cubeName, measureName, id, formula, properties);
    }

    /**
     * Calc member properties are optional, unlike measure properties. Duplicate checking runs only
     * when some were given.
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

    private MdxIdentifierExpression parseCategoryHierarchyIdentifier() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("category hierarchy name");
        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_HIERARCHY_NAME_KEY, id.asMdx());
        }
        // A category hierarchy name must have exactly two parts. The key check runs first, so a
        // keyed name reports the key error even when the part count is also wrong.
        if (id.getPartCount() != 2) {
            throw new MdxParserException(id.getFirstToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_HIERARCHY_NAME, id.asMdx());
        }
        return id;
    }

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

    private MdxIdentifierExpression parseCategoryMemberIdentifier() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("category member name");
        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_MEMBER_NAME_KEY, id.asMdx());
        }
        // Category member names need at least two parts, but unlike hierarchies they may have
        // more.
        if (id.getPartCount() < 2) {
            throw new MdxParserException(id.getFirstToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_MEMBER_NAME, id.asMdx());
        }
        return id;
    }

    private MdxExpression parseCategoryMemberFormula() throws CdMdxScannerException, MdxParserException {
        return parseNestedExpression(null);
    }

    @Nullable
    private MdxSelectCategoryProperties parseCategoryProperties() throws CdMdxScannerException, MdxParserException {
        List<MdxSelectCategoryProperty> properties = new ArrayList<>();
        while (true) {
            MdxSelectCategoryProperty property = parseCategoryProperty();
            properties.add(property);
            if (CdMdxTokenKind.COMMA != peekNextTokenKind()) {
                // The loop always adds at least one property before returning, so the null branch
                // is never taken here. A trailing comma with no name fails in
                // parseCategoryProperty.
                return !properties.isEmpty() ? new MdxSelectCategoryProperties(properties) : null;
            }
            parseToken(CdMdxTokenKind.COMMA);
        }
    }

    private MdxSelectCategoryProperty parseCategoryProperty() throws CdMdxScannerException, MdxParserException {
        // Any identifier without a key form is accepted as a name. Validity and duplicates are
        // checked later by assertNoDuplicate in the callers.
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
}
