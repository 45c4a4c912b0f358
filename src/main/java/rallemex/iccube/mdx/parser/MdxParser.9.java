package rallemex.iccube.mdx.parser;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.token.CdMdxDoubleToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxLongToken;
import rallemex.common.mdx.scanner.token.CdMdxParameterToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxDoubleLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxNullLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.option.MdxOptionExpression;
import rallemex.iccube.mdx.parser.ast.expression.scase.MdxCaseExpression;
import rallemex.iccube.mdx.parser.ast.expression.scase.MdxSearchCaseExpression;
import rallemex.iccube.mdx.parser.ast.expression.scase.MdxSimpleCaseExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxSetExpression;
import rallemex.iccube.mdx.parser.ast.expression.tuple.MdxTupleOrParenExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Recursive-descent parser for MDX expressions, which turns the scanner's tokens into AST nodes.
 * Most branches look one token ahead with peekNextTokenKind and back up with unparseToken when a
 * consumed token belongs to the caller.
 */
public class MdxParser {
    private final MdxParsingContext context;

    /**
     * Parses one primary term: a literal, option, CASE, braced set, parenthesised tuple,
     * identifier or function call. A following '.' or '(' chains it into a function call, so
     * "{...}.Count" or "x(1)" become calls on the term.
     */
    private MdxExpression parseFactor0() throws MdxParserException {
        CdMdxTokenKind nextTokenKind = peekNextTokenKind();

        // A null kind means the tokens have run out. If nothing was read before, the statement is
        // empty; otherwise the error names the lexeme the missing expression should follow.
        if (nextTokenKind == null) {
            CdMdxToken prevToken = prevToken();
            if(prevToken == null) {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_UNEXPECTED_END_OF_STATEMENT);
            } else {
                throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_EXPRESSION, prevToken.getLexeme());
            }
        }

        if (CdMdxTokenKind.PARAMETER == nextTokenKind) {
            // The parameter token is consumed before the error is thrown, so the error location
            // comes after it.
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
        if (CdMdxTokenKind.isOption(nextTokenKind)) {
            // Option tokens return at once and never chain into '.' or '(' calls, unlike the
            // literals above.
            CdMdxToken option = parseToken();
            return new MdxOptionExpression(option);
        }

        // case
        if (CdMdxTokenKind.CASE == nextTokenKind) {
            MdxExpression expression = parseCaseExpression();
            return parseFactor0PostProcessing(expression);
        }

        if (CdMdxTokenKind.OPEN_CURLY_BRACE == nextTokenKind) {
            CdMdxToken open = parseToken(CdMdxTokenKind.OPEN_CURLY_BRACE);
            List<MdxExpression> exprs;
            // "{}" yields a null expression list, not an empty one, whereas "()" below yields an
            // empty list. Code reading MdxSetExpression must handle null.
            if (peekNextTokenKind() != CdMdxTokenKind.CLOSE_CURLY_BRACE) {
                exprs = parseExpressions(CdMdxTokenKind.CLOSE_CURLY_BRACE);
            } else {
                exprs = null;
            }
            CdMdxToken close = parseToken(CdMdxTokenKind.CLOSE_CURLY_BRACE);
            MdxExpression set = new MdxSetExpression(open, close, exprs);
            // The '.' is consumed here, but '(' is left for parseFunctionCalls, which reads its
            // own argument list.
            if (peekNextTokenKind() == CdMdxTokenKind.DOT) {
                parseToken(CdMdxTokenKind.DOT);
                return parseFunctionCalls(set);
            } else if (peekNextTokenKind() == CdMdxTokenKind.OPEN_PAREN) {
                return parseFunctionCalls(set);
            } else {
                return set;
            }
        }

        if (CdMdxTokenKind.OPEN_PAREN == nextTokenKind) {
            CdMdxToken open = parseToken(CdMdxTokenKind.OPEN_PAREN);
            List<MdxExpression> exprs;
            if (peekNextTokenKind() != CdMdxTokenKind.CLOSE_PAREN) {
                // Unlike the braced set, no terminator kind is passed, so the parenthesised list
                // is read without a closing-kind hint.
                exprs = parseExpressions(null);
            } else {
                exprs = Collections.emptyList();
            }
            CdMdxToken close = parseToken(CdMdxTokenKind.CLOSE_PAREN);
            if (peekNextTokenKind() == CdMdxTokenKind.DOT) {
                parseToken(CdMdxTokenKind.DOT);
                return parseFunctionCalls(new MdxTupleOrParenExpression(open, close, exprs));
            } else if (peekNextTokenKind() == CdMdxTokenKind.OPEN_PAREN) {
                return parseFunctionCalls(new MdxTupleOrParenExpression(open, close, exprs));
            } else {
                return new MdxTupleOrParenExpression(open, close, exprs);
            }
        }

        if (CdMdxTokenKind.isIdentifier(nextTokenKind)) {
            // The identifier is read only to test whether it names a function and is pushed back
            // on both paths, so parseFunctionCalls and parseIdentifier start from the same token.
            CdMdxIdentifierToken token = (CdMdxIdentifierToken) parseToken(); //peek
            // The cast succeeds on null, so this check catches a missing token that isIdentifier
            // still let through.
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

        // This only runs when the context enables the option. ".Members" with no preceding term is
        // reported with its own error code and no token location.
        if (context.getProperties().isExcelFixDotMembers() && CdMdxTokenKind.DOT == nextTokenKind) {
            CdMdxToken ntoken = peekNextToken(1);
            if (ntoken != null && ntoken instanceof CdMdxRegularIdentifierToken id && id.getIdentifier().equals("Members")) {
                throw new MdxParserException(null, CdMdxErrorCode.PARSE_EXCEL_DOT_MEMBERS);
            }
        }

        // This is the fallback when no production matches. The error points at the token that was
        // peeked, which has not been consumed.
        throw new MdxParserException(peekNextToken(0), CdMdxErrorCode.PARSE_UNEXPECTED_STATEMENT_X, nextTokenKind);
    }

    /**
     * Shared tail for literals and CASE. It turns "expr.f" or "expr(...)" into chained calls and
     * otherwise returns the term unchanged.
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
     * Reads a dotted identifier such as "a.b.c". A non-identifier as the first token is an error,
     * with a keyword reported separately. A non-identifier after a dot stops the loop and is left
     * consumed, not pushed back.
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
     * Reads a dotted member identifier but stops before trailing parts that belong to the caller:
     * a DIMENSION or PROPERTIES keyword, a member property name, or a postfix function name. Two
     * unparseToken calls step back over both that token and the preceding '.', so the caller sees
     * ".Name".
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
                // DIMENSION or PROPERTIES after at least one part is a property access such as
                // "x.Dimension". At the first position it falls through to the error below.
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

                // ALL is accepted only as a later part, as in "a.All". As the first part it is an
                // error.
                if (CdMdxTokenKind.ALL == token.getKind() && !parts.isEmpty()) {
                    // use it
                } else {
                    throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_IDENTIFIER);
                }
            }

            // ALL is a keyword token, so it is rewrapped as a regular identifier with the same
            // location and lexeme, which keeps parts all CdMdxIdentifierToken.
            id = token.getKind() == CdMdxTokenKind.ALL ? new CdMdxRegularIdentifierToken(token.getLocation(), token.getLexeme()) : (CdMdxIdentifierToken) token;

            // When parts is empty no '.' was consumed, so only the name itself is pushed back. The
            // result can then be an identifier with no parts.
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
     * Like parseIdentifier but it never stops at property or function names. Every dotted part,
     * ALL included at any position, goes into the identifier.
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

    private MdxExpression parseCaseExpression() throws MdxParserException {
        CdMdxToken xcase = parseToken(CdMdxTokenKind.CASE);
        // If no WHEN follows directly after CASE, the next expression is the input of a simple
        // CASE ("CASE x WHEN 1 THEN ..."). Otherwise it is a searched CASE.
        if (CdMdxTokenKind.WHEN != peekNextTokenKind()) {
            return parseSimpleCaseExpression(xcase);
        } else {
            return parseSearchCaseExpression(xcase);
        }
    }

    private MdxExpression parseSimpleCaseExpression(CdMdxToken xcase) throws MdxParserException {
        MdxExpression input = parseExpression();
        MdxExpression when;
        MdxExpression then;
        List<MdxCaseExpression.WhenThen> whenThens = new ArrayList<>();
        // The do-while needs at least one WHEN, and a missing one fails in parseToken. So the
        // empty check after END never fires through this path.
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
            // A null ELSE result marks an absent ELSE branch for the AST node.
            elseResult = null;
        }
        CdMdxToken xend = parseToken(CdMdxTokenKind.END);
        if (whenThens.isEmpty()) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_EMPTY_CASE);
        }
        return new MdxSimpleCaseExpression(xcase, xend, input, whenThens, elseResult);
    }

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
     * Applies calls left to right, each one taking the previous result as its first argument. A
     * null arg0 means the call has no receiver, as with a leading function name, PROPERTIES or
     * AXIS. The loop continues after a consumed '.' or an unconsumed '('.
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
}
