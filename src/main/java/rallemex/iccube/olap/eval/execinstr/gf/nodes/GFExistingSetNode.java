/*
 * Evaluates a wrapped set node and restricts its tuples with the chain filter the context builds
 * for existing sets. When the context supplies no filter, the set is returned unchanged. A null
 * result becomes the empty set, and a result that cannot be turned into a set raises a
 * TYPE_MISMATCH evaluation error. Dimensionality and node traversal both defer to the wrapped
 * node.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.filter.dimension.OlapChainTupleFilter;
import rallemex.iccube.olap.eval.set.OlapExistingSetInstr;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFExistingSetNode extends GFSetNode {

    private final GFNode set;

    public GFExistingSetNode(boolean markedForValueEvaluation, OlapExistingSetInstr instr, GFNode set) {
        super(markedForValueEvaluation, instr);
        this.set = set;
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        // Taken from the wrapped set node unchanged.
        return set.getTupleDimensionality();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        set.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        OlapEntity entity = set.execute(context, evaluator);
        if (entity.isMdxNull()) {
            // A null wrapped result gives the empty set rather than an error.
            return OlapSetFactory.empty();
        } else if (!entity.isToSetApplicable(context.getPrepareContext())) {
            throw new OlapEvaluationException(context,
                    OlapErrorCode.TYPE_MISMATCH, "set", entity.getFriendlyTypeName()
            );
        }

        OlapTupleSet<? extends OlapTuple> asSet = entity.toSet(context.getPrepareContext());
        // The filter is requested from the context on every evaluation, so the same node can
        // filter differently under different contexts.
        OlapChainTupleFilter filter = context.createChainTupleFilterForExisting();
        if (filter == null) {
            return asSet;
        }
        // The set's iterator is obtained with false and passed through the filter's tuple-iterator
        // form. The filtered iterator is then wrapped as a new set.
        OlapIterator<? extends OlapTuple> filtered = OlapIteratorFactory.filter(asSet.getIterator(false),
                filter.asOlapTupleIteratorFilter());
        return OlapSetFactory.instance(filtered);
    }

    @Override
    public String toStringForDebugger() {
        return "existing {...}";
    }
}
