/*
 * Executes a CREATE FUNCTION statement against a schema. The constructor records the declaration
 * and makes this instruction the body's parent. doSetupExecutionContext layers statement
 * properties over the engine properties. doExecute checks builder permission, skips all work in
 * prepare mode, picks one of four declared-function kinds from the constant and static flags,
 * optionally compiles native Java code, adds the function to the schema's repository and then
 * registers the compiled code. Visitors reach the body only when they accept this node.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.common.javacompiler.CompiledCode;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResCreateFunctionBlankStatementDataSet;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.mdx.OlapConstDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticNoParamDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticWithParamDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateFunctionStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCreateFunctionStatementInstr extends OlapCreateStatementInstr<OlapCreateFunctionStatementExecutionContext> {
    /**
     * Location of the function identifier, which is passed to the repository when the function is
     * added; it is distinct from the whole statement range.
     */
    private final OlapInstrLocationRange idRange;
    /**
     * When both flags are set, constant takes precedence over staticEvaluation in doExecute.
     */
    private final boolean constant;
    private final boolean staticEvaluation;
    private final String name;
    /**
     * Parameter list. When it is empty and staticEvaluation is set, the no-parameter static
     * variant is chosen.
     */
    private final List<OlapDeclaredFunctionParameter> argNames;
    private final OlapInstr body;
    @Nullable
    private final String cubeName;
    /**
     * Passed only to the constant and static variants.
     */
    private final boolean cached;

    public OlapCreateFunctionStatementInstr(OlapInstrLocationRange idRange,
                                            OlapInstrLocationRange range,
                                            boolean constant,
                                            boolean staticEvaluation,
                                            String name,
                                            List<OlapDeclaredFunctionParameter> argNames,
                                            OlapInstr body,
                                            @Nullable String cubeName,
                                            boolean cached) {
        super(range);
        this.idRange = idRange;
        this.constant = constant;
        this.staticEvaluation = staticEvaluation;
        this.name = name;
        this.argNames = argNames;
        this.body = body;
        this.cubeName = cubeName;
        this.cached = cached;
        this.body.setParent(this);
    }

    //OlapInstr
    @Override
    public String typeForError() {
        return "CREATE FUNCTION";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The visitor's return value decides whether the body is visited as well; a false return
        // prunes the subtree.
        if (v.visit(this)) {
            body.accept(v);
        }
    }

    @Override
    protected OlapCreateFunctionStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                                                  @Nullable List<OlapProperty> properties,
                                                                                  @Nullable OlapInstrExecListener instrExecutionListener,
                                                                                  OlapSchema schema) {
        // Statement-level properties override the engine defaults, and a null list is handed to
        // override as is.
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapCreateFunctionStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapCreateFunctionStatementExecutionContext context) {
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
        // Only roles with the builder application permission may declare functions. Any other role
        // gets NOT_AUTHORIZED before any schema work starts.
        if (!perms.isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }
        OlapSchema schema = context.getSchema();
        // In prepare mode nothing is created or registered, and a placeholder result labelled
        // preparing is returned instead.
        if (context.isPrepareExecutionMode()) {
            return new OlapResCreateFunctionBlankStatementDataSet(schema.getName(), "?", "preparing");
        }
        final OlapDeclaredFunction function;
        // Kind selection, for example: constant=false and staticEvaluation=true with parameters
        // (x) yields OlapStaticWithParamDeclaredFunction. The same flags with no parameters yield
        // OlapStaticNoParamDeclaredFunction. With both flags false, a plain OlapDeclaredFunction
        // is built without a cube name or cache flag.
        if (constant) {
            function = new OlapConstDeclaredFunction(name, body, cached);
        } else if (staticEvaluation) {
            if (argNames.isEmpty()) {
                function = new OlapStaticNoParamDeclaredFunction(false, name, argNames, body, cubeName, cached);
            } else {
                function = new OlapStaticWithParamDeclaredFunction(false, name, argNames, body, cubeName, cached);
            }
        } else {
            function = new OlapDeclaredFunction(name, argNames, body);
        }
        OlapSchemaFunctionRepository repository = schema.getFunctionRepository();
        CompiledCode javaNativeCode = null;
        // Native byte code is generated only for native-Java functions and not during phase I; in
        // every other case javaNativeCode stays null.
        if (function.isNativeJava()) {
            boolean forPhaseI = context.isForPhaseI();
            if (!forPhaseI) {
                javaNativeCode = schema.generateNativeFunctionByteCode(context, function);
            }
        }
        // The function is added before its compiled code is registered, so registration happens
        // only once the add call has returned.
        repository.addDeclaredFunctionIfNotContained(idRange, context.getSchemaPermissions(), function);
        if (javaNativeCode != null) {
            schema.registerNativeFunctions(javaNativeCode);
        }
        onScriptStatementApplied(context, schema, true);
        // The result carries the schema name and the declared function's name.
        return new OlapResCreateFunctionBlankStatementDataSet(schema.getName(), "?", function.getName());
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE FUNCTION : " + name;
    }
}
