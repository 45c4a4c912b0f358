/*
 * Evaluates flat authorization expressions against the underlying cube of a select statement.
 * Named sets, declared functions and current-entity lookups are resolved from values the caller
 * passes in. Local functions are checked first, before falling back to the parent lookup. A
 * two-part identifier can name a measure group of another regular cube in the schema. Forking for
 * parallel lambda work builds a new instance from the same inputs.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCurrent;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.OlapCubeEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapFlatAuthorizationExpressionEvaluationContext extends OlapExpressionEvaluationContext {
		
	private final OlapSchema schema;
	private final OlapCube cube;
	private final Map<String, OlapTupleSet> sets;
	/**
	 * Filled from the caller's map in the constructor, so later changes to that map are not seen
	 * here.
	 */
	private final Map<String, OlapDeclaredFunction> functions = new CdCaseInsensitiveHashMap<>();
	
	/**
	 * When null, lookupCurrent resolves nothing and returns null.
	 */
	@Nullable
	private final MdxAuthorizationCurrent current;

	public OlapFlatAuthorizationExpressionEvaluationContext(
		OlapMdxStatementWithCubeSelectExecutionContext scontext,
		Map<String, OlapTupleSet> sets,
		Map<String, OlapDeclaredFunction> functions,
		@Nullable MdxAuthorizationCurrent current	
	) {
		super(scontext);

		this.schema = scontext.getSchema();
		this.cube = scontext.getCube().getUnderlying();
		
		this.sets = sets;
		this.functions.putAll(functions);
		this.current = current;
	}
	
	@Override
	public String getUsage() {
		return "flat-authorization-expression";
	}
	
	@Override
	public boolean isForAuthExpression() {
		return true;
	}
	
	@Override
	public OlapCube getCube() {
		return cube;
	}
	
	@Override
	@Nullable
	public OlapEntity lookupCurrent(String key) {
		if (current != null)
			return current.lookupCurrent(key);
		
		return null;
	}
	
	@Override
	@Nullable
	public OlapTupleSet lookupAsNamedSet(String identifier) {
		// Reads the caller's map directly, with no fallback to the parent context.
		return sets.get(identifier);
	}
	
	@Override
	@Nullable
	public OlapDeclaredFunction lookupDeclaredFunction(String name) {
		// A local function wins over a function of the same name known to the parent context.
		OlapDeclaredFunction function = functions.get(name);
		if (function != null)
			return function;
		
		return super.lookupDeclaredFunction(name);
	}
	
	@Override
	protected OlapNonScalarEntity lookupCubeEntityByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
		
		// The cube is looked up with the current schema permissions. Example: [Sales].[Orders]
		// takes Sales as the cube name; if Sales is a regular cube with an Orders measure group,
		// that group is returned. Any other shape or any miss goes to the parent lookup.
		if (identifier.getPartCount() > 1) {
			final String cubeName = identifier.getPartAsName(0);
			final OlapCube schemaCube = schema.lookupCubeByName(getSchemaPermissions(), nameContext, cubeName);
			if (schemaCube instanceof OlapRegularCube referencedCube) {
				if (identifier.getPartCount() == 1) {
					return new OlapCubeEntity(referencedCube);
				} else if (identifier.getPartCount() == 2) {
					final String measureGroupName = identifier.getPartAsName(1);
					if (referencedCube.hasMeasureGroup(measureGroupName)) {
						return new OlapMeasureGroup(schemaCube, measureGroupName);
					}
				}
			}
		}
		return super.lookupCubeEntityByMdxIdentifier(nameContext, identifier);
	}
	
	@Override
	protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
		// The statement context is cast back to the select-with-cube type the constructor
		// requires, and the functions already copied here are copied again into the new instance.
		return new OlapFlatAuthorizationExpressionEvaluationContext((OlapMdxStatementWithCubeSelectExecutionContext) statementExecutionContext, sets, functions, current);
	}
	
}
