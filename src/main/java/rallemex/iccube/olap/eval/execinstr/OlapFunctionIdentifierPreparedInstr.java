/*
 * Keeps the name given with a function identifier and emits it as a GFFunctionIdentifierNode; no
 * arguments or context state are involved.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFFunctionIdentifierNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunctionIdentifierInstr;

public class OlapFunctionIdentifierPreparedInstr extends OlapPreparedInstr<OlapFunctionIdentifierInstr> {
	private final String name;

	public OlapFunctionIdentifierPreparedInstr(OlapFunctionIdentifierInstr instr, String name) {
		super(instr);

		this.name = name;
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		// A new node is made on each build, carrying the caller's flag.
		return new GFFunctionIdentifierNode(markedForValueEvaluation, instr, name);
	}
}
