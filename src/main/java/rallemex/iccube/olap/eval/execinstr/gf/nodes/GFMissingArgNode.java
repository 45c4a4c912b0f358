/*
 * Placeholder node for an argument position left empty in a call. It evaluates to null rather than
 * to an entity, and it answers true to isMissingArg so callers can tell it apart from a real
 * argument. It opts out of constrained-context checks and reports the null-entity dimensionality.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.OlapMissingArgInstr;

import org.jetbrains.annotations.Nullable;

/**
 * <code>GFMissingArgNode</code>
 */
public class GFMissingArgNode extends GFNode {

    private final OlapMissingArgInstr instr;

    public GFMissingArgNode(
            boolean markedForValueEvaluation,
            OlapMissingArgInstr instr ) {
        super( /* force */ false );
        this.instr = instr;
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
    public boolean isMissingArg() {
        return true;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }

    @Override
    protected OlapEntity evaluate( GFContext context, GFTupleEvaluator cache ) {
        return null;
    }

    @Override
    public String toStringForDebugger() {
        return "no-arg.";
    }

}
