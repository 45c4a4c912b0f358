/*
 * Prepares a set written as a list of items, each kept as its own prepared instruction. Building
 * the tree turns every item, in order, into a child node under one GFDynamicSetNode.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDynamicSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.set.OlapSetInstr;

public class OlapDynamicSetPreparedInstr extends OlapSetPreparedInstr {
	private final OlapPreparedInstr[] items;

	public OlapDynamicSetPreparedInstr(OlapSetInstr instr, OlapPreparedInstr[] items) {
		super(instr);

		this.items = items;
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		GFNode[] nItems = new GFNode[items.length];

		for (int ii = 0; ii<items.length; ii++) {
			OlapPreparedInstr item = items[ii];
			// Items are built with false whatever the caller asked for; only the set node itself
			// receives markedForValueEvaluation.
			GFNode nItem = item.buildGFTree(context, false);
			nItems[ii] = nItem;
		}

		return new GFDynamicSetNode(markedForValueEvaluation, instr, nItems);
	}
}
