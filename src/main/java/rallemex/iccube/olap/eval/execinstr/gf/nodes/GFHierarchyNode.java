/*
 * Constant node for a hierarchy resolved before evaluation. evaluate returns the stored hierarchy,
 * ignoring the context and evaluator, and the tuple dimensionality is the hierarchy's own.
 * Constrained evaluation is turned off for this node.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public class GFHierarchyNode extends GFNode {
    private final OlapIdentifierInstr instr;
    private final OlapHierarchy hierarchy;


    public GFHierarchyNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapHierarchy hierarchy) {
        super(false);
        this.instr = instr;
        this.hierarchy = hierarchy;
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
        return false;
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return hierarchy.getTupleDimensionality();
    }


    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // The hierarchy is itself an OlapEntity, so the stored reference is returned directly with
        // no lookup.
        return hierarchy;
    }


    @Override
    public String toStringForDebugger() {
        // Debugger text is the unique name formatted with default naming values, prefixed with
        // "Hierarchy: ".
        return "Hierarchy: " + hierarchy.getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }
}
