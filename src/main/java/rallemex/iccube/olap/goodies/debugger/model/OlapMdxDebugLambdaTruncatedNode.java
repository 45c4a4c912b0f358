/*
 * Placeholder node that stands in for later iterations that are not traced; it has a fixed
 * ellipsis title and empty return data.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugLambdaTruncatedNode extends OlapMdxDebugNode {

  public OlapMdxDebugLambdaTruncatedNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parent) {
    super(collector, parent);
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "... (iteration not debugged anymore)";
  }

  @Override
  protected Range doGetRange() {
    // Uses the parent's range, so it is null when the parent has none or was invalidated; this
    // needs a non-null parent.
    return parent.getRange();
  }

  @Override
  public String getReturnType() {
    return "";
  }

  @Override
  public String getReturnValueExtraInfo(OlapNameContext nameContext) {
    return "";
  }

  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    return "";
  }

  @Override
  public String getArgumentInfo(OlapNameContext nameContext) {
    return "";
  }
}
