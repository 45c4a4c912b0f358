/*
 * Holds a reference to one parameter of a declared function, captured together with the function's
 * name. When the evaluation tree is built, it turns that reference into a
 * GFDeclaredFunctionArgumentReferenceNode. It carries no argument nodes of its own, and resolving
 * the parameter is left to the node it builds.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDeclaredFunctionArgumentReferenceNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapDeclaredFunctionArgumentIdentifierInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;

public class OlapDeclaredFunctionArgumentIdentifierPreparedInstr extends OlapPreparedInstr<OlapDeclaredFunctionArgumentIdentifierInstr> {
	private final String functionName;
	private final OlapDeclaredFunctionParameter parameter;

	public OlapDeclaredFunctionArgumentIdentifierPreparedInstr(OlapDeclaredFunctionArgumentIdentifierInstr instr, String functionName, OlapDeclaredFunctionParameter parameter) {
		super(instr);

		this.functionName = functionName;
		this.parameter = parameter;
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		// The build context is not consulted, and a new node is made on each build.
		return new GFDeclaredFunctionArgumentReferenceNode(markedForValueEvaluation, instr, functionName, parameter);
	}
}
