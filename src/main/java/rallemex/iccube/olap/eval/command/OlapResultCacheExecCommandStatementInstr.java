/*
 * Runs ic3run result_cache clear. It requires the same monitoring-requests application permission
 * as cancel_all_requests and fails with NOT_AUTHORIZED otherwise. It then asks the cache manager
 * from the execution context to clear the result cache for the current request context. A blank
 * data set labelled with the schema name is returned.
 */
package rallemex.iccube.olap.eval.command;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResExecCommandBlankStatementDataSet;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapExecCommandStatementExecutionContext;

public class OlapResultCacheExecCommandStatementInstr extends OlapExecCommandStatementInstr {

	public OlapResultCacheExecCommandStatementInstr(OlapInstrLocationRange range) {
		super(range);
	}

	@Override
	public String typeForError() {
		return super.typeForError()+" result_cache clear";
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		v.visit(this);
	}

	@Override
	protected OlapEntity doExecute(OlapExecCommandStatementExecutionContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		if(!perms.isMonitoringRequestsEnabled()) {
			// The check runs before the cache manager is fetched, so an unauthorized call leaves
			// the cache untouched.
			throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.monitoring / app.monitoring.requests");
		}
		OlapCacheManager cacheManager = context.getCacheManager();
		// The request context is passed to the cache manager along with the clear call.
		cacheManager.clearResultCache(context.getRequestContext());
		return new OlapResExecCommandBlankStatementDataSet(context.getSchemaName(), "?", "clear result cache");
	}

	@Override
	public String toStringForDebugger() {
		return super.toStringForDebugger()+" result_cache clear";
	}

}
