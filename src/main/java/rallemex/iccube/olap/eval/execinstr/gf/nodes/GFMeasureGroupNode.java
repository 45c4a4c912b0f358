/*
 * Leaf node that evaluates to the measure group it was built with, and needs neither the context
 * nor the cache to do so. Its source position and drillthrough MDX come from the identifier
 * instruction. It reports the dimensionality used for a null entity.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * <code>GFMeasureGroupNode</code>
 */
public class GFMeasureGroupNode extends GFNode {

    private final OlapIdentifierInstr instr;
    private final OlapMeasureGroup measureGroup;

    public GFMeasureGroupNode( boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapMeasureGroup measureGroup ) {
        super( /* force */ false );
        this.instr = instr;
        this.measureGroup = measureGroup;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return instr.getMdxForDrillthrough();
    }

    /**
     * Returning false means GFNode.doExecute never replaces this node's result with the
     * constrained-violation outcome, even in a constrained context.
     */
    @Override
    public boolean isConstrainedEnabled() {
        return false;
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }

    @Override
    public void forEachNode( Consumer<GFNode> consumer ) {
        super.forEachNode( consumer );
    }

    @Override
    protected OlapEntity evaluate( GFContext context, GFTupleEvaluator cache ) {
        return measureGroup;
    }

    @Override
    public String toStringForDebugger() {
        return "Measure Group: " + measureGroup.toStringForDebugger();
    }

}
