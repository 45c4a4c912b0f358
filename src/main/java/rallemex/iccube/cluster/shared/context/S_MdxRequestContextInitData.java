/*
 * Carries, in final fields, what S_MdxRequestContextRef.createObjectInitData gathers for the node:
 * the ref to bind, the master-side statement context, the ref of the statement's own context, the
 * cube ref and, for a dynamic context only, the slicer and sub-select restrictions.
 */
package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

/**
 * What the node needs to create a request context of an MDX statement.
 */
public class S_MdxRequestContextInitData {
	private final S_MdxRequestContextRef ref;
	private final OlapMdxStatementExecutionContext statementContext;
	/**
	 * Taken from the statement context's getClusterContextRef.
	 */
	private final S_MdxStatementRequestContextRef mdxStatementContextRef;
	/**
	 * When false, createObjectInitData leaves slicer and subSelect null, so a static context gets
	 * no fact restriction from them.
	 */
	private final boolean dynamic;
	private final S_CubeRef cubeRef;
	@Nullable
	private final S_FactSubCube slicer;
	@Nullable
	private final S_FactSubCube subSelect;

	public S_MdxRequestContextInitData(S_MdxRequestContextRef ref, OlapMdxStatementExecutionContext statementContext,
			S_MdxStatementRequestContextRef mdxStatementContextRef, boolean dynamic, S_CubeRef cubeRef,
			@Nullable S_FactSubCube slicer, @Nullable S_FactSubCube subSelect) {
		this.ref = ref;
		this.statementContext = statementContext;
		this.mdxStatementContextRef = mdxStatementContextRef;
		this.dynamic = dynamic;
		this.cubeRef = cubeRef;
		this.slicer = slicer;
		this.subSelect = subSelect;
	}

	public S_MdxRequestContextRef getRef() {
		return ref;
	}

	public OlapMdxStatementExecutionContext getStatementContext() {
		return statementContext;
	}

	public S_MdxStatementRequestContextRef getMdxStatementContextRef() {
		return mdxStatementContextRef;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public S_CubeRef getCubeRef() {
		return cubeRef;
	}

	/**
	 * Null when no slicer restricts the facts.
	 */
	@Nullable
	public S_FactSubCube getSlicer() {
		return slicer;
	}

	/**
	 * Null when no sub-select restricts the facts.
	 */
	@Nullable
	public S_FactSubCube getSubSelect() {
		return subSelect;
	}
}
