package rallemex.iccube.mdx.parser;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxAnnotationToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.configuration.component.properties.OlapPropertyAccessType;
import rallemex.iccube.configuration.component.properties.OlapPropertyDescription;
import rallemex.iccube.configuration.component.properties.OlapPropertyDescriptions;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotationType;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxPropAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxUserAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughIdentifierReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectAxisName;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCellPropertyListClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectDimensionPropertyListClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectExtraAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectExtraAxisClauses;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFilterByClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFilterByClauses;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectSlicerAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectStatementExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectTidyPostProcessorClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectTidyPostProcessorClauses;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectWithClause;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxParser {
    private final String mdx;

    private boolean inTidyPostProcessor;

    // Expression: Return
    private MdxDrillthroughReturnExpression parseDrillthroughReturnExpression() throws MdxParserException {
        MdxIdentifierExpression identifier = null;

        // CELL is a keyword token and not an identifier, so it is wrapped as a one-part regular
        // identifier named "Cell". That lets it be used as a return name or a function name.
        if(peekNextTokenKind() == CdMdxTokenKind.CELL) {
            CdMdxToken cellToken = parseToken(CdMdxTokenKind.CELL);
            CdMdxIdentifierToken cellTokenAsIdPart = new CdMdxRegularIdentifierToken(cellToken.getLocation(), "Cell");
            identifier = new MdxIdentifierExpression(cellTokenAsIdPart);
        }

        // Without CELL, the next token must be an identifier. The check runs before
        // parseIdentifierOnly so the error names the return expression.
        if((identifier == null) && (!CdMdxTokenKind.isIdentifier(peekNextTokenKind()))) {
            throw new MdxParserException(peekNextToken(0), CdMdxErrorCode.PARSE_UNEXPECTED_RETURN_ID);
        }

        if(identifier == null) {
            identifier = parseIdentifierOnly();
        }

        // A following parenthesis makes this a function call. Only a plain one-part name may be
        // called: a dotted name, a name ending in a key part, or a delimited name is rejected.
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

            // An empty argument list, as in "f()", is allowed. Otherwise there must be one or more
            // comma-separated values.
            if(peekNextTokenKind() != CdMdxTokenKind.CLOSE_PAREN) {
                parseDrillthroughArgumentReturnExpressions(arguments);
            }

            CdMdxToken closeParen = parseToken(CdMdxTokenKind.CLOSE_PAREN);

            CdMdxStringToken userDefinedNameToken = null;
            // The optional AS alias must be a string literal. Any other token kind makes
            // parseToken fail.
            if(peekNextTokenKind() == CdMdxTokenKind.AS) {
                parseToken(CdMdxTokenKind.AS);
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

    private void parseDrillthroughArgumentReturnExpressions(List<MdxExpression> arguments) throws MdxParserException {
        // Reads one argument, then one more after each comma. A trailing comma makes the next
        // value parse fail.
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

        // Null means no token is left, as with empty input.
        if(firstToken == null) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_WITH_SELECT);
        }

        // Select-level annotations come before WITH/SELECT. The token is pushed back so
        // parseAnnotations can read it, and the token after the last annotation becomes the first
        // token.
        if(CdMdxTokenKind.ANNOTATION == firstToken.getKind()) {
            unparseToken();
            List<MdxAnnotation> annotations = parseSelectAnnotations();
            return parseSelect(nested, nonVisual, annotations, parseToken());
        }

        return parseSelect(nested, nonVisual, null, firstToken);
    }

    private MdxStatementExpression parseSelect(boolean nested, boolean nonVisual,
                                               @Nullable List<MdxAnnotation> annotations,
                                               @Nullable CdMdxToken firstToken) throws CdMdxScannerException, MdxParserException {
        if(firstToken == null) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_WITH_SELECT);
        }

        List<MdxSelectWithClause> withClauses = null;
        if(CdMdxTokenKind.WITH == firstToken.getKind()) {
            // A nested (sub-)select may not have its own WITH clause.
            if(nested) {
                throw new MdxParserException(firstToken, CdMdxErrorCode.PARSE_UNEXPECTED_WITH_SUB_SELECTED);
            }

            withClauses = parseSelectWithClauses();
            parseToken(CdMdxTokenKind.SELECT);
        } else if(CdMdxTokenKind.SELECT != firstToken.getKind()) {
            throw new MdxParserException(firstToken, CdMdxErrorCode.PARSE_MISSING_WITH_SELECT);
        }

        List<MdxSelectQueryAxisClause> queryAxisClauses = parseSelectQueryAxisClauses(nested);

        parseToken(CdMdxTokenKind.FROM);

        MdxExpression subSelectClause = parseSubSelectClause();

        MdxSelectSlicerAxisClause slicerAxisClause = null;
        if(CdMdxTokenKind.WHERE == peekNextTokenKind()) {
            slicerAxisClause = parseSelectSlicerAxisClause();
        }

        MdxSelectCellPropertyListClause cellPropertyListClause;
        MdxSelectExtraAxisClauses extraAxisClauses;
        MdxSelectFilterByClauses filterByClauses;
        MdxSelectTidyPostProcessorClauses tidyPostProcessorClauses;

        // The extra clauses are read only for a top-level select. In a nested select, AXIS,
        // FILTERBY and the like are left unread and all four results are null.
        if(!nested) {
            List<MdxSelectCellPropertyListClause> cellPropertyListClauses_ = new ArrayList<>();
            List<MdxSelectExtraAxisClause> extraAxisClauses_ = new ArrayList<>();
            List<MdxSelectFilterByClause> filterByClauses_ = new ArrayList<>();
            List<MdxSelectTidyPostProcessorClause> tidyPostProcessorClauses_ = new ArrayList<>();

            parseExtraClauses(cellPropertyListClauses_, extraAxisClauses_, filterByClauses_, tidyPostProcessorClauses_);

            // Only the first cell property list can be present, since parseExtraClauses refuses a
            // second one.
            if(!cellPropertyListClauses_.isEmpty()) {
                cellPropertyListClause = cellPropertyListClauses_.getFirst();
            } else {
                cellPropertyListClause = null;
            }

            // An empty list becomes null, so the statement tells "no clause" apart only by null,
            // never by an empty collection.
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

    private void parseExtraClauses(List<MdxSelectCellPropertyListClause> cellPropertyListClauses,
                                   List<MdxSelectExtraAxisClause> extraAxisClauses,
                                   List<MdxSelectFilterByClause> filterByClauses,
                                   List<MdxSelectTidyPostProcessorClause> tidyPostProcessorClauses) throws MdxParserException {
        // Loops while the next token opens an extra clause, so AXIS, FILTERBY, TIDYPOSTPROCESSOR
        // and CELL PROPERTIES may come in any order and mix. The loop stops at the first other
        // token, which is left for the caller.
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

        // Extra axes are parsed with the flag false and -1 as the second argument, unlike the
        // query axes parsed above.
        MdxSelectAxisName axisName = parseSelectAxisName(false, -1);

        CdMdxToken nonEmpty;
        // NON must be followed by EMPTY. Only the NON token is kept to mark the axis as non-empty.
        if(CdMdxTokenKind.NON == peekNextTokenKind()) {
            nonEmpty = parseToken(CdMdxTokenKind.NON);
            parseToken(CdMdxTokenKind.EMPTY);
        } else {
            nonEmpty = null;
        }

        MdxExpression expression = parseExpression();

        MdxSelectDimensionPropertyListClause dimensionPropertyListClause;
        // Either DIMENSION or PROPERTIES starts the dimension property list, since the DIMENSION
        // keyword is optional.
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

        // Peeks rather than consumes so that parseFunctionCall below still sees the name token as
        // the start of the call.
        CdMdxToken tk = peekNextToken(0);
        // A null peek means the input ended right after TIDYPOSTPROCESSOR (or after
        // ADD_TO_RESULT), so the error points at the keyword.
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

        // The flag is set only while the post-processor's function call is parsed, and it is the
        // one place in this class that sets it.
        try {
            setInTidyPostProcessor();

            MdxExpression tidyPostProcessorCall = parseFunctionCall(null);

            return new MdxSelectTidyPostProcessorClause(tidyPostProcessor, addToResult, tidyPostProcessorCall);
        } catch (MdxParserException exception) {
            // Inside a tidy post-processor call, an unknown function property means the name after
            // TIDYPOSTPROCESSOR did not resolve, so it is reported as an unknown post-processor
            // against the name token instead of the property error.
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

    private List<MdxAnnotation> parseSelectAnnotations() throws MdxParserException {
        return parseAnnotations(MdxAnnotationType.Prop, MdxAnnotationType.User, MdxAnnotationType.DebugTableAggregator);
    }

    // Annotations
    private List<MdxAnnotation> parseAnnotations(MdxAnnotationType... expected) throws MdxParserException {
        List<MdxAnnotation> annotations = new ArrayList<>();

        // Reads consecutive annotation tokens and returns an empty list when there are none. Each
        // one is checked against the expected types.
        while(peekNextTokenKind() == CdMdxTokenKind.ANNOTATION) {
            annotations.add(parseAnnotation(expected));
        }

        return annotations;
    }

    private MdxAnnotation parseAnnotation(MdxAnnotationType... expected) throws MdxParserException {
        CdMdxAnnotationToken token = (CdMdxAnnotationToken)parseToken(CdMdxTokenKind.ANNOTATION);
        String tokenName = token.getName();

        // Annotation names are matched case-insensitively against the enum constant names. An
        // unknown name fails at the annotation token.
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

    private MdxPropAnnotation parsePropAnnotation(CdMdxAnnotationToken token) throws MdxParserException {
        parseToken(CdMdxTokenKind.OPEN_PAREN);

        MdxIdentifierExpression propNameExpr = parseAnnotationPropName();
        String propName = propNameExpr.asParsedString();

        // The property name may be dotted, and its parsed string is looked up among the known
        // property descriptions. Unknown properties and read-only ones (access type READ) are
        // refused before the value is read.
        OlapPropertyDescription description = OlapPropertyDescriptions.getDescription(propName);
        if(description == null) {
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_PROP_ANNOTATION_UNKNOWN, propName);
        }

        if(description.getAccessType() == OlapPropertyAccessType.READ) {
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_PROP_ANNOTATION_READ_ONLY, propName);
        }

        parseToken(CdMdxTokenKind.EQ);

        // The value may be a boolean, string, long or double literal. For a string the unquoted
        // value is used; otherwise the raw lexeme is used, so 1.5 is passed on as the text "1.5".
        CdMdxToken valueToken = parseToken(true, description,
                                           CdMdxTokenKind.TRUE, CdMdxTokenKind.FALSE, CdMdxTokenKind.STRING,
                                           CdMdxTokenKind.LONG, CdMdxTokenKind.DOUBLE);

        String value;
        if(valueToken instanceof CdMdxStringToken) {
            value = ((CdMdxStringToken)valueToken).getValue();
        } else {
            value = valueToken.getLexeme();
        }

        OlapProperty property;
        try {
            // A value that does not convert to the property's type becomes a parse error, carrying
            // the property name and the conversion message.
            property = description.asPropertyFromString("mdx", value);
        } catch (OlapConfigurationException ex) {
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_PROP_ANNOTATION_TYPE, propName, ex.getMessage());
        }

        parseToken(CdMdxTokenKind.CLOSE_PAREN);

        return new MdxPropAnnotation(property);
    }

    private MdxIdentifierExpression parseAnnotationPropName() throws MdxParserException {
        List<CdMdxIdentifierToken> parts = new ArrayList<>();

        for(;;) {
            // Each part must be a regular identifier, so delimited names such as [a].[b] are not
            // accepted here.
            parts.add((CdMdxIdentifierToken)parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER));
            if(peekNextTokenKind() != CdMdxTokenKind.DOT) {
                break;
            }
            parseToken(CdMdxTokenKind.DOT);
        }

        return new MdxIdentifierExpression(parts);
    }

    private MdxUserAnnotation parseUserAnnotation(CdMdxAnnotationToken token) throws MdxParserException {
        String roleName = null;

        parseToken(CdMdxTokenKind.OPEN_PAREN);

        // Reads comma-separated name entries. Only "role" (any case) takes "= string". Other names
        // are read as bare names, and a repeated role keeps the last value.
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

        // A User annotation without a role entry is refused after the closing parenthesis has been
        // consumed.
        if(roleName == null) {
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_USER_ANNOTATION_MISSING_ROLE_NAME);
        }

        return new MdxUserAnnotation(roleName);
    }

}
