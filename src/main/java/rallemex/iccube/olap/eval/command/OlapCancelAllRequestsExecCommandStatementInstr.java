/*
 * Runs the ic3run cancel_all_requests command. It first requires the monitoring-requests
 * application permission and fails with NOT_AUTHORIZED otherwise. It then asks the request status
 * manager to kill all requests, passing the caller's own request UUID and the excludeLoad flag. It
 * returns a blank data set labelled with the schema name.
 */
package rallemex.iccube.olap.eval.command;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResExecCommandBlankStatementDataSet;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapExecCommandStatementExecutionContext;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

public class OlapCancelAllRequestsExecCommandStatementInstr extends OlapExecCommandStatementInstr {
	
	/**
	 * Passed unchanged to killAllRequests; it also appears in the debugger string.
	 */
	private final boolean excludeLoad;

	public OlapCancelAllRequestsExecCommandStatementInstr(OlapInstrLocationRange range, boolean excludeLoad) {
		super(range);
		
		this.excludeLoad = excludeLoad;
	}

	@Override
	public String typeForError() {
		return super.typeForError()+" cancel_all_requests";
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		v.visit(this);
	}

	@Override
	protected OlapEntity doExecute(OlapExecCommandStatementExecutionContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		if(!perms.isMonitoringRequestsEnabled()) {
			// Checked before any request is touched, so a caller without the permission cancels
			// nothing.
			throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.monitoring / app.monitoring.requests");
		}
		OlapEngineRequestContext reqContext = context.getRequestContext();
    	IcCubeRequestStatusManager requestStatusManager = reqContext.getRequestStatusManager();
	    // The UUID of the request running this command is handed to the kill call together with
	    // excludeLoad.
	    String myUUID = context.getRequestUuid();
	    requestStatusManager.killAllRequests(myUUID, excludeLoad);
		// The command yields no data, only a blank result that names the action.
		return new OlapResExecCommandBlankStatementDataSet(context.getSchemaName(), "?", "cancel_all_requests");
	}

	@Override
	public String toStringForDebugger() {
		return super.toStringForDebugger()+" cancel_all_requests "+excludeLoad;
	}

}
