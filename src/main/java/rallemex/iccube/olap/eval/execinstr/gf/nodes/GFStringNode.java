/*
 * A leaf node holding a fixed string. Evaluation returns the same OlapStringEntity every time and
 * ignores the context and the evaluator. Location and drillthrough MDX come from the identifier
 * instruction the node was built from, and the debugger text comes from the string.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFStringNode extends GFNode {

  private final OlapIdentifierInstr instr;

  private final OlapStringEntity str;

  public GFStringNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapStringEntity str) {
    super(markedForValueEvaluation);
    this.instr = instr;
    this.str = str;
  }

  @Override
  public OlapInstrLocationRange getLocationRange() {
    return instr.getLocationRange();
  }

  @Override
  public String getMdxForDrillthrough() {
    return instr.getMdxForDrillthrough();
  }

  @Override
  public boolean isConstrainedEnabled() {
    // A constant string never restricts evaluation, so constraining is turned off for this node.
    return false;
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    // Reports the dimensionality the factory builds for a null entity, instead of deriving one
    // from the string.
    return OlapTupleDimensionalityFactory.createForNullEntity();
  }

  @Override
  public void forEachNode(Consumer<GFNode> consumer) {
    // The node has no children to visit, so only the parent's traversal runs.
    super.forEachNode(consumer);
  }

  @Override
  protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
    return str;
  }

  @Override
  public String toStringForDebugger() {
    return str.toStringForDebugger();
  }

}
