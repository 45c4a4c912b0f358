package rallemex.iccube.olap.component.mdx;

import rallemex.iccube.olap.eval.script.OlapScriptInstr;

/**
 * Immutable execution input for a successfully compiled script.
 */
public class OlapEngineMdxScriptExecutionInfo {
	private final String schema;
	private final String name;
	private final String script;
	private final OlapScriptInstr scriptInstr;

	public OlapEngineMdxScriptExecutionInfo(String schema, String name, String script, OlapScriptInstr scriptInstr) {
		this.schema = schema;
		this.name = name;
		this.script = script;
		this.scriptInstr = scriptInstr;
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

	public OlapScriptInstr getScriptInstr() {
		return scriptInstr;
	}

	public OlapEngineMdxScriptExecutionInfo asBuilderPhaseI() {
		return new OlapEngineMdxScriptExecutionInfo(schema, name, script, scriptInstr.asBuilderPhaseI());
	}

	public OlapEngineMdxScriptExecutionInfo asBuilderPhaseII() {
		return new OlapEngineMdxScriptExecutionInfo(schema, name, script, scriptInstr.asBuilderPhaseII());
	}
}
