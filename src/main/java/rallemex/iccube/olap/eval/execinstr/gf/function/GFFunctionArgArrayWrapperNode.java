/*
 * Graph node for a fixed scalar entity: every evaluation returns that same entity, whatever the
 * context or tuple evaluator. Location and drillthrough MDX come from the instruction it was built
 * from. Non-empty behavior depends only on whether the entity is MDX null. The node reports a
 * null-entity dimensionality and has constraint support disabled.
 */
package rallemex.iccube.olap.eval.execinstr.gf.function;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapArgArrayWrapperScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFFunctionArgArrayWrapperNode extends GFNode {
    private final OlapInstr instr;
    private final OlapArgArrayWrapperScalarEntity entity;


    public GFFunctionArgArrayWrapperNode(boolean markedForValueEvaluation,
                                         OlapInstr instr,
                                         OlapArgArrayWrapperScalarEntity entity) {
        super(markedForValueEvaluation);
        this.instr = instr;
        this.entity = entity;
    }


    @Override
    public OlapInstrLocationRange getLocationRange() {
        return this.instr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return this.instr.getMdxForDrillthrough();
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context)
            throws OlapNonEmptyBehaviorException {
        // The choice depends only on the wrapped entity, never on the context: an MDX-null value
        // maps to the zero behavior and any other value maps to one.
        if (this.entity.isMdxNull()) {
            return S_NonEmptyBehavior.zero();
        }
        else {
            return S_NonEmptyBehavior.one();
        }
    }


    /**
     * Gives the same instance that evaluate returns, without needing a context or evaluator.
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
        // The same null-entity dimensionality is returned whatever value the entity holds.
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }


    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // No argument is read; every caller gets this same entity instance.
        return this.entity;
    }

    @Override
    public String toStringForDebugger() {
        return this.entity.toStringForDebugger();
    }

}
