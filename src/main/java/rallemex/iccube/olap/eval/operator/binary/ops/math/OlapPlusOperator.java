/*
 * Implements binary plus for scalars and sets. Pairs of scalars go to OlapScalarOperators.sum, and
 * two tuple sets are merged through a union iterator that OlapSetFactory wraps as a set. The
 * non-empty rule comes from S_NonEmptyBehaviorOperator.plus. Null operands are resolved without
 * any arithmetic by returning the other operand.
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

public class OlapPlusOperator extends OlapBinaryMathOperator {
    public static final OlapPlusOperator INSTANCE = new OlapPlusOperator();

    private OlapPlusOperator() {
        super(OlapOperatorName.PLUS);
    }

    /**
     * Returns false because set + set yields a set through executeForSet, so callers cannot assume
     * a scalar result.
     */
    @Override
    public boolean isAlwaysScalar() {
        return false;
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode leftNode, GFNode rightNode) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.plus(context, leftNode, rightNode);
    }

    @Override
    public OlapScalarEntity executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        return OlapScalarOperators.sum(leftScalar, rightScalar);
    }

    /**
     * {A, B} + {C} produces a set holding the tuples of both sides. The third argument to union is
     * passed as false.
     */
    @Override
    protected OlapEntity executeForSet(GFContext context, OlapEntity left, OlapEntity right, OlapTupleSet<? extends OlapTuple> xleft, OlapTupleSet<? extends OlapTuple> xright) {
        OlapIterator<? extends OlapTuple> union = OlapIteratorFactory.union(context, xleft, xright, false);
        return OlapSetFactory.instance(union);
    }

    @Override
    public OlapEntity executeForNull(GFContext context, GFTupleEvaluator tupleEvaluator, OlapEntity left, OlapEntity right) {
        // a null operand is ignored; both null gives empty
        if (left.isMdxNull() && right.isMdxNull()) return asEmpty();
        // Once the both-null test fails, only one side can be null. NULL + 3 returns 3 through
        // this line, and 3 + NULL returns 3 through the next line, each passed through
        // removeDuplicate.
        if (left.isMdxNull()) return removeDuplicate(right);
        return removeDuplicate(left);
    }
}
