/*
 * Prepares a method call on a generic object by turning each prepared argument, and the optional
 * target object, into value-evaluated tree nodes and loading them into the helper. The resulting
 * GFGenericObjectMethodCall holds the helper rather than the nodes, so the helper carries what was
 * built into evaluation.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericObjectMethodCall;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.method.OlapGenericObjectMethodHelper;
import rallemex.iccube.olap.eval.method.OlapMethodCallInstr;

import org.jetbrains.annotations.Nullable;

public class OlapGenericMethodPreparedInstr
    extends OlapPreparedInstr<OlapMethodCallInstr> {

  /**
   * Shared with the built node; each call to buildGFTree calls addGFNodes and, when there is a
   * target, setCurrentObject on it.
   */
  private final OlapGenericObjectMethodHelper helper;
  /**
   * Null when the call has no target object; setCurrentObject is then skipped.
   */
  private final @Nullable OlapPreparedInstr currentObject;
  private final OlapPreparedInstr[] instrArgs;

  public OlapGenericMethodPreparedInstr(
      OlapMethodCallInstr instr,
      OlapGenericObjectMethodHelper helper,
      @Nullable OlapPreparedInstr currentObject,
      OlapPreparedInstr[] args) {
    super(instr);

    this.helper = helper;
    this.currentObject = currentObject;
    this.instrArgs = args;
  }

  @Override
  public GFNode buildGFTree(
      GFNodeBuildContext context,
      boolean markedForValueEvaluation) {
    GFNode[] args = new GFNode[this.instrArgs.length];

    for (int ii = 0; ii < this.instrArgs.length; ii++) {
      // Every argument is requested as a value, regardless of the caller's flag.
      args[ii] = this.instrArgs[ii].buildGFTree(context, true);
    }

    // Arguments are added before the current object is set, and both happen before the node is
    // created.
    this.helper.addGFNodes(args);

    if (this.currentObject != null) {
      this.helper.setCurrentObject(this.currentObject.buildGFTree(
          context,
          true));
    }

    return new GFGenericObjectMethodCall(
        markedForValueEvaluation,
        this.instr,
        this.helper);
  }
}
