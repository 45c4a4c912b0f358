/*
 * Abstract base for prepared CASE instructions holding the WHEN/THEN pairs and an optional ELSE.
 * isScalar requires every THEN and, when present, the ELSE to be scalar; WHEN conditions play no
 * part. The two build helpers turn the pairs and the ELSE into GF trees for a subclass's case
 * node. They add labelled GFWrappingNodes when the context has an instruction execution listener.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCaseNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFWrappingNode;
import rallemex.iccube.olap.eval.scase.OlapCaseInstr;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCasePreparedInstr<T extends OlapCaseInstr> extends OlapPreparedInstr<T> {
  protected final OlapCaseInstr.WhenThenP[] whenThens;
  @Nullable
  protected final OlapPreparedInstr caseElse;

  public OlapCasePreparedInstr (T instr,
      OlapCaseInstr.WhenThenP[] whenThens, @Nullable OlapPreparedInstr caseElse) {
    super (instr);
    this.whenThens = whenThens;
    this.caseElse = caseElse;
  }

  @Override
  public boolean isScalar (OlapPreparedInstrTypeContext ctxt) {
    // With no pairs and no ELSE nothing can fail, so the result is true.
    for (int ii = 0; (ii < whenThens.length); ii++) {
      OlapCaseInstr.WhenThenP whenThen = whenThens[ii];
      if (!whenThen.then.isScalar(ctxt)) {
        return false;
      }
    }
    if ((caseElse != null) && !caseElse.isScalar(ctxt)) {
      return false;
    }
    return true;
  }

  protected GFCaseNode.WhenThen[] buildWhenThensGFTree (GFNodeBuildContext context,
      boolean markedForValueEvaluation) {
    GFCaseNode.WhenThen[] whenThensN = new GFCaseNode.WhenThen[whenThens.length];
    for (int ii = 0; ii < whenThensN.length; ii++) {
      OlapCaseInstr.WhenThenP whenThen = whenThens[ii];
      // WHEN conditions are always built for value evaluation, whatever flag the caller passed.
      GFNode w = whenThen.when.buildGFTree(context, true);
      // Each tree is wrapped with a WHEN, THEN or ELSE label only when an execution listener is
      // present; otherwise the raw trees are stored.
      if (context.hasInstrExecListener()) {
        w = new GFWrappingNode (w, "WHEN");
      }
      // THEN results inherit the caller's flag, as the ELSE does below.
      GFNode t = whenThen.then.buildGFTree(context, markedForValueEvaluation);
      if (context.hasInstrExecListener()) {
        t = new GFWrappingNode (t, "THEN");
      }
      GFCaseNode.WhenThen whenThenN = new GFCaseNode.WhenThen (w, t);
      whenThensN[ii] = whenThenN;
    }
    return whenThensN;
  }

  @Nullable
  protected GFNode buildCaseElseGFTree (GFNodeBuildContext context,
      boolean markedForValueEvaluation) {
    // A missing ELSE yields null, and the wrapping step is skipped for it.
    GFNode e = (caseElse != null) ? caseElse.buildGFTree(context, markedForValueEvaluation) : null;
    if ((e != null) && context.hasInstrExecListener()) {
      e = new GFWrappingNode (e, "ELSE");
    }
    return e;
  }
}
