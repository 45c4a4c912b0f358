/*
 * Represents a level reference in the evaluation tree. Evaluating it yields the level itself, its
 * location and drillthrough text come from the identifier instruction, and its tuple
 * dimensionality is that of the level's hierarchy.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFLevelNode extends GFNode {
    private final OlapIdentifierInstr instr;
    private final OlapLevel level;

    public GFLevelNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapLevel level) {
        super(false);
        this.instr = instr;
        this.level = level;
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
        // The hierarchy decides the dimensionality, so two levels of one hierarchy report the same
        // one.
        return level.getHierarchy().getTupleDimensionality();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        // Adds no children of its own; only the superclass walk runs.
        super.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        return level;
    }

    @Override
    public String toStringForDebugger() {
        // Debugger text is "Level: " followed by the unique name under
        // OlapNameContext.DEFAULT_VALUES.
        return "Level: " + level.getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }
}
