/*
 * Holds the outcome of compiling a single MDX statement and follows the same pattern as the script
 * variant. One constructor stores a result data set and the other a compiled statement
 * instruction, and the field that is not used stays null. The schema, MDX text and hash are kept
 * in both cases. hasResult tells the two cases apart, and getInstr exposes the instruction through
 * the common interface.
 */
package rallemex.iccube.olap.component.mdx;

import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSetWrapper;
import rallemex.iccube.olap.eval.select.IExecuteStatementInstr;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;

import org.jetbrains.annotations.Nullable;

public class OlapEngineMdxStatementCompilationInfo implements ICompilationInfo {
	private final OlapEngineMdxHelper helper;
	private final String schema;
	private final String mdx;
	/**
	 * Taken exactly as the caller supplies it; the conversion from a script passes "?".
	 */
	private final String mdxHash;
	@Nullable
	private final OlapResStatementDataSet result;
	@Nullable
	private final OlapStatementInstr statementInstr;

	public OlapEngineMdxStatementCompilationInfo(OlapEngineMdxHelper helper, String schema, String mdx, String mdxHash,
			OlapResStatementDataSet result) {
		this.helper = helper;
		this.schema = schema;
		this.mdx = mdx;
		this.mdxHash = mdxHash;
		this.result = result;
		statementInstr = null;
	}

	public OlapEngineMdxStatementCompilationInfo(OlapEngineMdxHelper helper, String schema, String mdx, String mdxHash,
			OlapStatementInstr statementInstr) {
		this.helper = helper;
		this.schema = schema;
		this.mdx = mdx;
		this.mdxHash = mdxHash;
		result = null;
		this.statementInstr = statementInstr;
	}

	@Override
	public OlapEngineMdxHelper getHelper() {
		return helper;
	}

	public String getSchema() {
		return schema;
	}

	public String getMdx() {
		return mdx;
	}

	public String getMdxHash() {
		return mdxHash;
	}

	@Override
	public boolean hasResult() {
		return result != null;
	}

	@Override
	public OlapResStatementDataSetWrapper getResultX() {
		// Wraps result as it is, which is null in the compiled case, so check hasResult first.
		return new OlapResStatementDataSetWrapper(result);
	}

	@Nullable
	public OlapResStatementDataSet getResult() {
		return result;
	}

	@Override
	public IExecuteStatementInstr getInstr() {
		return statementInstr;
	}

	@Nullable
	public OlapStatementInstr getStatementInstr() {
		return statementInstr;
	}
}
