/*
 * Compiles an EXEC command statement by matching the command name, ignoring case, and handing off
 * to one handler per supported command. Each handler checks the parameter list and builds a
 * command instruction. A bad parameter list raises COMMAND_PARAM_ERROR, and an unmatched name
 * raises COMMAND_UNKNOWN.
 */
package rallemex.iccube.olap.compiler.ast.command;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.command.MdxExecCommandParamExpression;
import rallemex.iccube.mdx.parser.ast.expression.command.MdxExecCommandStatementExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.eval.command.OlapCancelAllRequestsExecCommandStatementInstr;
import rallemex.iccube.olap.eval.command.OlapMdxExecCommandStatementInstr;
import rallemex.iccube.olap.eval.command.OlapResultCacheExecCommandStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.List;

public class MdxExecCommandStatementCompiler extends MdxEntityCompiler<MdxExecCommandStatementExpression> {

    /**
     * Matching ignores case, so "RESULT_CACHE" selects the same handler as "result_cache". "expr"
     * is accepted here even though OlapExecCommandRepository does not list it.
     */
    @Override
    protected OlapInstr doCompile(final OlapCompilationContext context, final MdxExecCommandStatementExpression mdx) {
        final CdMdxToken commandToken = mdx.getCommandName();
        final String commandName = commandToken.getLexeme();

        if ("result_cache".equalsIgnoreCase(commandName)) {
            return doCompileResultCache(context, mdx);
        }

        if ("cancel_all_requests".equalsIgnoreCase(commandName)) {
            return doCompileCancelAllRequests(context, mdx);
        }

        if ("expr".equalsIgnoreCase(commandName)) {
            return doCompileExecMdxExpression(context, mdx);
        }

        throw new OlapCompilationException(context, OlapErrorCode.COMMAND_UNKNOWN, commandName);
    }

    /**
     * Accepts only exactly one parameter, and it must be a simple identifier equal to "clear"
     * ignoring case. No parameters, two parameters or any other option all end in the exception
     * below.
     */
    private OlapInstr doCompileResultCache(
            final OlapCompilationContext context, final MdxExecCommandStatementExpression mdx) {
        final List<MdxExecCommandParamExpression> params = mdx.getParams();

        if (params.size() == 1) {
            final MdxExpression expr = params.get(0).getExpr();
            if (expr instanceof final MdxIdentifierExpression id && id.isSimple()) {
                final String option = id.getLastPartAsString();

                if ("clear".equalsIgnoreCase(option)) {
                    return new OlapResultCacheExecCommandStatementInstr(MdxEntityCompiler.createRange(mdx));
                }
            }
        }

        throw new OlapCompilationException(context, OlapErrorCode.COMMAND_PARAM_ERROR, "result_cache");
    }

    /**
     * The exclude flag is true only for a single "exclude_load" parameter.
     */
    private OlapInstr doCompileCancelAllRequests(
            final OlapCompilationContext context, final MdxExecCommandStatementExpression mdx) {
        final List<MdxExecCommandParamExpression> params = mdx.getParams();

        if (params.size() == 1) {
            final MdxExpression expr = params.get(0).getExpr();
            if (expr instanceof final MdxIdentifierExpression id && id.isSimple()) {
                final String option = id.getLastPartAsString();

                if ("exclude_load".equalsIgnoreCase(option)) {
                    return new OlapCancelAllRequestsExecCommandStatementInstr(MdxEntityCompiler.createRange(mdx), true);
                }
            }

            // Thrown only when there is exactly one parameter and it is not a simple
            // "exclude_load" identifier.
            throw new OlapCompilationException(context, OlapErrorCode.COMMAND_PARAM_ERROR, "cancel_all_requests");
        }

        // Reached whenever the parameter count is not one, so both zero and several parameters
        // give a plain cancel with the flag false.
        return new OlapCancelAllRequestsExecCommandStatementInstr(MdxEntityCompiler.createRange(mdx), false);
    }

    /**
     * Requires exactly one parameter. The MDX expression is stored uncompiled, and the range
     * covers that expression rather than the whole statement, unlike the other two commands.
     */
    private OlapInstr doCompileExecMdxExpression(
            final OlapCompilationContext context, final MdxExecCommandStatementExpression mdx) {
        final List<MdxExecCommandParamExpression> params = mdx.getParams();

        if (params.size() != 1) {
            throw new OlapCompilationException(context, OlapErrorCode.COMMAND_PARAM_ERROR, "expr");
        }

        final MdxExpression expr = params.get(0).getExpr();
        return new OlapMdxExecCommandStatementInstr(MdxEntityCompiler.createRange(expr), expr);
    }

}
