/*
 * Holds the outcome of compiling an MDX script. Each constructor sets exactly one of result or
 * scriptInstr and leaves the other null, and hasResult reports which case applies. A stored result
 * is treated by asExecutionInfo as a compilation error, so only the instruction case can become an
 * OlapEngineMdxScriptExecutionInfo. toStatementCompilationInfo wraps the script's first compiled
 * statement as a single-statement compilation info, reusing the helper and schema.
 */
package rallemex.iccube.olap.component.mdx;

import rallemex.iccube.olap.entity.result.OlapResStatementDataSetWrapper;
import rallemex.iccube.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.iccube.olap.eval.script.OlapScriptInstr;
import rallemex.iccube.olap.eval.select.IExecuteStatementInstr;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;

import org.jetbrains.annotations.Nullable;

public class OlapEngineMdxScriptCompilationInfo implements ICompilationInfo {
	private final OlapEngineMdxHelper helper;
	private final String schema;
	private final String name;
	private final String script;
	@Nullable
	private final OlapResScriptDataSet result;
	@Nullable
	private final OlapScriptInstr scriptInstr;

	public OlapEngineMdxScriptCompilationInfo(OlapEngineMdxHelper helper, String schema, String name, String script,
			OlapResScriptDataSet result) {
		this.helper = helper;
		this.schema = schema;
		this.name = name;
		this.script = script;
		this.result = result;
		scriptInstr = null;
	}

	public OlapEngineMdxScriptCompilationInfo(OlapEngineMdxHelper helper, String schema, String name, String script,
			OlapScriptInstr scriptInstr) {
		this.helper = helper;
		this.schema = schema;
		this.name = name;
		this.script = script;
		result = null;
		this.scriptInstr = scriptInstr;
	}

	@Override
	public OlapEngineMdxHelper getHelper() {
		return helper;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getScript() {
		return script;
	}

	@Override
	public boolean hasResult() {
		return result != null;
	}

	@Override
	public OlapResStatementDataSetWrapper getResultX() {
		// Wraps the field as it is, which is null in the compiled-instruction case, so callers
		// check hasResult first.
		return new OlapResStatementDataSetWrapper(result);
	}

	@Nullable
	public OlapResScriptDataSet getResult() {
		return result;
	}

	@Override
	public IExecuteStatementInstr getInstr() {
		// Null in the result case, because only the second constructor sets the instruction.
		return scriptInstr;
	}

	@Nullable
	public OlapScriptInstr getScriptInstr() {
		return scriptInstr;
	}

	public OlapEngineMdxScriptExecutionInfo asExecutionInfo() {
		if (result != null) {
			// A stored result means compilation reported an error, so there is nothing to run.
			throw new RuntimeException("internal error : should not execute a script with compilation error");
		}
		if (scriptInstr == null) {
			throw new RuntimeException("internal error : missing script compilation information");
		}
		return new OlapEngineMdxScriptExecutionInfo(schema, name, script, scriptInstr);
	}

	public OlapEngineMdxStatementCompilationInfo toStatementCompilationInfo() {
		// Passes the script text as the MDX and a literal "?" as its hash, and carries over only
		// the first compiled statement; scriptInstr is dereferenced, so this needs the compiled
		// case.
		return new OlapEngineMdxStatementCompilationInfo(helper, schema, script, "?",
				scriptInstr.getStatements().getFirst());
	}
}
