/*
 * Prepares a call to a declared function: the argument trees are built through the inherited
 * createArgsGFTree, while the function body is reached through bodyRef. The body is built into the
 * evaluation tree at most once per build context. Scalar-ness comes from the body rather than from
 * the function object, and the final node joins the argument nodes with a shared reference to the
 * body tree.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDeclaredFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeRef;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapDeclaredFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {
	private final OlapPreparedInstrRef bodyRef;

	public OlapDeclaredFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr,
										   OlapInstr[] functionCallArgInstrs,
	                                       OlapFunction function,
	                                       OlapPreparedInstr[] args,
	                                       OlapPreparedInstrRef bodyRef) {
		super(functionCallInstr, functionCallArgInstrs, function, args);

		this.bodyRef = bodyRef;
	}

	@Override
	public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
		// Overrides the parent's function.isScalar(), so the answer follows the type of the body
		// expression.
		boolean scalar = bodyRef.isScalar(ctxt);
		return scalar;
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		GFNode[] nArgs = createArgsGFTree(context);

		OlapPreparedInstr bodyI = bodyRef.getReferenced();

		// The body tree is built once and shared through the context reference
		GFNodeRef nBodyRef = context.getReference(bodyI);

		if (nBodyRef == null) {
			// The reference is registered before the body tree is built and is filled with
			// setReferenced only afterwards, so it already exists in the context while the body is
			// being built.
			nBodyRef = context.setReference(bodyI);

			boolean bodyMarkedForValueEvaluation = false;

			GFNode body = bodyI.buildGFTree(context, false);
			nBodyRef.setReferenced(body);
		}

		GFNode node = buildGFTree(markedForValueEvaluation, nArgs, nBodyRef);
		return node;
	}

	protected GFNode buildGFTree(boolean markedForValueEvaluation, GFNode[] args, GFNodeRef bodyRef) {
		return new GFDeclaredFunctionCallNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, bodyRef);
	}
}
