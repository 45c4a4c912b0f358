package rallemex.iccube.mdx.parser;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxLongToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxBinaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxAsNamedSetExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxExistingSetExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectAxisName;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectDimensionPropertyListClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectSlicerAxisClause;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxParser {
    private final List<CdMdxToken> tokens;

    private List<MdxSelectQueryAxisClause> parseSelectQueryAxisClauses(boolean nested) throws MdxParserException {
        List<MdxSelectQueryAxisClause> axes = new ArrayList<MdxSelectQueryAxisClause>();
        // Axes are read until FROM or the end of the token stream; the comma between axes is
        // optional, so a list with no commas or with a trailing comma is accepted.
        while (CdMdxTokenKind.FROM != peekNextTokenKind() && null != peekNextTokenKind()) {
            // The current list size is the axis's ordinal, so the first axis gets 0, the second 1,
            // and so on, whatever name it is given after ON.
            axes.add(parseSelectQueryAxisClause(nested, axes.size()));
            parseOptionalToken(CdMdxTokenKind.COMMA);
        }
        // at most one tidy paging axis, which must be the last of at least three axes
        int paging = -1;
        // Each axis's index is checked so that a second tidy paging axis is reported at its own
        // last token rather than at the first one.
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
        // With 3 axes the paging axis must sit at index 2; at index 1 the error is NOT_LAST even
        // when there are also too few axes, because position is checked first.
        if (-1 != paging && paging != axes.size() - 1) {
            throw new MdxParserException(axes.get(paging).getLastToken(), CdMdxErrorCode.PARSE_TIDY_PAGING_NOT_LAST);
        } else if (-1 != paging && axes.size() < 3) {
            throw new MdxParserException(axes.get(paging).getLastToken(), CdMdxErrorCode.PARSE_TIDY_PAGING_NOT_ENOUGH_AXES);
        }
        return axes;
    }

    /**
     * In a nested select NON EMPTY and DIMENSION PROPERTIES are not looked for, and a string axis
     * name is not allowed; the tidy paging flag is always false here.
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

    private MdxSelectDimensionPropertyListClause parseSelectDimensionPropertyListClause() throws MdxParserException {
        List<MdxIdentifierExpression> properties = new ArrayList<MdxIdentifierExpression>();

        CdMdxToken dimensionProperties;

        if (CdMdxTokenKind.DIMENSION == peekNextTokenKind()) {
            dimensionProperties = parseToken(CdMdxTokenKind.DIMENSION);
            // DIMENSION ALL PROPERTIES carries no name list and returns straight away.
            if (CdMdxTokenKind.ALL == peekNextTokenKind()) {
                parseToken(CdMdxTokenKind.ALL);
                parseToken(CdMdxTokenKind.PROPERTIES);
                return new MdxSelectDimensionPropertyListClause(dimensionProperties, true);
            }
            parseToken(CdMdxTokenKind.PROPERTIES);
        } else if (CdMdxTokenKind.PROPERTIES == peekNextTokenKind()) {
            dimensionProperties = parseToken(CdMdxTokenKind.PROPERTIES);
        } else {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_DIM_PROPERTIES);
        }

        // At least one property name is always parsed, so the empty-list check below cannot fire
        // from this loop.
        while (true) {
            MdxIdentifierExpression id = parseIdentifierX("property name");
            // A property name whose last part is written as a key is rejected.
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
     * The token after ON is consumed before its kind is checked, so an invalid name is reported at
     * that token and not at the one following it.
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
            // The number inside AXIS(...) must be zero or more; a bare number after ON is taken as
            // it stands with no such check.
            if (value.getValue() < 0) {
                throw new MdxParserException(value, CdMdxErrorCode.PARSE_INVALID_AXIS_NUMBER, nextToken.getLexeme());
            }
            CdMdxToken close = parseToken(CdMdxTokenKind.CLOSE_PAREN);
            return new MdxSelectAxisName(nextToken, close, value.getValue());
        } else if (nextToken.getKind() == CdMdxTokenKind.LONG) {
            CdMdxLongToken value = (CdMdxLongToken) nextToken;
            // A bare number is both the first and the last token of the axis name.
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

    private MdxExpression parseSubSelectClause() throws CdMdxScannerException, MdxParserException {
        CdMdxToken token = parseToken();
        if (null == token) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CUBE);
        }
        // NON starts NON VISUAL and an opening parenthesis starts a sub-select; any other token
        // must be a cube name.
        if ((CdMdxTokenKind.NON == token.getKind()) || (CdMdxTokenKind.OPEN_PAREN == token.getKind())) {
            return parseSubSelect(token);
        } else {
            return parseCubeName(token);
        }
    }

    private MdxIdentifierExpression parseCubeName(CdMdxToken token) throws MdxParserException {
        if (!CdMdxTokenKind.isIdentifier(token.getKind())) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_CUBE);
        }
        CdMdxIdentifierToken id = (CdMdxIdentifierToken) token;
        // A cube name written as a key is rejected.
        if (id.isKey()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_INVALID_CUBE_NAME_KEY, id.getLexeme());
        }
        return new MdxIdentifierExpression(id);
    }

    private MdxExpression parseSubSelect(CdMdxToken token) throws CdMdxScannerException, MdxParserException {
        boolean nonVisual = false;
        if (CdMdxTokenKind.NON == token.getKind()) {
            parseToken(CdMdxTokenKind.VISUAL);
            nonVisual = true;
        }

        // When the sub-select began with NON, the opening parenthesis is still to come; when it
        // began with the parenthesis, that token has already been consumed.
        if (CdMdxTokenKind.OPEN_PAREN != token.getKind()) {
            parseToken(CdMdxTokenKind.OPEN_PAREN);
        }

        // A nested parse is requested, so the axes inside are read in nested mode.
        MdxStatementExpression subSelectQuery = parseSelect(true, nonVisual);

        parseToken(CdMdxTokenKind.CLOSE_PAREN);

        return subSelectQuery;
    }

    private List<MdxExpression> parseExpressions(@Nullable CdMdxTokenKind closingTokenKind) throws MdxParserException {
        List<MdxExpression> expressions = new ArrayList<MdxExpression>();
        expressions.add(parseExpression());
        while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
            parseToken(CdMdxTokenKind.COMMA);
            // When a closing kind is given, a comma directly before it is skipped, so "a, b," is
            // allowed before that closer; the loop then stops because the closer is not a comma.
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
     * Precedence runs from loosest to tightest: OR, XOR, AND, NOT, comparison, IS, + and -, / and
     * *, power, unary signs, EXISTING, range, then AS and the method call. Every binary level
     * except comparison, IS and range folds left, so "a - b - c" is (a - b) - c.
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

    private MdxExpression parseTerm4() throws MdxParserException {
        // NOT is applied once and its operand is parsed at the comparison level, so "NOT NOT x"
        // does not parse here.
        if (CdMdxTokenKind.NOT == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.NOT);
            MdxExpression not = parseTerm3();
            return new MdxUnaryOperatorCallExpression(op, not);
        } else {
            return parseTerm3();
        }
    }

    private MdxExpression parseTerm3() throws MdxParserException {
        MdxExpression expr = parseTerm2_is();

        CdMdxTokenKind operatorKind = peekNextTokenKind();
        // Only one comparison is taken, so "a = b = c" leaves the second "=" for the caller.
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

    private MdxExpression parseTerm2_is() throws MdxParserException {
        MdxExpression expr = parseTerm2();
        // IS is not chained; IS NOT keeps both tokens in one binary node.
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

    private MdxExpression parseTerm() throws MdxParserException {
        MdxExpression expr = parseFactor();
        // Power folds left like the other levels, so "a ^ b ^ c" is (a ^ b) ^ c.
        while (CdMdxTokenKind.POWER == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.POWER);
            MdxExpression power = parseFactor();
            expr = new MdxBinaryOperatorCallExpression(op, expr, power);
        }
        return expr;
    }

    private MdxExpression parseFactor() throws MdxParserException {
        List<CdMdxToken> tokens = null;
        // Any run of leading "+" and "-" signs is accepted; the list is created only once a sign
        // is seen, so an unsigned factor returns the operand without wrapping.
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
            // Prefix signs were collected left to right but are applied innermost first, so "- +
            // x" becomes MINUS(PLUS(x)) with the sign nearest the operand as the inner node.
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

    private MdxExpression parseFactor0_existing() throws MdxParserException {
        CdMdxToken existing = null;
        // EXISTING wraps the whole range expression that follows it.
        if (CdMdxTokenKind.EXISTING == peekNextTokenKind()) {
            existing = parseToken(CdMdxTokenKind.EXISTING);
        }

        MdxExpression expr = parseFactor0_range();
        return (null == existing) ? expr : new MdxExistingSetExpression(existing, expr);
    }

    private MdxExpression parseFactor0_range() throws MdxParserException {
        MdxExpression expr = parseFactor0_as();
        // A range has exactly two ends; a second RANGE token is left for the caller.
        if (CdMdxTokenKind.RANGE == peekNextTokenKind()) {
            CdMdxToken op = parseToken(CdMdxTokenKind.RANGE);
            MdxExpression other = parseFactor0_as();
            return new MdxBinaryOperatorCallExpression(op, expr, other);
        } else {
            return expr;
        }
    }

    private MdxExpression parseFactor0_as() throws MdxParserException {
        MdxExpression expr = parseFactor0();
        // A single method call is attached before AS, so "x.m() AS s" names the result of the
        // call.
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
}
