/*
 * Wraps another iterator and drops every tuple it has already returned, keeping the order of first
 * occurrence. The tuples seen so far are kept in a set that is cleared on reset. Metadata queries
 * and copies go to the wrapped iterator.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapDistinctTupleSet;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Purpose: remove duplicates tuple and keep same order.
 */
class OlapDistinctTupleIterator<T extends OlapTuple> extends OlapBaseIterator<T> {

    private final OlapDistinctTupleSet iterated = new OlapDistinctTupleSet();
    private final OlapIterator<T> iterator;
    
    OlapDistinctTupleIterator(OlapIterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public @Nullable List<OlapMember> tryExtractMeasures(OlapHierarchy measureHierarchy) {
        return iterator.tryExtractMeasures(measureHierarchy);
    }
    
    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return iterator.getTupleDimensionality();
    }
    
    @Override
    public long fastEstimatedSize() {
        // The estimate is the wrapped size, so it counts duplicates.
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
    public void reset() {
        // The seen set must be cleared together with the reset, or a second pass would return
        // nothing.
        iterated.clear();
        iterator.reset();
    }
    
    @Override
    protected T safeNext() {
        T item;
        while ((item = iterator.next()) != null && iterated.contains(item));
        
        if (item == null)
            return null;
        iterated.add(item);
        
        return item;
    }

    @Override
    public boolean _isEmpty() {
        return iterator._isEmpty();
    }
    
    @Override
    public OlapDistinctTupleIterator<T> newInstance() {
        // The copy starts with an empty seen set over a new instance of the wrapped iterator.
        return new OlapDistinctTupleIterator<T>(iterator.newInstance());
    }

    @Override
    public void hackForNonEmptyX() {
        iterator.hackForNonEmptyX();
    }
}
