package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.cluster.master.schema.M_SchemaSubCubeFactory;
import rallemex.iccube.cluster.shared.common.S_ContextRef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapSubSelectCube;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ref of the node-side context of the requests of one MDX statement. A statement has a static one,
 * created before its slicer is evaluated, and a dynamic one, created once slicer and sub-select
 * are known and filtering the facts with them.
 */
public class S_MdxRequestContextRef extends S_ContextRef {
	/**
	 * The static and dynamic refs of a statement share this counter, so their uids differ.
	 */
	private static final AtomicLong NEXT_UID = new AtomicLong(0);
	private final OlapMdxStatementExecutionContext context;
	private final boolean dynamic;

	public S_MdxRequestContextRef(OlapMdxStatementExecutionContext context, boolean dynamic) {
		super(context.__debug(), NEXT_UID.getAndIncrement());
		this.context = context;
		this.dynamic = dynamic;
	}

	/**
	 * The cube is the regular cube of the statement, resolved by name in the schema's cluster
	 * definition.
	 */
	public S_MdxRequestContextInitData createObjectInitData() {
		OlapCube cube = context.getCube().getRegularCube();
		// The cube is looked up in the cluster definition by its DEFAULT_VALUES name, so the two
		// must agree.
		S_CubeRef cubeRef = context.getSchema().getClusterSchemaDef().resolveCube(cube.getName(OlapNameContext.DEFAULT_VALUES)).getRef();
		S_FactSubCube slicer = null;
		S_FactSubCube subSelect = null;
		// A static context is created before the slicer is evaluated, so only a dynamic one reads
		// slicer and sub-select.
		if (dynamic) {
			OlapResSlicer resSlicer = context.getSlicer();
			// A statement without a slicer or a sub-select gives null for it, not an empty
			// sub-cube.
			slicer = resSlicer != null ? M_SchemaSubCubeFactory.createForSlicer(resSlicer) : null;
			OlapSubSelectCube subSelectCube = context.getSubSelectCube();
			subSelect = subSelectCube != null ? M_SchemaSubCubeFactory.createForSubSelect(subSelectCube.getDefinition(), subSelectCube.getSubCubes()) : null;
		}
		// The statement's cluster context ref links this request context to its statement context.
		return new S_MdxRequestContextInitData(this, context, context.getClusterContextRef(), dynamic, cubeRef, slicer, subSelect);
	}
}
