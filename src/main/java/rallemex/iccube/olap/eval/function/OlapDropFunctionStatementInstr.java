/*
 * Executes DROP FUNCTION for one or more names. It asks for a write lock on the schema and builds
 * an execution context whose properties override the engine defaults. It then checks drop
 * authorization and returns a placeholder in prepare mode. Otherwise it removes each named
 * function in list order while joining the names into the result message.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResDropFunctionBlankStatementDataSet;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapDropFunctionStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDropFunctionStatementInstr extends OlapScriptCommandStatementInstr<OlapDropFunctionStatementExecutionContext> {
    /**
     * Names in statement order; each is removed in turn and echoed in the result.
     */
    private final List<String> names;

    public OlapDropFunctionStatementInstr(OlapInstrLocationRange range, List<String> names) {
        super(range);
        this.names = names;
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        // Removing functions changes the schema, so the statement requests WRITE access to the
        // schema lock.
        return IcCubeSchemaAccessLockMode.WRITE;
    }


    //OlapInstr
    @Override
    public String typeForError() {
        return "DROP FUNCTION";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // No child instructions, so the visitor's return value is ignored.
        v.visit(this);
    }

    @Override
    protected OlapDropFunctionStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                                                @Nullable List<OlapProperty> properties,
                                                                                @Nullable OlapInstrExecListener instrExecutionListener,
                                                                                OlapSchema schema) {
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapDropFunctionStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapDropFunctionStatementExecutionContext context) {
        // Authorization is checked before the prepare-mode test, so even preparation fails for an
        // unauthorized user.
        assertAuthorizationForDropStatement(context);
        OlapSchema schema = context.getSchema();
        if (context.isPrepareExecutionMode()) {
            return new OlapResDropFunctionBlankStatementDataSet(schema.getName(), "?", "preparing");
        }
        // Builds the comma-joined list of names for the result; for example, [f1, f2] gives f1,f2.
        // A separator is added only once something has been appended.
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(name);
            // Removal runs per name. If one removal throws, the loop stops there and later names
            // are not attempted.
            schema.removeDeclaredFunction(context.getErrorLocation(), context.getSchemaPermissions(), name);
        }
        // With an empty list nothing is removed, but the statement is still reported as applied
        // and the message is empty.
        onScriptStatementApplied(context, schema, true);
        return new OlapResDropFunctionBlankStatementDataSet(schema.getName(), "?", sb.toString());
    }

    @Override
    public String toStringForDebugger() {
        return "DROP FUNCTION : " + names.toString();
    }
}
