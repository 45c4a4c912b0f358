/*
 * Represents an MDX statement with no content. It takes the schema under a READ lock. Its
 * execution context is an empty-statement context built from the request context, with the engine
 * properties overridden by the statement's own properties. Executing it delegates to the
 * tidy-result helper, which builds the empty-statement result from that context. The node has no
 * children, so visitors see only this node.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyUtils;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapEmptyStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapEmptySelectStatementInstr extends OlapMdxStatementInstr<OlapMdxStatementExecutionContext> {

    public OlapEmptySelectStatementInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        // Only reads the schema, so a shared read lock is enough.
        return IcCubeSchemaAccessLockMode.READ;
    }

    @Override
    public String typeForError() {
        return "EMPTY SELECT STATEMENT";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // No child instructions exist, so the visit result is ignored.
        v.visit(this);
    }

    @Override
    protected boolean isEmptyStatement() {
        // Flags this statement as empty for the base statement class.
        return true;
    }

    @Override
    protected OlapMdxStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
            @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener,
            OlapSchema schema) {
        // Statement properties, which may be null, are layered over the engine's properties. The
        // third argument is passed as null.
        return new OlapEmptyStatementExecutionContext(
                requestContext,
                requestContext.getOlapEngineProperties().override(properties),
                null,
                instrExecutionListener,
                schema);
    }

    @Override
    protected OlapEntity doExecute(OlapMdxStatementExecutionContext context) {
        // The result comes entirely from the context. No axes or cells are evaluated here.
        return OlapResMdxTidyUtils.emptyStatementResult(context);
    }

    @Override
    public String toStringForDebugger() {
        return "Empty SELECT statement";
    }
}
