/*
 * Compiles a DRILLTHROUGH statement into an OlapDrillthroughInstr. The inner SELECT is compiled
 * first through the context. The row limit comes from the statement or, if absent, from the
 * context's configured default. Each RETURN item is then compiled into a return object. A RETURN
 * item is either an identifier or a function call whose arguments are each compiled through the
 * context. compileReturnStatements is public and static, so it can also compile RETURN lists
 * outside this compiler.
 */
package rallemex.iccube.olap.compiler.ast.select;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughIdentifierReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.OlapTopLevelSelectInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;
import rallemex.iccube.olap.goodies.drillthrough.returns.OlapDrillthroughFunctionReturn;
import rallemex.iccube.olap.goodies.drillthrough.returns.OlapDrillthroughIdentifierReturn;

import java.util.ArrayList;
import java.util.List;

/**
 * Drillthrough query
 */
public class MdxDrillthroughQueryCompiler extends MdxEntityCompiler<MdxDrillthroughStatementExpression> {

    /**
     * Steps run in a fixed order: the SELECT, then the row limit, then the RETURN items. All three
     * results and the statement's source range go into the single instruction returned.
     */
    @Override
    public OlapDrillthroughInstr doCompile(OlapCompilationContext context, MdxDrillthroughStatementExpression mdx) {
        // select
        MdxStatementExpression selectExpression = mdx.getSelect();
        // The cast requires the compiled SELECT to be an OlapTopLevelSelectInstr; any other
        // instruction type ends in a ClassCastException.
        OlapTopLevelSelectInstr select = (OlapTopLevelSelectInstr) context.compile(selectExpression);
        // rows
        int maxRows;
        {
            // An explicit row-limit literal is narrowed to int. A missing one falls back to
            // getDrillthroughDefaultMaxRows from the context properties.
            MdxLongLiteralExpression mdxRowsExpression = mdx.getMaxRows();
            if (mdxRowsExpression != null) {
                maxRows = (int) mdxRowsExpression.value();
            } else {
                // default
                maxRows = context.getProperties().getDrillthroughDefaultMaxRows();
            }
        }
        // return statements
        List<OlapDrillthroughReturn> returns = compileReturnStatements(context, mdx.getReturnStatements());

        return new OlapDrillthroughInstr(createRange(mdx), maxRows, select, returns);
    }

    /**
     * Produces one return object per RETURN item, kept in source order; an empty list gives an
     * empty result.
     */
    public static List<OlapDrillthroughReturn> compileReturnStatements(OlapCompilationContext context, List<MdxDrillthroughReturnExpression> returnStatements) {
        ArrayList<OlapDrillthroughReturn> returns = new ArrayList<>();
        for (MdxDrillthroughReturnExpression returnStatement : returnStatements) {
            if (returnStatement instanceof MdxDrillthroughIdentifierReturnExpression) {
                compileIdentifierReturnStatement(context, returns, (MdxDrillthroughIdentifierReturnExpression) returnStatement);
            } else if (returnStatement instanceof MdxDrillthroughFunctionReturnExpression) {
                compileFunctionReturnStatement(context, returns, (MdxDrillthroughFunctionReturnExpression) returnStatement);
            } else {
                // Only the two known RETURN subclasses are handled; any other subclass is reported
                // with its class name.
                throw new CdRuntimeException("internal error: unexpected DRILLTHROUGH RETURN type (" + returnStatement.getClass().getName() + ")");
            }
        }

        return returns;
    }

    /**
     * Compiles only the identifier part, but keeps the whole RETURN node alongside the compiled
     * instruction.
     */
    private static void compileIdentifierReturnStatement(OlapCompilationContext context, List<OlapDrillthroughReturn> returns, MdxDrillthroughIdentifierReturnExpression returnStatement) {
        OlapInstr argument = context.compile(returnStatement.getIdentifier());
        returns.add(
                new OlapDrillthroughIdentifierReturn(
                        returnStatement,
                        argument
                )
        );
    }

    /**
     * Arguments are compiled before OlapDrillthroughFunctionReturn.create is given the RETURN
     * node, so the factory receives finished instructions.
     */
    private static void compileFunctionReturnStatement(OlapCompilationContext context, List<OlapDrillthroughReturn> returns, MdxDrillthroughFunctionReturnExpression returnStatement) {
        List<OlapInstr> arguments = compileFunctionArguments(context, returnStatement);
        returns.add(
                OlapDrillthroughFunctionReturn.create(
                        returnStatement,
                        arguments
                )
        );
    }

    /**
     * Compiles the arguments left to right, one instruction per argument; a call with no arguments
     * gives an empty list.
     */
    private static List<OlapInstr> compileFunctionArguments(OlapCompilationContext context, MdxDrillthroughFunctionReturnExpression returnStatement) {
        List<OlapInstr> arguments = new ArrayList<>();
        for (MdxExpression argumentExpression : returnStatement.getArguments()) {
            OlapInstr argument = context.compile(argumentExpression);
            arguments.add(argument);
        }
        return arguments;
    }

}
