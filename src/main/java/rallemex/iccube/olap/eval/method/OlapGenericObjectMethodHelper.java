/*
 * Declares what a method-call helper must do: accept argument nodes and a current-object node, let
 * callers walk those nodes, evaluate to an OlapEntity, and give a short label for the debugger.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import java.util.function.Consumer;

public abstract class OlapGenericObjectMethodHelper {

	public abstract void addGFNodes(GFNode[] gfArgs);

	public abstract void setCurrentObject(GFNode curObjNode);
	public abstract void forEachNode(Consumer<GFNode> action, boolean recursive);

	public abstract OlapEntity execute(GFContext context, GFTupleEvaluator cache);

	public abstract String toStringForDebugger();
}
