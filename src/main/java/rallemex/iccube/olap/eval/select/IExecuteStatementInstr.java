/*
 * Tells whether statement results may be cached and which schema lock mode applies.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

public interface IExecuteStatementInstr {

	public boolean isResultCacheEnabled();

	public IcCubeSchemaAccessLockMode getSchemaAccessLockMode();

}
