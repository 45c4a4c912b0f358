package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.cluster.shared.common.S_ContextRef;
import rallemex.iccube.cluster.shared.schema.S_DefaultsDef;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ref of the node-side context of one MDX statement; the request id is the debug label.
 */
public class S_MdxStatementRequestContextRef extends S_ContextRef {
	private static final AtomicLong NEXT_UID = new AtomicLong(0);
	private final OlapMdxStatementExecutionContext context;

	public S_MdxStatementRequestContextRef(OlapMdxStatementExecutionContext context) {
		super(context.__debug(), NEXT_UID.getAndIncrement());
		this.context = context;
	}

	/**
	 * Reads the statement's role, role defaults (cube level) and settings at the time of the call.
	 */
	public S_MdxStatementRequestContextInitData createObjectInitData() {
		OlapEngineRequestContext requestContext = context.getRequestContext();
		// Role, defaults and settings are read now, so a later change on the statement does not
		// reach a context that was already created.
		return new S_MdxStatementRequestContextInitData(this,
				requestContext.getRequestClientUUID(),
				context.getSchema().getClusterRef(),
				requestContext.getCurrentPermissions().getRoleName(),
				S_DefaultsDef.create(context.getDefaultsFromPermissions(null)),
				context.isDrillthroughActive(),
				context.getNeCjIndexCacheLimit());
	}
}
