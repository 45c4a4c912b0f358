/*
 * Passes on only the items of another iterator that the filter accepts. Metadata queries go to
 * that iterator. Rewrites such as the fast crossjoin and the member-crossjoin decoration are
 * applied to the underlying iterator and wrapped again with the same filter; a null from the
 * underlying iterator is returned as null.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class OlapFilterIterator<T> extends OlapBaseIterator<T> {

    final OlapIterator<T> iterator;
    /**
     * The filter has its own reset and newInstance, so it may carry state across items.
     */
    final IOlapIteratorFilter<? super T> filter;
    
    public OlapFilterIterator(OlapIterator<T> iterator, IOlapIteratorFilter<? super T> filter) {
        this.iterator = iterator;
        this.filter = filter;
    }

		@Override
		public @Nullable OlapIterator<T> fastCrossjoinForNonEmptyProcessing(OlapFastCrossjoinContext crossjoinContext) {
        // A null here means no optimized form exists, and none is built for the filter either.
        OlapIterator<T> optimized = iterator.fastCrossjoinForNonEmptyProcessing(crossjoinContext);
        if (optimized == null) {
            return null;
				}
        return new OlapFilterIterator<T>(optimized, filter);
    }
    
    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return iterator.getTupleDimensionality();
    }
    
    @Override
    public @Nullable List<OlapMember> tryExtractMeasures(OlapHierarchy measureHierarchy) {
        return iterator.tryExtractMeasures(measureHierarchy);
    }
    
    @Override
    public long fastEstimatedSize() {
        // The estimate ignores the filter, so it counts rejected items too.
        return iterator.fastEstimatedSize();
    }
    
    @Override
    public boolean mightHaveCalcMember() {
        return iterator.mightHaveCalcMember();
    }
    
    @Override
    public boolean isMembersCrossjoin() {
        return iterator.isMembersCrossjoin() || super.isMembersCrossjoin();
    }
    
    @Override
    public OlapBaseIterator<T> decorateMemberCrossjoin(Function<OlapIterator<OlapMember>, OlapIterator<OlapMember>> t) {
        OlapBaseIterator<T> underlying = iterator.decorateMemberCrossjoin(t);
        return underlying==null ? null: new OlapFilterIterator<T>(underlying, filter);
    }
    
    @Override
    public void reset() {
        // Both are reset, so a new pass starts from fresh filter state as well as from the first
        // item.
        filter.reset();
        iterator.reset();
    }
    
    @Override
    protected T safeNext() {
        T item;
        while ((item = iterator.next()) != null && !filter.accept(item));
        return item;
    }

		@Override
    public OlapIterator<T> newInstance() {
        // A copy gets new instances of both the source and the filter, so two copies do not share
        // position or filter state.
        return new OlapFilterIterator<>(iterator.newInstance(), filter.newInstance());
    }

    public OlapIterator getUnderlyingIterator() {
        return iterator;
    }

    public OlapFilterIterator<T> withUnderlying(OlapIterator<T> iter) {
        // Unlike newInstance, this reuses the same filter object.
        return new OlapFilterIterator<>(iter, filter);
    }

    public IOlapIteratorFilter<? super T> getFilter() {
        return filter;
    }

    @Override
    public void hackForNonEmptyX() {
        iterator.hackForNonEmptyX();
    }
}
