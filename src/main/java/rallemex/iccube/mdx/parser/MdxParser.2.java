package rallemex.iccube.mdx.parser;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxLongToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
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
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropActionStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropAllStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropCalcMemberStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropCategoryHierarchyStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropFunctionStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropMeasureStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropSetStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxNamedSetIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMember;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryHierarchy;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryMember;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCellPropertyListClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectExtraAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFilterByClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunction;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasure;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectNamedSet;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectStatementExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectTidyPostProcessorClause;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.List;

public class MdxParser {

    private MdxStatementExpression parseCreateStatement(CdMdxToken createToken) throws CdMdxScannerException, MdxParserException {
        boolean sessionScoped;
        // The optional SESSION keyword is consumed before the statement kind is chosen. Only calc
        // member, set, and category statements record it.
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
            // CALCULATED MEMBER and plain MEMBER produce the same statement. The -1 passed here is
            // left as it stands.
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
            boolean dynamicEvaluation = false;
            if (CdMdxTokenKind.DYNAMIC == nextTokenKind) {
                parseToken();
                dynamicEvaluation = true;
            } else if (CdMdxTokenKind.STATIC == nextTokenKind) {
                CdMdxToken tk = parseToken();
                dynamicEvaluation = false;
                // STATIC can start either a set or a function. If FUNCTION or NATIVE comes next,
                // it is the function form, and no SET token is expected.
                if (isPeekNextTokenKindNativeOrFunction()) {
                    // The STATIC token would have been for a function
                    MdxSelectFunction function = parseCreateFunctionBodyClause(tk, true);
                    // The function form ignores sessionScoped, as the CONST, NATIVE and FUNCTION
                    // branch below also does.
                    return new MdxCreateFunctionStatementExpression(createToken, function);
                }
            }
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
            // "hierarchy" is an ordinary identifier, not a token kind, so it is compared by lexeme
            // without regard to case. Any other token here means CREATE CATEGORY [CALCULATED]
            // MEMBER.
            if (lookahead != null && lookahead.getKind() == CdMdxTokenKind.REGULAR_IDENTIFIER && lookahead.getLexeme().equalsIgnoreCase("hierarchy")) {
                parseToken(); // consume hierarchy keyword
                MdxSelectCategoryHierarchy categoryHierarchy = parseCreateCategoryHierarchyBodyClause(sessionScoped, categoryToken);
                return new MdxCreateCategoryHierarchyStatementExpression(createToken, categoryHierarchy);
            } else {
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
            parseToken(CdMdxTokenKind.SET_TABLE_AGGREGATOR);
            MdxIdentifierExpression measureId = parseIdentifier();
            // The cast is valid because parseToken(STRING) yields a token of that kind.
            CdMdxStringToken name = (CdMdxStringToken) parseToken(CdMdxTokenKind.STRING);
            return new MdxSetTableAggregatorStatementExpression(createToken, measureId, name);
        } else if (nextTokenKind == null) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_CREATE_UNEXPECTED_EMPTY);
        } else {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_CREATE_UNEXPECTED_TYPE, nextTokenKind.getLexemeForError());
        }
    }

    private MdxStatementExpression parseCreateDrillthroughAction(CdMdxToken createToken) throws MdxParserException {
        parseToken(CdMdxTokenKind.DRILLTHROUGH);
        parseToken(CdMdxTokenKind.ACTION);
        MdxIdentifierExpression name = parseActionIdentifier();
        parseToken(CdMdxTokenKind.AS);
        MdxLongLiteralExpression maxRows;
        // The shape is DRILLTHROUGH ACTION name AS [MAXROWS n] RETURN expr, ... [, TARGET = id].
        // At least one return expression is required.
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
                // Two tokens of lookahead decide whether the clause after this comma is TARGET =
                // id or one more return expression. Only an identifier followed by EQ ends the
                // list, so a return expression beginning with an identifier still parses as one.
                CdMdxToken lookaheadEQ = peekNextToken(1);
                if (lookaheadEQ != null && CdMdxTokenKind.EQ.equals(lookaheadEQ.getKind())) {
                    CdMdxToken lookaheadTARGET = peekNextToken(0);
                    if (lookaheadTARGET != null
                            && CdMdxTokenKind.isIdentifier(lookaheadTARGET.getKind())) {
                        CdMdxIdentifierToken id = (CdMdxIdentifierToken) lookaheadTARGET;
                        // Matching ignores case, and a key identifier named TARGET does not count
                        // as the keyword. When this fails, the loop parses the next return
                        // expression even though the comma was already consumed.
                        if (!id.isKey() && id.getIdentifier().equalsIgnoreCase("TARGET")) {
                            parseToken(); // Consume TARGET
                            parseToken(CdMdxTokenKind.EQ);
                            target = parseIdentifier();
                            // TARGET has to be the last clause, so nothing after it is read as a
                            // return expression.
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

    private MdxIdentifierExpression parseActionIdentifier() throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("action name");
        // An action name must be a single part and must not end in a key part. For example,
        // [a].[b] and &[1] are both rejected.
        if (id.isLastPartDefinedAsKey()) {
            throw new MdxParserException(id.getLastToken(), CdMdxErrorCode.PARSE_INVALID_ACTION_NAME, id.asMdx());
        }
        if (id.getPartCount() != 1) {
            throw new MdxParserException(id.getFirstToken(), CdMdxErrorCode.PARSE_INVALID_ACTION_NAME, id.asMdx());
        }
        return id;
    }

    private boolean isPeekNextTokenKindNativeOrFunction() {
        return CdMdxTokenKind.FUNCTION == peekNextTokenKind() || CdMdxTokenKind.NATIVE == peekNextTokenKind();
    }

    private MdxStatementExpression parseDefineDefaultMemberStatement(CdMdxToken defineToken) throws MdxParserException {
        MdxIdentifierExpression id = parseIdentifierX("default member");
        return new MdxDefineDefaultMemberStatementExpression(defineToken, id);
    }

    private MdxStatementExpression parseDropStatement(CdMdxToken dropToken) throws MdxParserException {
        boolean sessionScoped;
        // SESSION is accepted before any drop kind, but only member, set, and category hierarchy
        // drops record it.
        if (CdMdxTokenKind.SESSION == peekNextTokenKind()) {
            parseToken();
            sessionScoped = true;
        } else {
            sessionScoped = false;
        }

        CdMdxTokenKind nextTokenKind = peekNextTokenKind();
        // DROP * removes everything and takes no identifier list. Its statement keeps the '*'
        // token as its last token.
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
            // This peek's result is unused. The next token is consumed whatever it is, then
            // checked for being the word "hierarchy".
            peekNextToken(0);
            CdMdxToken hierarchyToken = parseToken();
            if (hierarchyToken != null && hierarchyToken.getKind() == CdMdxTokenKind.REGULAR_IDENTIFIER && hierarchyToken.getLexeme().equalsIgnoreCase("hierarchy")) {
                List<MdxIdentifierExpression> ids = parseDropStatementIdentifiers("category hierarchy name");
                return new MdxDropCategoryHierarchyStatementExpression(dropToken, sessionScoped, ids);
            } else {
                // When the input ends, the error reports an empty lexeme in place of the missing
                // token.
                throw new MdxParserException(categoryToken, CdMdxErrorCode.PARSE_MISSING, "hierarchy", hierarchyToken != null ? hierarchyToken.getLexeme() : "");
            }
        } else if (nextTokenKind == null) {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_DROP_UNEXPECTED_EMPTY);
        } else {
            throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_DROP_UNEXPECTED_TYPE, nextTokenKind.getLexemeForError());
        }
    }

    /**
     * The list must hold at least one identifier, with items separated by commas. A trailing comma
     * makes the next parse fail. Duplicates are kept.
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
     * Each name in the list goes through the same single-part, non-key check as in CREATE.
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

    private MdxStatementExpression parseExecStatement(CdMdxToken execToken) throws MdxParserException {
        CdMdxToken commandToken = parseToken(CdMdxTokenKind.REGULAR_IDENTIFIER);
        List<MdxExecCommandParamExpression> params = new ArrayList<>();
        // Parameters are read until a semicolon, and the semicolon is required. Parameters in a
        // group are comma-separated, but groups can follow one another without a comma. The loop
        // relies on parseValueExpression consuming input or throwing when the input ends.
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

    private MdxStatementExpression parseDrillthrough(CdMdxToken drillthroughToken) throws CdMdxScannerException, MdxParserException {
        MdxLongLiteralExpression maxRows;
        if (peekNextTokenKind() == CdMdxTokenKind.MAXROWS) {
            parseToken(CdMdxTokenKind.MAXROWS);
            CdMdxLongToken number = (CdMdxLongToken) parseToken(CdMdxTokenKind.LONG);
            maxRows = new MdxLongLiteralExpression(number);
        } else {
            maxRows = null;
        }
        // DRILLTHROUGH [MAXROWS n] comes first, then the select. MAXROWS must be followed by a
        // LONG token; when it is absent, maxRows stays null.
        MdxStatementExpression select = parseSelect(false, true);
        List<MdxDrillthroughReturnExpression> returnStatements = new ArrayList<>();
        // RETURN is optional here, unlike CREATE DRILLTHROUGH ACTION, where it is required. When
        // RETURN is absent, the list stays empty.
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
        // Extra clauses are parsed only when the inner select is a plain select statement. For any
        // other statement kind, no trailing clauses are consumed here.
        if (select instanceof MdxSelectStatementExpression select_) {
            List<MdxSelectCellPropertyListClause> cellPropertyListClauses = new ArrayList<>();
            List<MdxSelectExtraAxisClause> extraAxisClauses = new ArrayList<>();
            List<MdxSelectFilterByClause> filterByClauses = new ArrayList<>();
            List<MdxSelectTidyPostProcessorClause> tidyPostProcessorClauses = new ArrayList<>();
            parseExtraClauses(cellPropertyListClauses, extraAxisClauses, filterByClauses, tidyPostProcessorClauses);
            // A CELL PROPERTIES clause is allowed either inside the select or after the RETURN
            // list, not in both places.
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
}
