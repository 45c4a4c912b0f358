/*
 * Debug tree node for the preparation of one MDX instruction, attached under its parent when
 * built. It marks itself as a script or a sub-select based on the wrapped instruction's type, and
 * takes its title and source range from that instruction. A recorded exception becomes its return
 * type and value. When it ends with no error and no children, it detaches itself from its parent,
 * so prepare steps that did nothing notable drop out of the tree.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.script.OlapScriptInstr;
import rallemex.iccube.olap.eval.select.OlapSubSelectInstr;
import rallemex.iccube.olap.eval.select.OlapSubSubSelectInstr;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugInstrPrepareNode extends OlapMdxDebugNode {
  private final OlapInstr instr;
  /**
   * Set by addError and null otherwise; while null, the return type and value are empty strings.
   */
  private @Nullable RuntimeException exception;

  public OlapMdxDebugInstrPrepareNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parentNode, OlapInstr instr) {
    super(collector, parentNode);
    this.instr = instr;
  }

  public OlapMdxDebugNode forkForOnDemandFix() {
    // A null parent keeps the fork out of any children list. Only the instruction and both
    // timestamps are copied, not children or the exception.
    OlapMdxDebugInstrPrepareNode fork = new OlapMdxDebugInstrPrepareNode(collector, null, instr);
    fork.startTime = startTime;
    fork.endTime = endTime;
    return fork;
  }

  @Override
  public boolean isScript() {
    return instr instanceof OlapScriptInstr;
  }

  @Override
  public boolean isSubSelect() {
    return instr instanceof OlapSubSelectInstr || instr instanceof OlapSubSubSelectInstr;
  }

  public void addResult(OlapPreparedInstr result) {
  }

  public void addError(RuntimeException exception) {
    this.exception = exception;
  }

  @Override
  public void onEnd() {
    super.onEnd();
    // This check runs after the end time is stamped; a node that failed or gained children stays
    // where it is.
    if (exception == null && (children == null || children.isEmpty()) && parent != null) {
      parent.removeChild(this);
    }
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return instr.toStringForDebugger();
  }

  @Override
  protected Range doGetRange() {
    OlapInstrLocationRange instrRange = instr.getLocationRange();
    return new Range(instrRange.mdxHash(), instrRange.from(), instrRange.to(), instrRange.lineNumber());
  }

  @Override
  public String getReturnType() {
    if (exception != null) {
      return asReturnType(exception);
    }
    return "";
  }

  @Override
  public String getReturnValueExtraInfo(OlapNameContext nameContext) {
    return "";
  }

  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    if (exception != null) {
      return asReturnValue(exception);
    }
    return "";
  }

  @Override
  public String getArgumentInfo(OlapNameContext nameContext) {
    return "";
  }

  /**
   * Compares by identity, so only the very instruction object this node wraps matches.
   */
  public boolean matchInstr(OlapInstr instr) {
    return this.instr == instr;
  }
}
