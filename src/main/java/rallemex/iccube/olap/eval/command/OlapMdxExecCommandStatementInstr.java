/*
 * Runs ic3run with an MDX expression. The stored expression is turned back into MDX text and
 * evaluated as a value expression against the current schema, in the context of its first cube
 * when one exists. The value it produces is discarded. Scanner and parser failures are rewrapped
 * as IC3_RUN_MDX_ERROR, while other exceptions pass through unchanged. On success it returns a
 * blank data set.
 */
package rallemex.iccube.olap.eval.command;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResExecCommandBlankStatementDataSet;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapExecCommandStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

public class OlapMdxExecCommandStatementInstr extends OlapExecCommandStatementInstr {
    
    private final MdxExpression expr;

    public OlapMdxExecCommandStatementInstr(OlapInstrLocationRange range, MdxExpression expr) {
        super(range);
        
        this.expr = expr;
    }

    @Override
    public String typeForError() {
        return super.typeForError()+" expr";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    @Override
    protected OlapEntity doExecute(OlapExecCommandStatementExecutionContext context) {
        OlapSchema schema = context.getSchema();
        OlapCube cube = schema.getFirstNullableCube();
        // cubeName is null when the schema has no cube, and it is passed on as null.
        String cubeName = cube!=null ? cube.getNameX() : null;
        OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context.getRequestContext());
        // The parsed expression is sent back as text, so the helper scans and parses it again,
        // which is why scanner and parser errors can arise here.
        String mdx = expr.asMdx();
        try {
            // The returned value is ignored; only the side effects of the evaluation matter.
            helper.executeMdxValueExpression(schema, cubeName, mdx, "?");
        }
        catch (CdMdxScannerException | MdxParserException e) {
            // The original exception is kept as the cause, and its message is passed on as the
            // error detail.
            throw new OlapEvaluationException(e, context, OlapErrorCode.IC3_RUN_MDX_ERROR, e.getMessage());
        }
        return new OlapResExecCommandBlankStatementDataSet(context.getSchemaName(), "?", "exec mdx-expr");
    }

    @Override
    public String toStringForDebugger() {
        return super.toStringForDebugger()+" expr";
    }

}
