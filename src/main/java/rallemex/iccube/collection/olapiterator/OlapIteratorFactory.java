/*
 * Builds the OlapIterator implementations used for set operations, picking a concrete iterator
 * from the shape of the input and returning the shared empty iterator for inputs that have nothing
 * to yield. Most methods wrap an existing iterator in another one (filter, distinct, head, tail,
 * subset, transform), so results can be stacked. Union and crossjoin combine several tuple sets
 * and can check that their dimensionalities agree. They then put duplicate removal or a tuple
 * filter on top.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.IOlapIteratorTransform;
import rallemex.iccube.collection.OlapIterable;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.fastcj.OlapFastCrossjoinIterator;
import rallemex.iccube.olap.entity.common.OlapMemberChildren;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapIteratorFactory {
    @SuppressWarnings("unchecked")
    public static <T> OlapEmptyIterator<T> empty() {
        // A single shared instance is cast to whatever element type the caller needs.
        return OlapEmptyIterator.INSTANCE;
    }

    public static <T> OlapIterator<T> singleton(@Nullable final T item) {
        // A null item gives the empty iterator rather than an iterator yielding null, because a
        // null from a read is what marks the end of iteration.
        if (item == null) return empty();
        return new OlapSingletonIterator<>(item);
    }

    @SuppressWarnings("unchecked")
    public static <T> OlapIterator<T> instance(List<T> items) {
        // An empty list short-circuits to the shared empty iterator; otherwise the list is walked
        // from index 0 up to its size.
        return items.isEmpty() ? (OlapIterator<T>) empty() : new OlapListIterator<>(items);
    }

    public static OlapIterator<OlapMember> instance(OlapMemberChildren items) {
        return new OlapMemberChildrenIterator(items);
    }

    @SuppressWarnings("unchecked")
    public static <T> OlapIterator<T> instance(T[] items) {
        // An array counts as empty when it has no slots or when its first slot is null; only the
        // first slot is checked.
        return (items.length == 0 || items[0] == null) ? (OlapIterator<T>) empty() : new OlapArrayIterator<>(items);
    }

    @SuppressWarnings("unchecked")
    public static <T> OlapIterator<T> array(T... items) {
        // Unlike instance(T[]), a null varargs array is also accepted and mapped to the empty
        // iterator, and null slots are not checked.
        return items == null || items.length == 0 ? (OlapIterator<T>) empty() : new OlapArrayIterator<>(items);
    }

    public static OlapIntegerIterator integers(int len) {
        return new OlapIntegerIterator(len);
    }

    public static <T, V> OlapIterator<V> transform(List<T> items, IOlapIteratorTransform<? super T, V> transform) {
        return new OlapCollectionTransformIterator<>(items, transform);
    }

    public static <T, V> OlapIterator<V> transform(OlapIterator<T> items, IOlapIteratorTransform<? super T, V> transform) {
        return new OlapIteratorTransformIterator<>(items, transform);
    }

    public static <T> OlapIterator<T> filter(OlapIterator<T> iterator, IOlapIteratorFilter<? super T> filter) {
        return new OlapFilterIterator<>(iterator, filter);
    }

    public static <T extends OlapTuple> OlapIterator<T> distinct(OlapIterator<T> iterator) {
        return new OlapDistinctTupleIterator<>(iterator);
    }

    public static <T> OlapIterator<T> head(OlapIterator<T> iterator, int count) {
        return new OlapHeadIterator<>(iterator, count);
    }

    public static <T> OlapIterator<T> tail(OlapIterator<T> iterator, int count) {
        return new OlapTailIterator<>(iterator, count);
    }

    public static <T> OlapIterator<T> subset(OlapIterator<T> iterator, int start, int count) {
        // A count of -1 selects the unbounded variant, which starts at start with no upper limit;
        // any other count is passed to the bounded variant.
        if (count == -1) return new OlapUnboundedSubSetIterator<>(iterator, start);

        return new OlapSubSetIterator<>(iterator, start, count);
    }

    public static <T> OlapIterator<T> subset(OlapIterator<T> iterator, @Nullable T from, T to) {
        // A null from bound means the range starts at the beginning, and a null to bound means it
        // runs to the end; when both are null, the first branch is taken with a null to.
        if (from == null) {
            return new OlapRangeToIterator<>(iterator, to);
        }
        if (to == null) {
            return new OlapRangeFromIterator<>(iterator, from);

        }
        return new OlapRangeFromToIterator<>(iterator, from, to);
    }

    public static OlapIterator<OlapTuple> rangeFunction(OlapIterator<OlapTuple> iterator, @Nullable OlapTuple from, @Nullable OlapTuple to) {
        if (from == null) {
            return new OlapRangeToIterator<>(iterator, to);
        }
        if (to == null) {
            return new OlapRangeFromIterator<>(iterator, from);

        }
        // Bounds are handled the same way as in subset(iterator, from, to), except that the
        // from-to case passes false as the extra constructor flag.
        return new OlapRangeFromToIterator<>(iterator, from, to, false);
    }

    public static <T> OlapIterator<T> subset(List<T> items, int end) {
        // OlapListIterator clamps the end index to the list size, so an end larger than the list
        // yields the whole list.
        return new OlapListIterator<>(items, end);
    }

    public static OlapIterator<? extends OlapTuple> union(IOlapEvaluationExceptionContext context, OlapTupleSet<? extends OlapTuple> left, OlapTupleSet<? extends OlapTuple> right, boolean keepDuplicates) {
        // The two-set form puts both sets in a list and delegates, so the dimensionality check
        // applies to it too.
        return union(context, Arrays.asList(left, right), keepDuplicates);
    }

    public static OlapIterator<? extends OlapTuple> union(IOlapEvaluationExceptionContext context, List<OlapTupleSet<? extends OlapTuple>> sets, boolean keepDuplicates) {
        // Public unions that take an error context always check that set dimensionalities agree
        // whenever more than one set is given.
        return union(context, true, sets, keepDuplicates);
    }

    public static <T extends OlapTuple> OlapIterator<T> union(List<OlapTupleSet<T>> sets, boolean keepDuplicates) {
        // This generic form takes no context and never checks dimensionality; even a single set is
        // wrapped in a list iterator.
        if (sets.isEmpty()) {
            return empty();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        OlapIterator<T> union = new OlapTupleSetListIterator<>((List) sets);

        // Without keepDuplicates, the concatenation is wrapped in a distinct iterator; with it, a
        // tuple repeated across sets is yielded once for each occurrence.
        if (!keepDuplicates) {
            return distinct(union);
        }
        return union;
    }

    private static OlapIterator<? extends OlapTuple> union(@Nullable IOlapEvaluationExceptionContext context, boolean assertSetDimensionality, List<OlapTupleSet<? extends OlapTuple>> sets, boolean keepDuplicates) {
        if (sets.isEmpty()) {
            return empty();
        }

        OlapIterator<? extends OlapTuple> union;

        if (sets.size() == 1) {
            // A single set is iterated directly and skips the dimensionality check, since there is
            // nothing to compare it against.
            union = sets.get(0).getIterator(false);
        } else {
            if (assertSetDimensionality) {
                // The dimensionality check takes the error context, so asking for the check
                // without a context throws before any iteration starts.
                if (context == null) {
                    throw new CdProgrammingException("Missing evaluation context!");
                }
                OlapTupleDimensionalityHelper.assertUnionDimensionality(context, sets);
            }
            union = new OlapTupleSetListIterator<>((List) sets);
        }

        if (!keepDuplicates) {
            return distinct(union);
        }
        return union;
    }

    public static OlapIterator<OlapTuple> crossjoin(final GFContext context, OlapTupleSet<? extends OlapTuple> left, OlapTupleSet<? extends OlapTuple> right) {
        // The statement context, dimensionality cache and tuple filter all come from the
        // evaluation context, and consistency is always asserted.
        final OlapTupleDimensionalityCache cache = context.getTupleDimensionalityCache();
        return crossjoin(context.getStatementExecutionContext(), context, cache, true, context.getTupleFilter(), Arrays.asList(left, right));
    }

    public static OlapIterator<OlapTuple> crossjoin(GFContext context, boolean assertConsistency, List<OlapTupleSet<?>> iterables) {
        return crossjoin(context.getStatementExecutionContext(), context, context.getTupleDimensionalityCache(), assertConsistency, context.getTupleFilter(), iterables);
    }

    public static OlapIterator<OlapTuple> crossjoin(GFContext context, GFFunctionArgs args, boolean assertConsistency, List<OlapTupleSet<?>> iterables) {
        // Here the error context, dimensionality cache and tuple filter come from the function
        // arguments, each resolved against the context.
        return crossjoin(context.getStatementExecutionContext(), args.getErrorContext(context), args.getTupleDimensionalityCache(context), assertConsistency, args.getTupleFilter(context), iterables);
    }

    public static OlapIterator<OlapTuple> crossjoin(OlapMdxStatementExecutionContext sContext, IOlapEvaluationExceptionContext errorContext, final OlapTupleDimensionalityCache cache, boolean assertConsistency, @Nullable OlapTupleFilter tupleFilter, List<? extends OlapIterable<? extends OlapTuple>> iterables) {
        for (final OlapIterable<? extends OlapTuple> iterable : iterables) {
            // Any null input, or any list-backed set with zero tuples, makes the whole crossjoin
            // empty without building the crossjoin iterator; other empty iterables are not
            // detected here.
            if ((iterable == null) || (iterable instanceof OlapListTupleSet) && (((OlapListTupleSet<?>) iterable).size() == 0)) {
                return empty();
            }
        }

        final OlapFastCrossjoinIterator crossjoin = new OlapFastCrossjoinIterator(new OlapFastCrossjoinContext(sContext, errorContext, S_NonEmptyBehavior.one()), iterables, tupleFilter);

        // The slower dimensionality assertion runs only when consistency is requested and the
        // crossjoin iterator itself reports a dimensionality problem; it needs a statement context
        // and throws without one.
        if (assertConsistency && !crossjoin.isDimensionalityOk()) {
            if (sContext == null) {
                throw new RuntimeException("internal error: missing evaluation context");
            }
            OlapTupleDimensionalityHelper.assertCrossjoinDimensionality(errorContext, cache, iterables);
        }

        // The tuple filter is passed to the crossjoin iterator and, when present, is also applied
        // on top of it as an iterator filter.
        if (tupleFilter == null) return crossjoin;

        return OlapIteratorFactory.filter(crossjoin, tupleFilter.asOlapTupleIteratorFilter());
    }

    public static OlapIterator<OlapMember> childrenR(OlapMember root, @Nullable OlapLevel maxLevel, boolean withRoot) {
        return new OlapChildrenRIterator(root, maxLevel, withRoot);
    }

    public static OlapIterator<OlapMember> inverseChildrenR(OlapMember root, @Nullable OlapLevel maxLevel, boolean withRoot) {
        return new OlapChildrenRInverseIterator(root, maxLevel, withRoot);
    }

    public static OlapIterator<OlapMember> multiChildrenR(OlapMemberChildren roots) {
        // No roots gives the shared empty iterator instead of a multi-root iterator.
        return roots.isEmpty() ? OlapIteratorFactory.empty() : new OlapMultiChildrenRIterator(roots);
    }

    public static OlapIterator<OlapTuple> reverse(OlapListTupleSet<? extends OlapTuple> tupleList) {
        return new OlapReverseIterator(tupleList);
    }
}
