/*
 * Debug tree node for one evaluation node. Whether it counts as an axis, slicer or tuple node
 * follows from that evaluation node's type, and its on-demand flag is fixed when it is built. Its
 * title and source range come from the wrapped node. The outcome is recorded either as a result,
 * through addResult, or as an exception, and the return getters show whichever applies, with the
 * exception taking precedence.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFAxisNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFSlicerNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugNodeNode extends OlapMdxDebugNode {
  private final GFNode node;
  private final boolean onDemand;
  /**
   * Null until addResult is called; the getters then pass null to the OlapEntity overloads, which
   * give "<null>" and an empty extra-info string.
   */
  private OlapEntity result;
  private @Nullable RuntimeException exception;

  public OlapMdxDebugNodeNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parentNode, GFNode node, boolean onDemand) {
    super(collector, parentNode);
    this.node = node;
    this.onDemand = onDemand;
  }

  public String getNodeClassName() {
    return node.getClass().getSimpleName();
  }

  public boolean isMatchingNode(GFNode node) {
    // Comparison is by identity; lookupNode uses it to find the debug node for a given evaluation
    // node.
    return this.node == node;
  }

  @Override
  public boolean isAxis() {
    return node instanceof GFAxisNode;
  }

  @Override
  public boolean isSlicer() {
    return node instanceof GFSlicerNode;
  }

  @Override
  public boolean isTupleNode() {
    return node instanceof GFTupleNode;
  }

  @Override
  public boolean isOnDemand() {
    // findOnDemandNodes reads this flag to pick the nodes that fixOnDemandNodes moves under its
    // grouping node.
    return onDemand;
  }

  public void addResult(OlapEntity result) {
    // Keeps the asConstant form of the result; a later call replaces an earlier one.
    this.result = result.asConstant();
  }

  public void addError(RuntimeException exception) {
    this.exception = exception;
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return node.toStringForDebugger();
  }

  @Override
  protected Range doGetRange() {
    OlapInstrLocationRange instrRange = node.getLocationRange();
    return new Range(instrRange.mdxHash(), instrRange.from(), instrRange.to(), instrRange.lineNumber());
  }

  @Override
  public String getReturnType() {
    // An exception takes precedence over any result for the type, the value and the extra info.
    if (exception != null) {
      return asReturnType(exception);
    }
    return asReturnType(result);
  }

  @Override
  public String getReturnValueExtraInfo(OlapNameContext nameContext) {
    if (exception != null) {
      return "";
    }
    return asReturnValueExtraInfo(nameContext, result);
  }

  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    if (exception != null) {
      return asReturnValue(exception);
    }
    return asReturnValue(nameContext, result);
  }

  @Override
  public String getArgumentInfo(OlapNameContext nameContext) {
    return "";
  }
}
