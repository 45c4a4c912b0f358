/*
 * Holds a leaf node that stands for a cube named by an identifier in the expression. Evaluating it
 * always returns the same cube entity, whatever the context or evaluator. Location and
 * drillthrough text come from the identifier instruction. The node reports no constraint support
 * and a null-entity tuple dimensionality.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapCubeEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFCubeEntityNode extends GFNode {

    private final OlapIdentifierInstr instr;
    private final OlapCubeEntity cube;

    public GFCubeEntityNode(
            boolean markedForValueEvaluation,
            OlapIdentifierInstr instr,
            OlapCubeEntity cube) {
        // The markedForValueEvaluation argument is ignored. A cube reference is never marked for
        // value evaluation.
        super(false);
        this.instr = instr;
        this.cube = cube;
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
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        // The cube is described with the dimensionality used for a null entity rather than a real
        // tuple shape.
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        // This adds nothing to the parent walk, since the node holds no child nodes.
        super.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // No lookup is done at evaluation time. The cube resolved when the node was built is
        // returned as is.
        return cube;
    }

    @Override
    public String toStringForDebugger() {
        return cube.toStringForDebugger();
    }

}
