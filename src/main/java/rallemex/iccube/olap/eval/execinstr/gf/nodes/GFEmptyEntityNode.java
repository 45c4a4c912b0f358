/*
 * Graph node for an identifier that evaluates to OlapNullEntity.INSTANCE on every call. Source
 * location and drillthrough text come from the identifier instruction. Non-empty behavior is zero,
 * the dimensionality is the null-entity one, and constrained evaluation is turned off.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFEmptyEntityNode extends GFNode {
    /**
     * The identifier instruction supplies only location and drillthrough MDX; it is not evaluated,
     * and the debugger text is the fixed NULL.
     */
    private final OlapIdentifierInstr instr;

    public GFEmptyEntityNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr) {
        super(markedForValueEvaluation);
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
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehavior.zero();
    }

    @Override
    public boolean isConstrainedEnabled() {
        // Overridden to false, so this node opts out of constrained evaluation whatever its
        // context.
        return false;
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Returns the null entity, unlike GFEmptyApplyLambdaNode, which returns OlapEmptyEntity.
        return OlapNullEntity.INSTANCE;
    }

    @Override
    public String toStringForDebugger() {
        return "NULL";
    }
}
