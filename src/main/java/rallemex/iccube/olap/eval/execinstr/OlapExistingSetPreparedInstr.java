/*
 * Prepares an existing-set instruction around one content instruction. The content's tree is built
 * first, without value evaluation, and is then wrapped in a GFExistingSetNode, which alone carries
 * the caller's flag.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFExistingSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.set.OlapExistingSetInstr;

import org.jetbrains.annotations.Nullable;

public class OlapExistingSetPreparedInstr extends OlapPreparedInstr<OlapExistingSetInstr> {
	private final OlapPreparedInstr content;

	/**
	 * instr may be null; it is handed as is to super and to the built node.
	 */
	public OlapExistingSetPreparedInstr(@Nullable OlapExistingSetInstr instr, OlapPreparedInstr content) {
		super(instr);

		this.content = content;
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		GFNode tree = content.buildGFTree(context, false);
		return new GFExistingSetNode(markedForValueEvaluation, instr, tree);
	}
}
