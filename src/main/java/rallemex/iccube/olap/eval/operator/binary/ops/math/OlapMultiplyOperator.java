/*
 * Implements binary multiplication, which also serves as the set crossjoin operator. Pairs of
 * scalars use OlapScalarOperators.multiply, and two tuple sets are crossjoined through an
 * OlapIterator that OlapSetFactory wraps as a set. The non-empty rule comes from
 * S_NonEmptyBehaviorOperator.multiply. Any null operand short-circuits to empty.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.math;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryMathOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapMultiplyOperator extends OlapBinaryMathOperator {
    public static final OlapMultiplyOperator INSTANCE = new OlapMultiplyOperator();

    private OlapMultiplyOperator() {
        super(OlapOperatorName.MULTIPLY);
    }

    /**
     * Returns false because set * set produces a set, so callers cannot assume a scalar result.
     */
    @Override
    public boolean isAlwaysScalar() {
        return false;
    }

    /**
     * The same multiply rule is reused by OlapPowerOperator.
     */
    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode leftNode, GFNode rightNode) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.multiply(context, leftNode, rightNode);
    }

    @Override
    public OlapScalarEntity executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        return OlapScalarOperators.multiply(leftScalar, rightScalar);
    }

    @Override
    protected OlapEntity executeForSet(GFContext context, OlapEntity left, OlapEntity right, OlapTupleSet<? extends OlapTuple> xleft, OlapTupleSet<? extends OlapTuple> xright) {
        // Each tuple of xleft is paired with each tuple of xright, so sets of 2 and 3 tuples give
        // 6 combined tuples.
        OlapIterator<OlapTuple> crossjoin = OlapIteratorFactory.crossjoin(context, xleft, xright);
        return OlapSetFactory.instance(crossjoin);
    }

    /**
     * Returns empty whichever operand is null, so 5 * NULL and NULL * NULL both give empty. Plus,
     * by contrast, keeps the non-null side.
     */
    @Override
    public OlapEntity executeForNull(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        return asEmpty();
    }

}
