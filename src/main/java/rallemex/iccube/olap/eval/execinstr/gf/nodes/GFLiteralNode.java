/*
 * Holds a constant entity in the evaluation tree. Evaluation returns it unchanged, and its source
 * location and drillthrough text come from the instruction. Its non-empty behavior depends only on
 * whether the entity is the MDX null.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFLiteralNode extends GFNode {
    private final OlapInstr instr;
    private final OlapEntity entity;

    public GFLiteralNode(boolean markedForValueEvaluation, OlapInstr instr, OlapEntity entity) {
        super(markedForValueEvaluation);
        this.instr = instr;
        this.entity = entity;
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
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context)
            throws OlapNonEmptyBehaviorException {
        // An MDX null literal gives zero non-empty behavior and any other literal gives one; the
        // factory context is not consulted.
        if (entity.isMdxNull()) {
            return S_NonEmptyBehavior.zero();
        }

        return S_NonEmptyBehavior.one();
    }

    /**
     * Direct access to the constant without going through evaluate.
     */
    public OlapEntity getValue() {
        return entity;
    }

    @Override
    public boolean isConstrainedEnabled() {
        return false;
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        // The dimensionality is the one created for a null entity, whatever value the literal
        // holds.
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Same instance every time; context and evaluator are unused.
        return entity;
    }

    @Override
    public String toStringForDebugger() {
        return entity.toStringForDebugger();
    }
}
