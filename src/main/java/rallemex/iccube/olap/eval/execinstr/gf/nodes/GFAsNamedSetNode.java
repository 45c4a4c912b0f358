/*
 * Evaluates an `AS [name]` set: the formula's result is turned into a slicer-filtered set,
 * renamed, and pushed onto the context. GFAsNamedSetReferenceNode instances made by asReference do
 * not evaluate the formula again; they look the set up by name through asNamedSet. The lookup only
 * succeeds after this node has been evaluated in the same context. Otherwise the context's
 * missing-set error is returned. Dimensionality and crossjoin status come from the formula node.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.select.OlapAsNamedSetInstr;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The `AS [name]`
 */
public class GFAsNamedSetNode extends GFSetNode {
    private final String name;
    private final GFNode formula;


    public GFAsNamedSetNode(boolean markedForValueEvaluation, OlapAsNamedSetInstr instr, String name, GFNode formula) {
        super(markedForValueEvaluation, instr);
        this.name = name;
        this.formula = formula;
    }


    /**
     * Each call makes a new reference node that points back at this node.
     */
    public GFAsNamedSetReferenceNode asReference() {
        return new GFAsNamedSetReferenceNode(this.markedForValueEvaluation, this);
    }

    public OlapTupleSet asNamedSet(GFContext context) {
        // The context is searched by name; when nothing is found, the context's error result is
        // returned, cast to a set.
        OlapTupleSet asNamedSet = context.lookupAsNamedSet_(this.name);
        if (asNamedSet == null) {
            return (OlapTupleSet) context.errorForMissingAsNamedSet(this.name);
        }
        return asNamedSet;
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return this.formula.getTupleDimensionality();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        this.formula.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        OlapTupleSet asNamedSet = this.evaluateSet(context, evaluator);
        // The push comes after the formula has been evaluated, so lookups made during that
        // evaluation do not see this set.
        context.pushAsNameSet_(asNamedSet);
        return asNamedSet;
    }

    private OlapTupleSet<? extends OlapTuple> evaluateSet(GFContext context, GFTupleEvaluator evaluator) {
        OlapEntity entity = this.formula.execute(context, evaluator);

        OlapTupleSet<? extends OlapTuple> asSet = null;
        // Three cases, tried in this order: a value convertible to a set is wrapped with the
        // slicer tuple filter; an MDX null becomes an empty set; anything else gives a
        // type-mismatch error naming "set" and the value's type.
        if (entity.isToSetApplicable(context.getPrepareContext())) {
            OlapTupleSet<? extends OlapTuple> asSet_ = entity.toSet(context.getPrepareContext());
            OlapSlicerFilter slicerTupleFilter = context.getSlicerTupleFilterForSetFiltering();
            asSet = OlapSetFactory.instance(slicerTupleFilter, asSet_);
        }
        else if (entity.isMdxNull()) {
            asSet = OlapSetFactory.empty();
        }

        if (asSet == null) {
            return (OlapTupleSet) this.onTypeMismatchError(context, "set", entity.getFriendlyTypeName());
        }

        // The name is applied on both set paths, including the empty set from an MDX null.
        return asSet.convertToAsNamedSet(this.name);
    }

    @Override
    public boolean isCrossjoin() {
        return this.formula.isCrossjoin();
    }

    @Override
    public String toStringForDebugger() {
        return this.name;
    }

}
