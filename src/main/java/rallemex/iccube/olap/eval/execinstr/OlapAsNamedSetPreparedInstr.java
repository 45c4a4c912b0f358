/*
 * Prepared form of a named set declaration that pairs a name with its prepared formula and exposes
 * itself for lookup through an OlapAsNamedSetReference. buildGFTree builds the formula tree and
 * wraps it in a GFAsNamedSetNode. It then gives that node to the reference, so the reference
 * carries a tree only after buildGFTree has run.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapAsNamedSetReference;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFAsNamedSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.lambda.IOlapLambdaProcessingEnabled;
import rallemex.iccube.olap.eval.select.OlapAsNamedSetInstr;

import org.jetbrains.annotations.Nullable;

public class OlapAsNamedSetPreparedInstr extends OlapPreparedInstr<OlapAsNamedSetInstr>
    implements IOlapLambdaProcessingEnabled<OlapAsNamedSetPreparedInstr> {
  private final String name;
  private final OlapPreparedInstr formula;
  private final OlapAsNamedSetReference reference;

  public OlapAsNamedSetPreparedInstr (OlapAsNamedSetInstr instr, String name,
      OlapPreparedInstr formula) {
    super (instr);
    this.name = name;
    this.formula = formula;
    // The reference is created once per instance and points back to this object, so
    // asEntityForLookup returns the same reference on every call.
    this.reference = new OlapAsNamedSetReference (this);
  }

  @Override
  @Nullable
  public Long getSetFastEstimatedSize () {
    // The size estimate is the formula's own estimate, including a null when the formula gives
    // none.
    return formula.getSetFastEstimatedSize();
  }

  @Override
  public OlapAsNamedSetPreparedInstr forkForParallelLambdaProcessing () {
    // Parallel lambda processing shares this same instance rather than a fork.
    return this;
  }

  public String getName () {
    return name;
  }

  public OlapNonScalarEntity asEntityForLookup () {
    return reference;
  }

  @Override
  public GFNode buildGFTree (GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The formula is always built without value evaluation; the caller's flag applies only to the
    // named-set node.
    GFNode tFormula = formula.buildGFTree(context, false);
    GFAsNamedSetNode tree = new GFAsNamedSetNode (markedForValueEvaluation, instr, name, tFormula);
    reference.setGFTree(tree);
    return tree;
  }

  @Override
  public String toString () {
    return name;
  }
}
