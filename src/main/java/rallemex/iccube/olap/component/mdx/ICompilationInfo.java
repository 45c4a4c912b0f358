/*
 * Common view of a compiled MDX statement or script: its executable instruction or its result data
 * set, plus the helper it carries.
 */
package rallemex.iccube.olap.component.mdx;

import rallemex.iccube.olap.entity.result.OlapResStatementDataSetWrapper;
import rallemex.iccube.olap.eval.select.IExecuteStatementInstr;

public interface ICompilationInfo {
	IExecuteStatementInstr getInstr();

	OlapEngineMdxHelper getHelper();

	boolean hasResult();

	OlapResStatementDataSetWrapper getResultX();
}
