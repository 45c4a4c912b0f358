/*
 * Compiles a CREATE DRILLTHROUGH ACTION statement into one instruction that carries the action
 * name, the maximum row count, the return columns and an optional target. The return statements
 * are compiled through MdxDrillthroughQueryCompiler, and the target identifier through the shared
 * identifier helper. The instruction's range spans the whole statement.
 */
package rallemex.iccube.olap.compiler.ast.action;

import rallemex.iccube.mdx.parser.ast.expression.create.MdxCreateDrillthroughActionStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.ast.select.MdxDrillthroughQueryCompiler;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.eval.action.OlapCreateDrillthroughActionInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;

import java.util.List;

public class MdxCreateDrillthroughActionExpressionCompiler
        extends MdxEntityCompiler<MdxCreateDrillthroughActionStatementExpression> {

    @Override
    public OlapCreateDrillthroughActionInstr doCompile(
            final OlapCompilationContext context,
            final MdxCreateDrillthroughActionStatementExpression dt) {
        final String name = dt.getName();
        final Long maxRows = dt.getMaxRows();
        final List<OlapDrillthroughReturn> returns = MdxDrillthroughQueryCompiler.compileReturnStatements(
                context, dt.getReturnStatements());
        // The target is optional: when the statement has none, the instruction receives null
        // instead of an identifier.
        final OlapEntityIdentifier target = dt.getTarget() != null ? createOlapIdentifier(dt.getTarget()) : null;

        return new OlapCreateDrillthroughActionInstr(createRange(dt), name, maxRows, returns, target);
    }

}
