/*
 * Base for CASE expression nodes. It holds the WHEN/THEN pairs, an optional ELSE node and the
 * source instruction. It supplies location, drillthrough MDX, a shared result dimensionality and
 * tree traversal, and leaves evaluation to subclasses.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public abstract class GFCaseNode extends GFConditionalNode {
    /**
     * One branch of the CASE, pairing a condition node with its result node.
     */
    public static class WhenThen {
        public final GFNode when;
        public final GFNode then;

        public WhenThen(GFNode when, GFNode then) {
            this.when = when;
            this.then = then;
        }
    }

    protected final OlapInstr   instr;
    protected final WhenThen[]  whenThens;
    @Nullable protected final GFNode caseElse;

    protected GFCaseNode(boolean markedForValueEvaluation, OlapInstr instr, WhenThen[] whenThens, @Nullable GFNode caseElse) {
        super(markedForValueEvaluation);

        this.instr = instr;
        this.whenThens = whenThens;
        this.caseElse = caseElse;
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
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        // A dimensionality is reported only when every THEN node and the ELSE node agree. For
        // example, branches A and A with ELSE A give A; A and B give null; any branch reporting
        // null gives null. WHEN nodes are not consulted.
        OlapTupleDimensionality dimRef = null;

        for (WhenThen whenThen : whenThens) {
            OlapTupleDimensionality dim = whenThen.then.getTupleDimensionality();
            if (dim == null) return null;

            if (dimRef == null) {
                dimRef = dim;
            }
            else if (!dim.equals(dimRef)) {
                return null;
            }
        }

        // With no WHEN/THEN pairs, the ELSE dimensionality is returned on its own; with neither
        // pairs nor ELSE, the result is null.
        if (caseElse != null) {
            OlapTupleDimensionality dim = caseElse.getTupleDimensionality();
            if (dim == null) return null;

            if (dimRef == null) {
                return dim;
            }

            if (!dim.equals(dimRef)) {
                return null;
            }
        }

        return dimRef;
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        // Traversal visits this node, then each WHEN subtree followed by its THEN subtree in array
        // order, then the ELSE subtree.
        super.forEachNode(consumer);

        for (WhenThen whenThen : whenThens) {
            whenThen.when.forEachNode(consumer);
            whenThen.then.forEachNode(consumer);
        }

        if (caseElse != null) {
            caseElse.forEachNode(consumer);
        }
    }
}
