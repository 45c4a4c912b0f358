/*
 * Prepared-stage form of a function argument wrapper: it holds an already built
 * OlapArgArrayWrapperScalarEntity and, when the GF tree is built, emits a
 * GFFunctionArgArrayWrapperNode carrying the instruction, that entity and the caller's
 * value-evaluation flag.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.entity.scalar.OlapArgArrayWrapperScalarEntity;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgArrayWrapperNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.literal.OlapFunctionArgArrayWrapperInstr;

public class OlapFunctionArgArrayWrapperPreparedInstr extends OlapPreparedInstr<OlapFunctionArgArrayWrapperInstr> {

	private final OlapArgArrayWrapperScalarEntity value;

	public OlapFunctionArgArrayWrapperPreparedInstr(
			OlapFunctionArgArrayWrapperInstr instr,
			OlapArgArrayWrapperScalarEntity value) {
		super(instr);
		this.value = value;
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		// No child nodes are built here; the stored value goes to the node as it is.
		return new GFFunctionArgArrayWrapperNode(markedForValueEvaluation, instr, value);
	}

}
