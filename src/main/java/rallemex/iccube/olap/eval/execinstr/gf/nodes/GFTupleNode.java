/*
 * A leaf node holding an already built tuple and returning it on every evaluation. Location and
 * drillthrough MDX come from the optional instruction, and fall back to an empty range and empty
 * MDX when there is none. Dimensionality, the debugger text and toString all come from the tuple.
 * Its non-empty behavior depends on whether the node is marked for value evaluation.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFTupleNode extends GFNode {

  @Nullable
  private final OlapInstr instr;

  private final OlapTuple tuple;

  public GFTupleNode(boolean markedForValueEvaluation, @Nullable OlapInstr instr, OlapTuple tuple) {
    super(markedForValueEvaluation);
    this.instr = instr;
    this.tuple = tuple;
  }

  @Override
  public OlapInstrLocationRange getLocationRange() {
    // With no instruction, a range with empty strings is built anew on each call.
    return instr != null ? instr.getLocationRange() : new OlapInstrLocationRange("", "", 0, 0, 1);
  }

  @Override
  public String getMdxForDrillthrough() {
    return instr != null ? instr.getMdxForDrillthrough() : "";
  }

  @Override
  public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
    // The tuple drives non-empty behavior only when its value is needed. Otherwise
    // S_NonEmptyBehavior.one() is returned.
    if (isMarkedForValueEvaluation()) {
      return S_NonEmptyBehaviorOperator.tuple(context, tuple);
    }
    return S_NonEmptyBehavior.one();
  }

  public OlapTuple getTuple() {
    return tuple;
  }

  @Override
  public boolean isConstrainedEnabled() {
    return false;
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return tuple.getTupleDimensionality();
  }

  @Override
  protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
    return tuple;
  }

  @Override
  public String toStringForDebugger() {
    return tuple.toStringForDebugger();
  }

  @Override
  public String toString() {
    return tuple.toString();
  }

}
