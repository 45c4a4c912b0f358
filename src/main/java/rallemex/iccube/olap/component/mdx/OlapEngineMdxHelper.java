/*
 * Parses, compiles and runs MDX for one request: single value expressions, authorization and
 * perspective expressions, full statements and multi-statement scripts. Most paths build an
 * OlapCompilationContext and an MdxParsingContext from the engine properties, overridden by this
 * helper's optional request properties. They compile to an OlapInstr that OlapAssertInstrVisitor
 * checks, then run it with executeWithHousekeeping in an execution context bound to a cube, or to
 * an empty factless cube when no cube is given. Statements and scripts are first compiled into
 * compilation-info objects; when such an object carries an error result, that result is returned
 * instead of executing, and the __ entry points hold a schema access lock around execution.
 * Results that complete without an OlapException are handed to the MDX audit manager.
 */
package rallemex.iccube.olap.component.mdx;

import com.google.gson.Gson;

import rallemex.common.collection.CdCollections;
import rallemex.common.exception.ICdException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.MdxScriptParserHelper;
import rallemex.iccube.mdx.parser.ast.MdxEntity;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCurrent;
import rallemex.iccube.mdx.parser.ast.expression.script.MdxScriptExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMemberProperties;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.mdx.parser.excel.MdxExcelFixFilterHelperSet;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.select.MdxCreateXyzExpressionPropertiesCompilerHelper;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapFactlessCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.result.OlapResErrorMdxStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.iccube.olap.entity.result.script.OlapResScriptErrorDataSet;
import rallemex.iccube.olap.entity.result.script.OlapResScriptRegularDataSet;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapAssertInstrVisitor;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.script.OlapScriptInstr;
import rallemex.iccube.olap.eval.select.OlapEmptySelectStatementInstr;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;
import rallemex.iccube.olap.eval.select.OlapTopLevelSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapExpressionEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapScriptExecutionContext;
import rallemex.iccube.olap.facts.column.aggregator.OlapAggregationSumAlgo;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepositorySnapshot;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.task.IcCubeSchemaAccessLock;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * All four fields are final and set only through the create factories, so the same listener,
 * function snapshot and request properties apply to every call made on one instance.
 */
public class OlapEngineMdxHelper {

	/**
	 * Supplies loggers, engine properties, permissions, locale, name context, user,
	 * cluster-context cleanup and the audit manager to every method below.
	 */
	private final OlapEngineRequestContext				requestContext;
	/**
	 * When non-null, getSchemaFunctionRepository returns it in place of the authorized snapshot
	 * looked up by schema name. The value-expression and __compile paths do not read it; they take
	 * schema.getFunctionRepositorySnapshot() directly.
	 */
	@Nullable private final OlapSchemaFunctionRepositorySnapshot		  functionRepository;
	/**
	 * Passed unchanged into every select, statement and script execution context built here.
	 */
	@Nullable private final OlapInstrExecListener instrExecListener;
	/**
	 * Overrides layered onto the engine properties for parsing, compiling and executing. When
	 * null, isExcelFixFilterHelperSet returns false without consulting the engine properties.
	 */
	@Nullable private final List<OlapProperty>            properties;

	private OlapEngineMdxHelper(OlapEngineRequestContext requestContext, @Nullable OlapSchemaFunctionRepositorySnapshot functionRepository, @Nullable OlapInstrExecListener instrExecListener, @Nullable List<OlapProperty> properties) {
		this.requestContext = requestContext;
		this.functionRepository = functionRepository;
		this.instrExecListener = instrExecListener;
		this.properties = properties;
	}

	/**
	 * No function snapshot override, no listener and no request properties.
	 */
	public static OlapEngineMdxHelper create(OlapEngineRequestContext requestContext) {
		return new OlapEngineMdxHelper(requestContext, null, null, null);
	}
	/**
	 * Only the factory that sets functionRepository, which makes statement, script and extract
	 * paths skip the per-schema authorized lookup.
	 */
	public static OlapEngineMdxHelper create(OlapEngineRequestContext requestContext, OlapSchemaFunctionRepositorySnapshot functionRepository) {
		return new OlapEngineMdxHelper(requestContext, functionRepository, null, null);
	}
	/**
	 * Sets the listener and request properties while leaving the function snapshot to be looked up
	 * per schema.
	 */
	public static OlapEngineMdxHelper create(OlapEngineRequestContext requestContext, @Nullable OlapInstrExecListener instrExecListener, @Nullable List<OlapProperty> properties) {
		return new OlapEngineMdxHelper(requestContext, null, instrExecListener, properties);
	}

	@Nullable
	public OlapInstrExecListener getInstrExecListener() {
		return instrExecListener;
	}

	@Nullable
	public MdxEntity parseMdxValueExpression(OlapSchema schema, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		if(mdx == null || mdx.trim().isEmpty())
			return null;  			

		OlapCompilationContext ccontext = setupCompilationContext(properties);
		MdxParsingContext  pcontext = setupParsingContext(ccontext, schema.getFunctionRepositorySnapshot());
		MdxEntity  expr;

		expr = MdxParser.parseValueExpression(pcontext, mdx, mdxHash);

		return expr;
	}

	/**
	 * Evaluates with its own permit and with evaluation on.
	 */
	public OlapEntity executeMdxValueExpression(OlapSchema schema, @Nullable String cubeName, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		return executeMdxValueExpression(null, true, schema, cubeName, mdx, mdxHash);
	}

	public OlapEntity executeMdxValueExpression(OlapMdxExecutionPermit permit, OlapSchema schema, @Nullable String cubeName, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		return executeMdxValueExpression(permit, true, schema, cubeName, mdx, mdxHash);
	}

	/**
	 * Compiles and runs the expression with withEval false, so no cluster contexts are created,
	 * even for a cube that has facts.
	 */
	public OlapEntity executeMdxValueExpressionWithNoEval(OlapSchema schema, @Nullable String cubeName, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		return executeMdxValueExpression(null, false, schema, cubeName, mdx, mdxHash);
	}

	/**
	 * Shared body of the three public value-expression calls. It compiles the text, picks a cube
	 * or factless execution context, holds an execution permit while running, and audits the
	 * result. Parser errors and evaluation exceptions propagate to the caller; the finally block
	 * still logs the timing and releases any cluster context.
	 */
	private OlapEntity executeMdxValueExpression(@Nullable OlapMdxExecutionPermit permitFromCaller, boolean withEval, OlapSchema schema, @Nullable String cubeName, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		Logger logger = requestContext.getLoggers().mdxEvaluation();

		// startMS is the wall-clock start handed to the audit; startNS measures the elapsed time
		// written to the log.
		long startMS = System.currentTimeMillis();
		long startNS = System.nanoTime();
		if (logger.isInfoEnabled()) {
			logger.info("MDX value processing started...");
			logger.info(  "MDX (uuid:" + requestContext.getRequestClientUUID() + ") (schema:" + schema.getName() + ")\n" + mdx);
		}

		// Stays null unless the cube branch creates a cluster context. The outer finally passes it
		// to deleteMdxStatementContext either way.
		S_MdxStatementRequestContextRef clusterContextRef = null;

		try {
			// Blank text short-circuits to the null entity before any compilation, but the finally
			// block still runs.
			if (mdx == null || mdx.trim().isEmpty())
				return OlapNullEntity.INSTANCE;

			OlapCompilationContext ccontext = setupCompilationContext(properties);
			OlapInstr              instr    = compileMdx(schema.getFunctionRepositorySnapshot(), ccontext, OlapEngineMdxStatementKind.VALUE_EXPRESSION, mdx, mdxHash);
			// A value expression that compiles to a top-level SELECT is rejected with
			// SELECT_EVAL_UNEXPECTED_ERROR. Its error location covers the "cube : mdx" text.
			if(instr instanceof OlapTopLevelSelectInstr)
				throw new OlapEvaluationException(createExpressionEvalExceptionContext(cubeName, mdx, mdxHash), OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, "The MDX expression [" + mdx + "] is a SELECT statement");

			IOlapSchemaPermission        schemaPermission = requestContext.getSchemaPermissions(schema);
            // A null cube name skips the lookup. A non-null name is resolved under the user's
            // schema permission and name context.
            OlapCube                     cube             = cubeName == null ? null : schema.lookupCubeByName(schemaPermission, requestContext.getNameContext(), cubeName);
            if(cubeName != null && cube == null) {
                // The error message lists only the cubes visible under the same permission, each
                // quoted with a single quote.
                String availableCubeNames = CdCollections.toString(schema.getCubes(schemaPermission), "'");
       			throw new OlapEvaluationException(createExpressionEvalExceptionContext(cubeName, mdx, mdxHash), OlapErrorCode.CUBE_UNKNOWN, cubeName, availableCubeNames);
            }

			OlapExpressionEvaluationContext econtext;
			if(cube != null) {
                OlapMdxStatementWithCubeSelectExecutionContext scontext = setupSelectExecutionContext(withEval, schema, properties, cube);
                // Cluster contexts are created only when evaluating against a cube with facts.
                // Factless cubes and no-eval runs keep clusterContextRef null.
                if(withEval && !cube.isFactless()) {
                	clusterContextRef = scontext.createClusterContext();
                	scontext.createClusterStaticContext();
                }

				econtext = setupCubeExpressionExecutionContext(scontext);
			} else {
				// Uses the select-style context, so the location spans the whole MDX text rather
				// than the cube-prefixed text.
				OlapErrorLocation locationRange = createSelectEvalExceptionContext(mdx, mdxHash).getErrorLocation();

				// no cube requested : evaluate against an empty factless cube
				OlapFactlessCube factless = new OlapFactlessCube(locationRange, "", schema);

                // withEval is passed through, but this branch never creates cluster contexts, so
                // nothing needs deleting afterwards.
                OlapMdxStatementWithCubeSelectExecutionContext scontext = setupSelectExecutionContext(withEval, schema, properties, factless);
				econtext = setupSchemaExpressionExecutionContext(scontext);
			}

			OlapMdxStatementExecutionContext sContext = econtext.getStatementExecutionContext();
			@Nullable OlapMdxExecutionPermit permit;

			// Without a caller permit the statement context acquires its own; otherwise the Ex
			// variant works from the caller's permit. The release in the finally must follow the
			// same choice.
			if(permitFromCaller == null)
				permit = sContext.acquireMdxExecutionPermit();
			else
				permit = sContext.acquireMdxExecutionPermitEx(permitFromCaller);

			// A cancelled permit returns the null entity before the inner try, so no release call
			// is made on this path.
			if (permit.isCancelled())
				return OlapNullEntity.INSTANCE;

			try {
				// The audit runs only after a normal return; an exception skips it and goes
				// straight to the permit release.
				OlapEntity res = instr.executeWithHousekeeping(econtext);

				// audit
                auditMdx(startMS, schema.getName(), cubeName, mdx, res);

				return res;
			}
			finally {
				// Mirrors the acquire branch above, keyed on whether a caller permit was supplied.
				if(permitFromCaller == null)
					sContext.releaseMdxExecutionPermit(permit);
				else
					sContext.releaseMdxExecutionPermitEx(permit);
			}
		}
		finally {
			// Always called, even with a null reference: for blank text, no cube, factless or
			// no-eval runs, or an exception thrown before the cube branch.
			requestContext.deleteMdxStatementContext(clusterContextRef);

			if(logger.isInfoEnabled())
				logger.info("MDX (value) statement executed in " + CdTimeUtils.formatNanosEx(startNS));
		}
	}

	public OlapEntity executeFlatAuthorizationExpression(OlapSchema schema, @Nullable OlapCube cube, final Map<String, OlapTupleSet> sets, final Map<String, OlapDeclaredFunction> functions, @Nullable MdxAuthorizationCurrent current, MdxExpression mdxExpression) {
		return executeFlatAuthorizationExpression(schema, cube, sets, functions, current, mdxExpression, null);
	}
	/**
	 * Compiles an already-parsed expression and evaluates it with the given named sets, functions
	 * and current-member binding. sContextCache is a one-slot array: the first call with a cube
	 * stores the context it builds in slot 0, and later calls with the same array reuse it without
	 * rebuilding.
	 */
	public OlapEntity executeFlatAuthorizationExpression(OlapSchema schema, @Nullable OlapCube cube, final Map<String, OlapTupleSet> sets, final Map<String, OlapDeclaredFunction> functions, @Nullable MdxAuthorizationCurrent current, MdxExpression mdxExpression, @Nullable OlapMdxStatementWithCubeSelectExecutionContext[] sContextCache) {
		OlapCompilationContext                        cContext;
		OlapInstr                                     instr;
		OlapExpressionEvaluationContext               context;
		OlapEntity                                    res;
		S_MdxStatementRequestContextRef               clusterContextRef = null;

		cContext = setupCompilationContext(properties);
		// No parsing step here, so no MDX text or hash is involved; the compiled instruction
		// carries its own location range.
		instr = cContext.compile(mdxExpression);
		// The assertion visitor walks the compiled tree before any execution.
		instr.accept(new OlapAssertInstrVisitor(instr));

		try {
			OlapMdxStatementWithCubeSelectExecutionContext sContext;
			if(cube != null) {
				// Reuse happens only in the cube branch; the factless branch builds a fresh
				// context on every call.
				if(sContextCache != null && sContextCache[0] != null) {
					sContext = sContextCache[0];
				} else {
					sContext = setupSelectExecutionContext(true, schema, properties, cube);

					// Only a freshly built cube context gets cluster contexts, and only then is
					// clusterContextRef non-null.
					clusterContextRef = sContext.createClusterContext();
					sContext.createClusterStaticContext();

					if(sContextCache != null)
						sContextCache[0] = sContext;
				}
			} else {
				// no cube given : evaluate against an empty factless cube
				OlapFactlessCube factless = new OlapFactlessCube(instr.getLocationRange(), "", schema);
				sContext = setupSelectExecutionContext(false, schema, properties, factless);
			}

			context  = setupFlatAuthorizationExpressionExecutionContext(sContext, sets, functions, current);
			res      = instr.executeWithHousekeeping(context);

		} finally {
			// A context stored in the cache keeps its cluster context after this call. It is
			// deleted here only when this call created it and no cache array was supplied.
			if(clusterContextRef != null && sContextCache == null)
				 requestContext.deleteMdxStatementContext(clusterContextRef);
		}

		return res;
	}

	/**
	 * Evaluates a compiled expression against a cube under a perspective definition, with
	 * evaluation on and no cluster context. The result must be a non-scalar entity; anything else
	 * raises PERSPECTIVE_EVAL_UNEXPECTED_RESULT naming the result's type.
	 */
	public @Nullable OlapNonScalarAbstractEntity executePerspectiveExpression(OlapSchema schema, OlapCube cube, IOlapBuilderPerspectiveDef perspective, MdxExpression mdxExpression) {
		OlapCompilationContext                  ccontext;
		OlapInstr                               instr;
		OlapExpressionEvaluationContext         context;
		OlapEntity                              res;

		ccontext = setupCompilationContext(properties);
		instr    = ccontext.compile(mdxExpression);
		instr.accept(new OlapAssertInstrVisitor(instr));

		OlapMdxStatementWithCubeSelectExecutionContext scontext = setupSelectExecutionContext(true, schema, properties, cube);
		context = setupPerspectiveExpressionExecutionContext(scontext, perspective);

 		res = instr.executeWithHousekeeping(context);

		if(!(res instanceof OlapNonScalarAbstractEntity)) {
            // No MDX hash exists for an AST input, so a random UUID takes its place, and the text
            // comes from asMdx on the expression.
            IOlapEvaluationExceptionContext evalExceptionContext = createSelectEvalExceptionContext(mdxExpression.asMdx(), UUID.randomUUID().toString());
            throw new OlapEvaluationException(evalExceptionContext, OlapErrorCode.PERSPECTIVE_EVAL_UNEXPECTED_RESULT, res.getFriendlyTypeName());
		}

		return (OlapNonScalarAbstractEntity)res;
	}

	/**
	 * Parses cellProperties as calculated-member properties and compiles them anchored on the
	 * measure called name. For example, name Sales builds an identifier from "Measures" and
	 * "Sales", whose string form becomes the anchor. Parse errors propagate as scanner or parser
	 * exceptions.
	 */
	public OlapCellProperties createMeasureCellPropertiesForBuilder(OlapSchema schema, String name, String cellProperties) throws CdMdxScannerException, MdxParserException {
		OlapSchemaFunctionRepositorySnapshot                         schemaFunctionRepositorySnapshot = schema.getFunctionRepositorySnapshot();
        // Uses the overload that reads engine properties from the request context, not from a
        // compilation context.
        MdxParsingContext              				      pcontext 	     	= setupParsingContext(schemaFunctionRepositorySnapshot, this.properties);
        // A new random hash on each call, so two calls with the same text never share one.
        String                                           mdxHash         = UUID.randomUUID().toString();

		MdxSelectCalcMemberProperties mdxProperties = MdxParser.parseCalcMemberProperties(pcontext, cellProperties, mdxHash);

		OlapCompilationContext ccontext = setupCompilationContext(this.properties);
		OlapEntityIdentifier   anchorId = new OlapEntityIdentifier("Measures", name);

		// The local named properties hides the field from here on, which is why the earlier lines
		// write this.properties.
		OlapCellProperties properties = MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(ccontext, anchorId.asString(), mdxProperties);

		return properties;
	}

	/**
	 * Parses mdx with the entry point matching the kind, compiles the tree, and checks it with the
	 * assertion visitor. Any kind other than the two handled throws CdProgrammingException.
	 */
	private OlapInstr compileMdx(final OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot, OlapCompilationContext ccontext, OlapEngineMdxStatementKind what, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		MdxParsingContext         pcontext = setupParsingContext(ccontext, schemaFunctionRepositorySnapshot);
		MdxEntity                 expr;
		OlapInstr                 mdxInstr;

		switch(what) {
			case MDX_STATEMENT: expr = MdxParser.parseMdxStatement(pcontext, mdx, mdxHash); break;
			case VALUE_EXPRESSION: expr = MdxParser.parseValueExpression(pcontext, mdx, mdxHash); break;
			default: throw new CdProgrammingException("Unknown MDX statement type [" + what + "]");
		}

		mdxInstr = ccontext.compile(expr);
		mdxInstr.accept(new OlapAssertInstrVisitor(mdxInstr));

		return mdxInstr;
	}

	/**
	 * Parsing sees exactly the properties and function repository of the given compilation
	 * context, so parse and compile share one configuration; only the schema snapshot is added.
	 */
	private MdxParsingContext setupParsingContext(OlapCompilationContext ccontext, final OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot) {
		MdxParsingContext              pcontext;

		pcontext = new MdxParsingContext(ccontext.getProperties(), ccontext.getFunctionRepository(), schemaFunctionRepositorySnapshot);

		// done
		return pcontext;
	}

	/**
	 * Builds the parsing settings from the request context's engine properties overridden by
	 * requestProperties, and from the engine component's function repository, without a
	 * compilation context.
	 */
	private MdxParsingContext setupParsingContext(final OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot, @Nullable List<OlapProperty> requestProperties) {
		MdxParsingContext		     pcontext;

		pcontext = new MdxParsingContext(requestContext.getOlapEngineProperties().override(requestProperties), requestContext.getOlapEngineComponent().getFunctionRepository(), schemaFunctionRepositorySnapshot);

		// done
		return pcontext;
	}

	/**
	 * Combines the XMLA caller, the default requested cell properties, the overridden engine
	 * properties and both repositories. Properties and the function repository come through the
	 * application context's engine component; the module methods repository comes through the
	 * request context's.
	 */
	private OlapCompilationContext setupCompilationContext(@Nullable List<OlapProperty> requestProperties) {
		OlapEngineApplicationContext applicationContext = requestContext.getApplicationContext();
		OlapEngineComponent          olapEngine         = applicationContext.getOlapEngineComponent();
		OlapCompilationContext       ccontext;

		ccontext = new OlapCompilationContext(requestContext.getXmlaCaller(), requestContext.getMdxDefaultRequestedCellProperties(), olapEngine.getProperties().override(requestProperties), olapEngine.getFunctionRepository(), requestContext.getOlapEngineComponent().getModuleMethodsRepository());

		// done
		return ccontext;	
	}

	/**
	 * These four setup methods only delegate to the request context. The select execution context
	 * passed in already fixes the cube and the evaluation mode.
	 */
	private OlapExpressionEvaluationContext setupFlatAuthorizationExpressionExecutionContext(OlapMdxStatementWithCubeSelectExecutionContext scontext, final Map<String, OlapTupleSet> sets, final Map<String, OlapDeclaredFunction> functions, @Nullable MdxAuthorizationCurrent current) {
		return requestContext.setupFlatAuthorizationExpressionExecutionContext(scontext, sets, functions, current);
	}

	private OlapExpressionEvaluationContext setupPerspectiveExpressionExecutionContext(OlapMdxStatementWithCubeSelectExecutionContext scontext, IOlapBuilderPerspectiveDef perspective) {
		return requestContext.setupPerspectiveExpressionExecutionContext(scontext, perspective);
	}

	private OlapExpressionEvaluationContext setupCubeExpressionExecutionContext(OlapMdxStatementWithCubeSelectExecutionContext scontext) {
		return requestContext.setupCubeExpressionExecutionContext(scontext);
	}

	private OlapExpressionEvaluationContext setupSchemaExpressionExecutionContext(OlapMdxStatementWithCubeSelectExecutionContext scontext) {
		return requestContext.setupSchemaExpressionExecutionContext(scontext);
	}

	/**
	 * Every caller passes the properties field as properties, so the select context sees the same
	 * overrides as compilation. withEval is forwarded as the last argument.
	 */
	private OlapMdxStatementWithCubeSelectExecutionContext setupSelectExecutionContext(boolean withEval, OlapSchema schema, @Nullable List<OlapProperty> properties, OlapCube cube) {
		return new OlapMdxStatementWithCubeSelectExecutionContext(requestContext, requestContext.getOlapEngineProperties().override(properties), null, instrExecListener, schema, cube, withEval);
	}

	private IOlapEvaluationExceptionContext createSelectEvalExceptionContext(final String mdx, final String mdxHash) {
		return new IOlapEvaluationExceptionContext() {
			{
				Objects.requireNonNull(OlapEngineMdxHelper.this);
			}

			@Override
			public Locale getLocale() {
				return requestContext.getLocale();
			}

			@Override
			public OlapNameContext getNameContext() {
				return requestContext.getNameContext();
			}

			@Override
			public @Nullable OlapInstrLocationRange getErrorLocation() {
				return new OlapInstrLocationRange(mdx, mdxHash, 0, mdx.length() - 1, 1);
			}

			@Override
			public IOlapEvaluationExceptionContext snapshotForError() {
				// The captured mdx and hash never change after creation, so the context is
				// returned as its own snapshot.
				return this;
			}

			@Override
			public boolean isDimensionalityCheck() {
				return true;
			}
		};
	}

    /**
     * Same as the select context, except the location text is "cube : mdx", with <null> for a
     * missing cube. For example, cube Sales and mdx 1+1 give "Sales : 1+1", 11 characters, so the
     * range is 0 to 10.
     */
    private IOlapEvaluationExceptionContext createExpressionEvalExceptionContext(final @Nullable String cubeName, final String mdx, final String mdxHash) {
        return new IOlapEvaluationExceptionContext() {
            {
                Objects.requireNonNull(OlapEngineMdxHelper.this);
            }

            @Override
            public Locale getLocale() {
                return requestContext.getLocale();
            }

            @Override
            public OlapNameContext getNameContext() {
                return requestContext.getNameContext();
            }

            @Override
            public @Nullable OlapInstrLocationRange getErrorLocation() {
            	String info = (cubeName == null ? "<null>" : cubeName) + " : " + mdx;
                return new OlapInstrLocationRange(info, mdxHash, 0, info.length() - 1, 1);
            }

            @Override
            public IOlapEvaluationExceptionContext snapshotForError() {
                return this;
            }

            @Override
            public boolean isDimensionalityCheck() {
                return true;
            }
        };
    }

    /**
     * Decides whether the Excel FilterHelperSet rewrite may be attempted. A helper without request
     * properties never attempts it.
     */
    private boolean isExcelFixFilterHelperSet() {
    	if(properties == null)
    		return false;

    	return requestContext.getOlapEngineProperties().override(properties).isExcelFixFilterHelperSet();
    }

	/**
	 * Compiles without running, error wrapping or locking. Scanner and parser exceptions
	 * propagate, and the result may be any instruction kind, not only a statement.
	 */
	public OlapInstr __compileMdxSelectQuery(OlapSchema schema, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		if(schema == null) throw new CdProgrammingException("missing schema!");

		OlapCompilationContext		ccontext = setupCompilationContext(properties);
		OlapInstr 					instr    = compileMdx(schema.getFunctionRepositorySnapshot(), ccontext, OlapEngineMdxStatementKind.MDX_STATEMENT, mdx, mdxHash);
		return instr;
	}

	/**
	 * Same as the select variant but parses the text as a value expression.
	 */
	public OlapInstr __compileMdxValueExpression(OlapSchema schema, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		if(schema == null) throw new CdProgrammingException("missing schema!");		

		OlapCompilationContext      ccontext = setupCompilationContext(properties);			
		OlapInstr                   instr    = compileMdx(schema.getFunctionRepositorySnapshot(), ccontext, OlapEngineMdxStatementKind.VALUE_EXPRESSION, mdx, mdxHash);
		return instr;
	}

	public OlapResStatementDataSet __executeMdxStatement(OlapSchema schema, String mdx, String mdxHash) {
		return __executeMdxStatement(schema, mdx, mdxHash, null);		
	}

	/**
	 * Compiles, returns a compilation error result as is, and otherwise runs under a schema access
	 * lock. The lock mode comes from the compiled instruction, and the lock is always cleared in
	 * the finally.
	 */
	public OlapResStatementDataSet __executeMdxStatement(OlapSchema schema, String mdx, String mdxHash, @Nullable String[] initialSelection) {
		OlapEngineMdxStatementCompilationInfo        compilationInfo   = compileMdxStatement(schema.getName(), mdx, mdxHash, initialSelection);
		OlapResStatementDataSet                      compilationResult = compilationInfo.getResult();
		if(compilationResult != null)
			return compilationResult;

		OlapStatementInstr                           instr             = compilationInfo.getStatementInstr();
		// A compilation info without an error result is expected to hold an instruction; reaching
		// here without one throws.
		if(instr == null)
			throw new RuntimeException("internal error : missing MDX execution information");

		IcCubeSchemaAccessLock                      lock = IcCubeSchemaAccessLock.create(schema.getName(), instr.getSchemaAccessLockMode());
		requestContext.setSchemaAccessLock(lock);
		try {
			OlapResStatementDataSet result = executeMdxStatement(compilationInfo, schema);
			return result;
		} finally {
			requestContext.clearAccessReadWriteLock(lock);
		}
	}

	public OlapEngineMdxStatementCompilationInfo compileMdxStatement(String schema, String mdx, String mdxHash) {
		return compileMdxStatement(schema, mdx, mdxHash, null);
	}

	/**
	 * Turns CdMdxException and OlapException into an error dataset stored in the compilation info,
	 * so callers get a result instead of an exception. Other runtime exceptions still propagate.
	 */
	public OlapEngineMdxStatementCompilationInfo compileMdxStatement(String schema, String mdx, String mdxHash, @Nullable String[] initialSelection) {
		try {
			OlapEngineMdxStatementCompilationInfo info = unsafeCompileMdxStatement(schema, mdx, mdxHash, initialSelection);
			return info;
		} catch(CdMdxException ex) {
			OlapResErrorMdxStatementDataSet error = new OlapResErrorMdxStatementDataSet(schema, mdx, ex);
			OlapEngineMdxStatementCompilationInfo info = new OlapEngineMdxStatementCompilationInfo(this, schema, mdx, mdxHash, error);
			return info;
		} catch(OlapException ex) {
			OlapResErrorMdxStatementDataSet error = new OlapResErrorMdxStatementDataSet(schema, mdx, ex);
			OlapEngineMdxStatementCompilationInfo info = new OlapEngineMdxStatementCompilationInfo(this, schema, mdx, mdxHash, error);
			return info;
		}
	}

	/**
	 * Null or blank text gives an empty select instruction with a zero-width range at offset 0,
	 * and null mdx is stored as an empty string. Otherwise the text must compile to a statement
	 * instruction or MDX_STATEMENT_TYPE_MISMATCH is thrown.
	 */
	private OlapEngineMdxStatementCompilationInfo unsafeCompileMdxStatement(String schema, String mdx, String mdxHash, @Nullable String[] initialSelection) throws CdMdxScannerException, MdxParserException {
		OlapStatementInstr         statementInstr;

		if(mdx == null || mdx.trim().isEmpty()) {
			OlapInstrLocationRange range = new OlapInstrLocationRange(mdx == null ? "" : mdx, mdxHash, 0, 0, 1);
			statementInstr = new OlapEmptySelectStatementInstr(range);
		} else {
			OlapCompilationContext		ccontext = setupCompilationContext(properties);
			// Uses the helper's function snapshot when set; otherwise the snapshot authorized for
			// this schema name.
			OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot = getSchemaFunctionRepository(schema);
			OlapInstr instr = compileMdx(schemaFunctionRepositorySnapshot, ccontext, OlapEngineMdxStatementKind.MDX_STATEMENT, mdx, mdxHash);
			if(!(instr instanceof OlapStatementInstr))
				throw new OlapEvaluationException(createSelectEvalExceptionContext(mdx, mdxHash), OlapErrorCode.MDX_STATEMENT_TYPE_MISMATCH, instr.typeForError());
			statementInstr = (OlapStatementInstr)instr;
			// The initial selection applies only to a top-level SELECT; for other statement kinds
			// it is dropped.
			if(statementInstr instanceof OlapTopLevelSelectInstr)
				((OlapTopLevelSelectInstr)statementInstr).setInitialSelection(initialSelection);
		}

		return new OlapEngineMdxStatementCompilationInfo(this, schema, mdx == null ? "" : mdx, mdxHash, statementInstr);
	}

	public OlapResStatementDataSet executeMdxStatement(OlapEngineMdxStatementCompilationInfo compilationInfo, OlapSchema schema) {
		return executeMdxStatement(compilationInfo, null, schema, null);
	}

	/**
	 * Logs the start with the user and client UUID, runs with the Excel fallback, logs and audits
	 * the result, and times the run. An OlapException becomes an error dataset and is not audited;
	 * other exceptions propagate after the timing log.
	 */
	public OlapResStatementDataSet executeMdxStatement(OlapEngineMdxStatementCompilationInfo compilationInfo, @Nullable String cachedMdxHash, OlapSchema schema, @Nullable String reportPath) {
		OlapRequestId requestId   = requestContext.getRequestId();
		Logger        logger      = requestContext.getLoggers().mdxEvaluation();

		long          startMS     = System.currentTimeMillis();
		long          startNS     = System.nanoTime();
		String        mdx         = compilationInfo.getMdx();
		if(logger.isInfoEnabled()) {
			String principal = requestContext.getUser().logInfo();
			logger.info("MDX " + requestId.getId() + " statement started " + principal + " [" + schema.getName() + "] [uuid:" + requestId.getClientUUID() + "] \n" + mdx);
		}

		OlapResStatementDataSet result = null;

		try {
			result = unsafeExecuteMdxStatementWithExcel2007(compilationInfo, schema);
			// Passes the request id so the result's log lines can be matched with the start and
			// timing lines.
			result.log(logger, requestId.getId());

            // audit
            auditMdx(startMS, schema.getName(), reportPath, compilationInfo, result);

			return result;
		} catch(OlapException ex) {
			return new OlapResErrorMdxStatementDataSet(schema.getName(), mdx, ex);
		} finally {
			if (logger.isInfoEnabled()) {
				logger.info("MDX " + requestId.getId() + "   timing : statement executed in " + CdTimeUtils.formatNanosEx(startNS));
			}
		}
	}		

	// .. MDX compatibility for Excel 2007
	private OlapResStatementDataSet unsafeExecuteMdxStatementWithExcel2007(OlapEngineMdxStatementCompilationInfo compilationInfo, OlapSchema schema) {
		// Runs the statement as compiled first. The Excel rewrite is attempted only for an error
		// result caused by PARSE_EXCEL_FILTER_HELPER_SET, and only when the request properties
		// enable the fix.
		OlapResStatementDataSet result = unsafeExecuteMdxStatement(compilationInfo, schema);

		ICdException error = result.getException();
		if(error == null)
			return result;

		if(!error.isCausedBy(CdMdxErrorCode.PARSE_EXCEL_FILTER_HELPER_SET) || !isExcelFixFilterHelperSet())
			return result;

		return unsafeExecuteMdxStatementFixedForExcel2007(result, compilationInfo, schema);
	}

	/**
	 * Rewrites the original text, recompiles it under the same hash and runs it again. The
	 * rewritten result is returned only when it is not an error. A null rewrite, an error result
	 * or any runtime, IO or MDX exception yields the original error result, so the caller sees the
	 * first failure.
	 */
	private OlapResStatementDataSet unsafeExecuteMdxStatementFixedForExcel2007(OlapResStatementDataSet resultOnError, OlapEngineMdxStatementCompilationInfo compilationInfo, OlapSchema schema) {
		Logger                     logger = requestContext.getLoggers().mdxEvaluation();
		OlapResStatementDataSet    res;

		try {
			String mdx     = compilationInfo.getMdx();
			String mdxHash = compilationInfo.getMdxHash();

			MdxParsingContext pcontext  = setupParsingContext(getSchemaFunctionRepository(schema.getName()), properties);
			String            fixedMdx  = MdxExcelFixFilterHelperSet.fixMdxStatement(pcontext, mdx, mdxHash);
			if(fixedMdx == null)
				return resultOnError;

			// compileMdxStatement wraps its own failures, so a rewrite that fails to compile gives
			// an error result here, which then falls back to resultOnError.
			OlapEngineMdxStatementCompilationInfo fixedCompilationInfo = compileMdxStatement(schema.getName(), fixedMdx, mdxHash);
			// Both texts are logged at warn level before the retry, whether or not the retry
			// succeeds.
			logger.warn("EXCEL MDX .FilterHelperSet fix (original) : " + mdx);
			logger.warn("EXCEL MDX .FilterHelperSet fix (fixed)    : " + fixedMdx);
			 res = unsafeExecuteMdxStatement(fixedCompilationInfo, schema);
			 if(!res.isError())
				 return res;
		 } catch(RuntimeException | IOException | CdMdxException ex) {
			// ignored : fall back to the original error result
		}

		return resultOnError;
	}

	/**
	 * A compilation error stored in the info is returned without executing anything, before the
	 * sum algorithms are captured.
	 */
	private OlapResStatementDataSet unsafeExecuteMdxStatement(OlapEngineMdxStatementCompilationInfo compilationInfo, OlapSchema schema) {
		OlapResStatementDataSet compilationResult = compilationInfo.getResult();
		if(compilationResult != null)
			return compilationResult;

		OlapStatementInstr statementInstr = compilationInfo.getStatementInstr();
		if(statementInstr == null)
			throw new RuntimeException("internal error: missing MDX statement compilation information");

		// Captures the engine default, left in the static SUM_ALGO by the finally block, and the
		// algorithm this thread had before the statement, restored by it.
		OlapAggregationSumAlgo         engineALGO = requestContext.getOlapEngineProperties().getMdxSumAlgo();
		OlapAggregationSumAlgo         outerALGO  = OlapFactColumnSumDoubleAggregator.STATEMENT_SUM_ALGO.get();
		try {
			// Request properties and the listener go to the statement's own context setup; only an
			// MDX statement context exposes request properties for the sum-algorithm override.
			OlapInstrExecutionContext sContext = statementInstr.setupExecutionContext(requestContext, properties, instrExecListener, schema, false);
			if(sContext instanceof OlapMdxStatementExecutionContext) {
				OlapMdxStatementExecutionContext mdxContext = (OlapMdxStatementExecutionContext)sContext;
				OlapProperties                   props      = mdxContext.getRequestProperties();
				OlapAggregationSumAlgo           execALGO   = props.getMdxSumAlgo();
				// The override applies only when the request properties name an algorithm. A null
				// execALGO leaves the engine default in place. It is set for this thread (and the
				// threads the statement starts) only.
				if(execALGO != null)
					OlapFactColumnSumDoubleAggregator.STATEMENT_SUM_ALGO.set(execALGO);
			}

			OlapEntity        resultEntity = statementInstr.executeWithHousekeeping(sContext);
			// The cast relies on statement instructions producing a statement dataset.
			OlapResStatementDataSet result = (OlapResStatementDataSet)resultEntity;

			return result;
		} finally {
			// Always restores the sum algorithms, even when execution throws. The per-request
			// override is never written to SUM_ALGO, a static field shared by every request, so it
			// cannot change the sums of other statements.
			OlapFactColumnSumDoubleAggregator.STATEMENT_SUM_ALGO.set(outerALGO);
			OlapFactColumnSumDoubleAggregator.SUM_ALGO = engineALGO;
		}
	}

	/**
	 * Script counterpart of compileMdxStatement. CdMdxException and OlapException become an
	 * OlapResScriptErrorDataSet built from the name and schema, which is returned inside the
	 * compilation info.
	 */
	public OlapEngineMdxScriptCompilationInfo compileMdxScript(String schema, String name, String mdx, String mdxHash) {
		try {
			OlapEngineMdxScriptCompilationInfo info = unsafeCompileMdxScript(schema, name, mdx, mdxHash);
			return info;
		} catch(CdMdxException ex) {
			OlapResScriptErrorDataSet error = new OlapResScriptErrorDataSet(name, schema, ex);
			return new OlapEngineMdxScriptCompilationInfo(this, schema, name, mdx, error); 
		} catch(OlapException ex) {
			OlapResScriptErrorDataSet error = new OlapResScriptErrorDataSet(name, schema, ex);
			return new OlapEngineMdxScriptCompilationInfo(this, schema, name, mdx, error); 			
		}
	}

	/**
	 * Null, blank, or parsed-as-empty text gives an empty script instruction. In these ranges the
	 * script name sits where the statement path places the hash. Otherwise the compiled
	 * instruction must be a script instruction, or MDX_SCRIPT_TYPE_MISMATCH is thrown with the
	 * name again as the hash.
	 */
	private OlapEngineMdxScriptCompilationInfo unsafeCompileMdxScript(String schema, String name, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		OlapScriptInstr scriptInstr;

		if(mdx == null || mdx.trim().isEmpty()) {
			OlapInstrLocationRange range = new OlapInstrLocationRange(mdx, name, 0, 0, 1);
			scriptInstr = new OlapScriptInstr(range, name);
		} else {
			OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot = getSchemaFunctionRepository(schema);
			MdxParsingContext pcontext = setupParsingContext(schemaFunctionRepositorySnapshot, properties);
			// The text is parsed through a reader; an empty parsed script, checked next, is
			// treated like blank text.
			MdxScriptExpression scriptExpression = MdxScriptParserHelper.parse(pcontext, name, new StringReader(mdx), mdxHash);
			if(scriptExpression.isEmpty()) {
				OlapInstrLocationRange range = new OlapInstrLocationRange(mdx, name, 0, 0, 1);
				scriptInstr = new OlapScriptInstr(range, name);
			} else {
				OlapCompilationContext		 ccontext = setupCompilationContext(properties);
				OlapInstr instr = ccontext.compile(scriptExpression);
				if(!(instr instanceof OlapScriptInstr))
					throw new OlapEvaluationException(createSelectEvalExceptionContext(mdx, name), OlapErrorCode.MDX_SCRIPT_TYPE_MISMATCH, instr.typeForError());
				scriptInstr = (OlapScriptInstr)instr;
				// Runs only for a non-empty compiled script, after the type check has passed.
				setupInitialSelection(scriptInstr, mdx);
			}
		}

		return new OlapEngineMdxScriptCompilationInfo(this, schema, name, mdx, scriptInstr);
	}

	// reads a trailing '//initialSelection=[...]' JSON array of strings into a single top-level SELECT statement
	private void setupInitialSelection(OlapScriptInstr scriptInstr, String mdx) {
		// Acts only when the script holds exactly one statement, that statement is a top-level
		// SELECT, and splitting on the marker gives exactly two parts. A marker appearing twice
		// gives three parts and is ignored.
		try {
			if(mdx.contains("//initialSelection=")) {
				List<OlapStatementInstr> statements = scriptInstr.getStatements();
				if(statements != null && statements.size() == 1) {
					OlapStatementInstr statement = statements.getFirst();
					if(statement instanceof OlapTopLevelSelectInstr) {
						OlapTopLevelSelectInstr statementTL = (OlapTopLevelSelectInstr)statement;
						String[] parts = mdx.split("//initialSelection=");
						if(parts.length == 2) {
							String   initialSelection = parts[1];
							// The text after the marker is wrapped as the value of arr for Gson.
							// For example, ["a","b"] becomes {arr:["a","b"]}, and arr parses to a
							// two-element list, giving values a and b.
							Map      json             = new Gson().fromJson("{arr:" + initialSelection + "}", Map.class);
							Object   arr              = json.get("arr");
							if(arr instanceof List) {
								List arrL = (List)arr;
								String[] values = new String[arrL.size()];
								for(int ii = 0; ii < values.length; ii++) {
									Object element = arrL.get(ii);
									// A non-string element is logged and leaves a null slot, but
									// the array is still set as long as the list was not empty.
									if(element instanceof String) {
										values[ii] = (String)element;
									} else {
										OlapLoggers.MDX_EVALUATION.warn("[mdx] could not extract the initialSelection : not an array of strings >> " + initialSelection);
									}
								}
								// An empty list such as [] sets nothing, which leaves the
								// statement's initial selection as it was.
								if(values.length > 0) {
									statementTL.setInitialSelection(values);
								}
							} else {
								OlapLoggers.MDX_EVALUATION.warn("[mdx] could not extract the initialSelection : not an array >> " + initialSelection);
							}
						}
					}
				}
			}
		} catch(RuntimeException ex) {
			OlapLoggers.MDX_EVALUATION.warn("[mdx] could not extract the initialSelection", ex);
		}
	}

	private OlapSchemaFunctionRepositorySnapshot getSchemaFunctionRepository(String schema) {
		if(functionRepository != null)
			return functionRepository;
		return requestContext.getAuthorizedSchemaFunctionRepositorySnapshot(schema);
	}

	/**
	 * Compiles with the fixed hash "?", returns a compilation error result as is, and otherwise
	 * runs under a schema access lock taken from the script's lock mode, cleared in the finally.
	 */
	public OlapResScriptDataSet __executeMdxScript(OlapSchema schema, String name, String mdx) {
		OlapEngineMdxScriptCompilationInfo   compilationInfo   = compileMdxScript(schema.getName(), name, mdx, "?");
		OlapResScriptDataSet                 compilationResult = compilationInfo.getResult();
		if(compilationResult != null)
			return compilationResult;

		OlapScriptInstr                      instr = compilationInfo.getScriptInstr();

		IcCubeSchemaAccessLock lock = IcCubeSchemaAccessLock.create(schema.getName(), instr.getSchemaAccessLockMode());
		requestContext.setSchemaAccessLock(lock);
		try {
			OlapResScriptDataSet result = executeMdxScript(compilationInfo.asExecutionInfo(), schema);
			return result;
		} finally {
			requestContext.clearAccessReadWriteLock(lock);
		}
	}

	public OlapResScriptDataSet executeMdxScript(OlapEngineMdxScriptExecutionInfo compilationInfo, OlapSchema schema) {
		return executeMdxScript(compilationInfo, schema, false, false, false);
	}

	/**
	 * Same as plain execution, with only the UX flag set.
	 */
	public OlapResScriptDataSet executeMdxScriptUX(OlapEngineMdxScriptExecutionInfo compilationInfo, OlapSchema schema) {
		return executeMdxScript(compilationInfo, schema, true, false, false);
	}

	/**
	 * Builder execution; forPhaseI is forwarded only on this path.
	 */
	public OlapResScriptDataSet executeMdxScriptForBuilder(OlapEngineMdxScriptExecutionInfo compilationInfo, OlapSchema schema, boolean forPhaseI) {
		return executeMdxScript(compilationInfo, schema, false, true, forPhaseI);
	}

	/**
	 * Logs the start with the user, schema and script name, runs the script, and audits its
	 * statements. An OlapException becomes an error dataset without auditing; the timing log runs
	 * in every case.
	 */
	private OlapResScriptDataSet executeMdxScript(OlapEngineMdxScriptExecutionInfo compilationInfo, OlapSchema schema, boolean forUX, boolean forBuilder, boolean forPhaseI) {
		OlapRequestId   requestId   = requestContext.getRequestId();
		Logger          logger      = requestContext.getLoggers().mdxEvaluation();

		String          name        = compilationInfo.getName();
		String          mdx         = compilationInfo.getScript();

		long            startMS     = System.currentTimeMillis();
		long            startNS     = System.nanoTime();

		if (logger.isInfoEnabled()) {
			String principal = requestContext.getUser().logInfo();
			logger.info("MDX " + requestId.getId() + " script started " + principal + " [" + schema.getName() + " : " + name + "] [uuid:" + requestContext.getRequestClientUUID() + "]\n" + mdx);
		}

		OlapResScriptDataSet result = null;

		try {
			result = unsafeExecuteMdxScript(compilationInfo, schema, forUX, forBuilder, forPhaseI);

            // audit
            auditMdx(startMS, schema.getName(), null, compilationInfo, result);

			return result;
		} catch(OlapException ex) {
			return new OlapResScriptErrorDataSet(name, schema.getName(), ex);
		} finally {
			if (logger.isInfoEnabled()) {
				logger.info("MDX " + requestId.getId() + " script executed in " + CdTimeUtils.formatNanosEx(startNS));
			}
		}
	}

	/**
	 * There is no check for a stored compilation error here; callers pass an execution info, and
	 * the cast assumes scripts yield a script dataset.
	 */
	private OlapResScriptDataSet unsafeExecuteMdxScript(OlapEngineMdxScriptExecutionInfo compilationInfo, OlapSchema schema, boolean forUX, boolean forBuilder, boolean forPhaseI) {
		OlapScriptInstr statementInstr = compilationInfo.getScriptInstr();
		OlapScriptExecutionContext sContext = statementInstr.setupExecutionContext(requestContext, properties, instrExecListener, schema, forUX, forBuilder, forPhaseI);
		OlapEntity        resultEntity = statementInstr.executeWithHousekeeping(sContext);
		OlapResScriptDataSet result = (OlapResScriptDataSet)resultEntity;
		return result;
	}

	// audit
	private void auditMdx(long startMS, String schemaName, @Nullable String reportPath, final OlapEngineMdxScriptExecutionInfo compilationInfo, OlapResScriptDataSet result) {		
		if(result instanceof OlapResScriptRegularDataSet) {
			OlapResScriptRegularDataSet sResult = (OlapResScriptRegularDataSet)result;
			List<OlapResStatementDataSet> results = sResult.getStatementResults();
			if(!results.isEmpty()) {
				for(OlapResStatementDataSet res : results) {
					if(res.isMdxAudit()) {
						String cubeName = res.getCubeNameForMdxAudit();
						String statement = res.getMdx();
						auditMdx(startMS, reportPath, schemaName, cubeName, statement);
					}
				}
			}
		} else if(result instanceof OlapResScriptErrorDataSet) {
			// errors are not audited
		} else {
			if(result != null)
				OlapLoggers.MDX_EVALUATION.warn("[audit] could not audit result [" + result.getClass().getName() + "]");
		}
	}

	// audit
	private void auditMdx(long startMS, String schemaName, @Nullable String reportPath, final OlapEngineMdxStatementCompilationInfo compilationInfo, OlapResStatementDataSet result) {
		String cubeName  = result.getCubeNameForMdxAudit();
		String statement = result.getMdx();
		auditMdx(startMS, reportPath, schemaName, cubeName, statement);
	}

	/**
	 * Value expressions carry no report path, so null is forwarded.
	 */
	private void auditMdx(long startMS, String schemaName, @Nullable String cubeName, String statement, OlapEntity result) {
		auditMdx(startMS, null, schemaName, cubeName, statement);
	}

	/**
	 * This overload takes reportPath before schemaName, the reverse of the other three. Nothing is
	 * sent unless an audit manager exists and has listeners. The elapsed time is the wall-clock
	 * difference: a start of 1000 ms and a current time of 1250 ms give 250.
	 */
	private void auditMdx(long startMS, @Nullable String reportPath, String schemaName, String cubeName, String statement) {
		OlapMdxAuditManager audit = requestContext.getApplicationContext().getMdxAuditManager();
		if(audit != null && audit.hasListeners()) {
			
			// user
			OlapPrincipal      principal = requestContext.getUser();
			String             tenant    = principal.getTenantName();
			String             user      = principal.getName();

			// elapsed since start
			long elapsedMS = System.currentTimeMillis() - startMS;
			audit.onMdxExecuted(false, reportPath, tenant, user, schemaName, cubeName, statement, startMS, elapsedMS);
		}
	}

	@Nullable
	public MdxStatementExpression extractSelectStatement(String schema, String mdx) throws CdMdxScannerException, MdxParserException {
		String                                               mdxHash     = "meta-info";

		OlapSchemaFunctionRepositorySnapshot                 schemaFunctionRepositorySnapshot = getSchemaFunctionRepository(schema);
		MdxParsingContext                                    pContext    = setupParsingContext(schemaFunctionRepositorySnapshot, properties);

		MdxStatementExpression                               expression = 
			MdxParser.extractMdxStatement(pContext, mdx, "meta-info");

		return expression;
	}


}
