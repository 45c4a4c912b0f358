/*
 * Runs a DROP SET statement, which removes one or more named set declarations from either the
 * schema or the current session, depending on sessionScoped. It asks for a WRITE schema access
 * lock and builds its context with the engine properties overridden by the statement's properties.
 * The global path checks drop authorization and returns a placeholder in prepare mode before
 * removing anything. Both paths call onScriptStatementApplied and return a blank result listing
 * the dropped names.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResDropSetBlankStatementDataSet;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapDropSetStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDropSetStatementInstr extends OlapScriptCommandStatementInstr<OlapDropSetStatementExecutionContext>
{
    private final boolean sessionScoped;
    /**
     * Set names in the order they appeared in the statement; this order is used both for removal
     * and for the reported name list.
     */
    private final List<String> names;

    public OlapDropSetStatementInstr(OlapInstrLocationRange range,
                                     boolean sessionScoped,
                                     List<String> names)
    {
        super(range);
        this.sessionScoped = sessionScoped;
        this.names = names;
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode()
    {
        // Dropping declarations changes what the schema holds, so the statement asks for write
        // access rather than read access.
        return IcCubeSchemaAccessLockMode.WRITE;
    }

    @Override
    public String typeForError()
    {
        return "DROP SET";
    }

    @Override
    public void accept(OlapInstrVisitor v)
    {
        // The statement has no child instructions, so the visitor's return value is ignored.
        v.visit(this);
    }

    @Override
    protected OlapDropSetStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                                           @Nullable List<OlapProperty> properties,
                                                                           @Nullable OlapInstrExecListener instrExecutionListener,
                                                                           OlapSchema schema)
    {
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapDropSetStatementExecutionContext(requestContext,
                props,
                instrExecutionListener,
                schema);
    }

    @Override
    protected OlapEntity doExecute(OlapDropSetStatementExecutionContext context)
    {
        if(!this.sessionScoped)
            return executeForGlobalScope(context);
        else
            return executeForSessionScope(context);
    }

    private OlapResDropSetBlankStatementDataSet executeForGlobalScope(OlapDropSetStatementExecutionContext context)
    {
        // Authorization is checked before the prepare-mode shortcut, so an unauthorized drop fails
        // even while preparing.
        assertAuthorizationForDropStatement(context);

        OlapSchema schema = context.getSchema();

        if(context.isPrepareExecutionMode())
            return new OlapResDropSetBlankStatementDataSet(schema.getName(),"?","preparing");

        // Names are removed one at a time in list order, and each removal checks the schema
        // permissions and reports errors at the context's error location.
        for(String name : this.names)
        {
            schema.removeSetDeclaration(context.getErrorLocation(),
                    context.getSchemaPermissions(),
                    name);
        }

        onScriptStatementApplied(context,schema,true);

        return new OlapResDropSetBlankStatementDataSet(schema.getName(),"?",getSetNames());
    }

    private OlapResDropSetBlankStatementDataSet executeForSessionScope(OlapDropSetStatementExecutionContext context)
    {
        OlapSchema schema = context.getSchema();

        context.removeSessionSetDeclarations(this.names);

        // The false flag marks a session-level change, in contrast with true on the global path.
        onScriptStatementApplied(context,schema,false);

        return new OlapResDropSetBlankStatementDataSet(schema.getName(),"?",getSetNames());
    }

    /**
     * Joins the names with a comma and no spaces, for example ["A","B"] gives "A,B"; an empty list
     * gives an empty string.
     */
    private String getSetNames()
    {
        StringBuilder sb = new StringBuilder();

        for(String name : this.names)
        {
            if(sb.length() > 0)
                sb.append(",");

            sb.append(name);
        }

        return sb.toString();
    }

    @Override
    public String toStringForDebugger()
    {
        return "DROP SET : "+this.names.toString();
    }
}
