/*
 * Runs a CREATE SET statement, which adds one set declaration to either the schema or the caller's
 * session. The instruction holds the parsed definition: optional cube, name, scope flags, MDX
 * text, formula instruction, display folder and description. doSetupExecutionContext builds a
 * context whose engine properties are overridden by the statement's own properties, and doExecute
 * branches on sessionScoped. The global path needs builder permission, and in prepare mode it
 * returns a placeholder without touching the schema. The session path needs a session. Both paths
 * call onScriptStatementApplied and return a blank result naming the set.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResCreateSetBlankStatementDataSet;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateSetStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCreateSetStatementInstr extends OlapCreateStatementInstr<OlapCreateSetStatementExecutionContext>
{
    private final @Nullable String cube;
    private final String name;
    /**
     * Chooses the target in doExecute: false adds the declaration to the schema, true adds it to
     * the current session.
     */
    private final boolean sessionScoped;
    private final boolean dynamicEvaluation;
    private final String mdx;
    /**
     * Formula instruction for the set's content; the instruction visitor walks into it through
     * accept.
     */
    private final OlapInstr formula;
    private final @Nullable String displayFolder;
    private final @Nullable String description;

    public OlapCreateSetStatementInstr(OlapInstrLocationRange range,
                                       @Nullable String cube,
                                       String name,
                                       boolean sessionScoped,
                                       boolean dynamicEvaluation,
                                       String mdx,
                                       OlapInstr formula,
                                       @Nullable String displayFolder,
                                       @Nullable String description)
    {
        super(range);
        this.cube = cube;
        this.name = name;
        this.sessionScoped = sessionScoped;
        this.dynamicEvaluation = dynamicEvaluation;
        this.mdx = mdx;
        this.formula = formula;
        // Makes this statement the formula's parent in the instruction tree, so the formula node
        // is attached under the CREATE SET node.
        this.formula.setParent(this);
        this.displayFolder = displayFolder;
        this.description = description;
    }

    @Override
    public String typeForError()
    {
        return "CREATE SET";
    }

    @Override
    public void accept(OlapInstrVisitor v)
    {
        // The visitor's return value decides whether traversal continues into the formula; false
        // skips the child entirely.
        if(v.visit(this))
            this.formula.accept(v);
    }

    @Override
    protected OlapCreateSetStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                                             @Nullable List<OlapProperty> properties,
                                                                             @Nullable OlapInstrExecListener instrExecutionListener,
                                                                             OlapSchema schema)
    {
        // Statement-level properties, which may be null, are applied on top of the engine defaults
        // for this execution only.
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapCreateSetStatementExecutionContext(requestContext,
                props,
                instrExecutionListener,
                schema);
    }

    @Override
    protected OlapEntity doExecute(OlapCreateSetStatementExecutionContext context)
    {
        if(!this.sessionScoped)
            return executeForGlobalScope(context);
        else
            return executeForSessionScope(context);
    }

    private OlapResCreateSetBlankStatementDataSet executeForGlobalScope(OlapCreateSetStatementExecutionContext context)
    {
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
        // The permission check comes before anything else, so a caller without builder rights
        // fails with NOT_AUTHORIZED even in prepare mode.
        if(!perms.isBuilderEnabled())
            throw new OlapEvaluationException(context,OlapErrorCode.NOT_AUTHORIZED,"app.builder");

        OlapSchema schema = context.getSchema();

        // In prepare mode the schema is left unchanged and the result carries the placeholder name
        // "preparing" instead of the set name.
        if(context.isPrepareExecutionMode())
            return new OlapResCreateSetBlankStatementDataSet(schema.getName(),"?","preparing");

        OlapInstrLocationRange definitionRange = getLocationRange();
        // sessionScoped is passed through but is always false here, because this method runs only
        // for non-session statements.
        schema.addSetDeclarationIfNotContained(definitionRange,
                                context.getSchemaPermissions(),
                                this.cube,
                                this.name,
                                this.sessionScoped,
                                this.dynamicEvaluation,
                                this.mdx,
                                this.formula,
                                this.displayFolder,
                                this.description);

        // The true flag marks a schema-level change; the session path passes false.
        onScriptStatementApplied(context,schema,true);

        return new OlapResCreateSetBlankStatementDataSet(schema.getName(),"?",this.name);
    }

    private OlapResCreateSetBlankStatementDataSet executeForSessionScope(OlapCreateSetStatementExecutionContext context)
    {
        // A session-scoped set needs a session to live in, so a session-less context is rejected
        // with MDX_SESSION_MISMATCH before any change is made.
        if(context.isSessionLess())
            throw new OlapEvaluationException(context,OlapErrorCode.MDX_SESSION_MISMATCH,"set");

        OlapSchema schema = context.getSchema();

        // Unlike the global path, this has no prepare-mode shortcut, and the declaration goes to
        // the context rather than the schema; sessionScoped is always true here.
        context.addSessionSetDeclarationIfNotContained(getLocationRange(),
                this.cube,
                this.name,
                this.sessionScoped,
                this.dynamicEvaluation,
                this.mdx,
                this.formula,
                this.displayFolder,
                this.description);

        onScriptStatementApplied(context,schema,false);

        return new OlapResCreateSetBlankStatementDataSet(schema.getName(),"?",this.name);
    }

    public String getName()
    {
        return this.name;
    }

    @Override
    public String toStringForDebugger()
    {
        return "CREATE SET : "+this.name;
    }
}
