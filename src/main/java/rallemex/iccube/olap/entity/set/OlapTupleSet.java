/*
 * Abstract base for OLAP tuple sets, typed as SET and acting as its own set view when a set is
 * needed. Subclasses supply iteration, sizing, slicing, naming and ordering. The shared operations
 * here (range, distinct, except, intersect, equality and MDX rendering) all read the set through
 * getIterator(false). Those that build a new set wrap a lazy filtered or sub-ranged iterator
 * through OlapSetFactory. Except and intersect share one path that chooses a lookup collection for
 * the other set and one of two nested filters, depending on whether duplicates are kept. Both
 * equals and toMdxString reset their iterators before walking them.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.collection.OlapDistinctTupleSet;
import rallemex.iccube.collection.OlapIterable;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapLazyDistinctCollection;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.lambda.IOlapLambdaProcessingEnabled;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapSetFormulaEvaluationContext;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public abstract class OlapTupleSet<T extends OlapTuple>
        extends OlapNonScalarAbstractEntity
        implements OlapIterable<T>, IOlapLambdaProcessingEnabled<OlapTupleSet<T>> {

    public static final String FRIENDLY_NAME = "set";

    protected OlapTupleSet() {
    }

    public OlapEntityVarType getVarType() {
        return OlapEntityVarType.SET;
    }

    /**
     * Returns this same instance, so parallel lambda workers share this set rather than each
     * getting its own copy.
     */
    @Override
    public OlapTupleSet<T> forkForParallelLambdaProcessing() {
        return this;
    }

    public abstract OlapTupleSet<T> materialize();

    /**
     * If it's safe to do so, returns this as a OlapTupleSet<OlapMember>.
     * <p>
     * Important: do not transform the OlapTupleSet<OlapMember> back to this, some properties are not transferred.
     * Just use it as a safe way to access some method.
     *
     * @return nullable if not a OlapTupleSet<OlapMember>
     */
    @Nullable("not a member set")
    public abstract OlapTupleSet<OlapMember> asMemberSet();

    public abstract OlapTupleSet<T> convertToMaterializedNamedSet( final OlapSetFormulaEvaluationContext context, final String name, final int size );

    public abstract OlapTupleSet<T> convertToAsNamedSet( final String name );

    public abstract boolean isSlicerFiltered();

    public abstract boolean isNamedSet();

    public abstract boolean isAsNamedSet();

    /**
     * A set counts as identifiable when it is either a named set or an AS-named set;
     * asIdentifiableSet returns the set only in that case and null otherwise.
     */
    public boolean isIdentifiable() {
        return isNamedSet() || isAsNamedSet();
    }

    public @Nullable OlapTupleSet asIdentifiableSet() {
        if( isIdentifiable() ) {
            return this;
        }
        return null;
    }

    public abstract @Nullable String getName();

    @Override
    protected final OlapTupleSet<T> toSet_( final IOlapPrepareContext context ) {
        return this;
    }

    @Override
    public final boolean isToSetApplicable( final IOlapPrepareContext context ) {
        return true;
    }

    /**
     * @return same as size but can be -1 if the value cannot be easily relevated
     */
    public abstract long fastEstimatedSize();

    /**
     * 
     * @return nullable if size cannot be quick computed
     */
    public @Nullable Long getSetFastEstimatedSize() {
        // Only the -1 sentinel maps to null; any other value, including other negatives, is boxed
        // and returned as is.
        final long estimated = fastEstimatedSize();
        if( estimated == -1 ) {
            return null;
        }
        return estimated;
    }

    public abstract boolean mightHaveCalcMember();

    /**
     * Do not properly compute the size.
     * TO be used by force since the negative size is meaning full error.
     */
    public abstract int _sizeSlow();

    /**
     * Do not properly compute the get.
     * TO be used by force since the negative size is meaning full error.
     */
    public abstract @Nullable T _getSlow( int index );

    public abstract OlapTupleSet<T> hierarchize( boolean postOrder );

    public abstract OlapTupleSet<T> head( int count );

    public abstract OlapTupleSet<T> tail( final int count );

    public abstract OlapTupleSet<T> subset( final int start, final int count );

    public OlapTupleSet<T> range( final @Nullable T start, final @Nullable T end ) {
        // Only the case where both bounds are null is rejected; a single null bound is passed
        // through to OlapIteratorFactory.subset. The result is a lazy set over part of this set's
        // own iterator.
        if( start == null && end == null ) {
            throw new CdProgrammingException( "Inconsistent range( null, null ) usage." );
        }

        final OlapIterator<T> iterator = getIterator( false );

        final OlapIterator<T> riterator = OlapIteratorFactory.subset( iterator,
                                                                      start,
                                                                      end );

        return OlapSetFactory.instance( riterator );
    }

    public OlapTupleSet<T> except( final IOlapEvaluationExceptionContext context,
                                   boolean assertSetDimensionality,
                                   OlapTupleSet<? extends OlapTuple> second,
                                   boolean retainDuplicate ) {
        // except passes isExcept true and intersect passes false; both go through the same private
        // exceptOrIntersect.
        return exceptOrIntersect( context, assertSetDimensionality, second, retainDuplicate, true );
    }

    public OlapTupleSet<T> intersect( IOlapEvaluationExceptionContext context,
                                      boolean assertSetDimensionality,
                                      OlapTupleSet<? extends OlapTuple> set,
                                      boolean retainDuplicate ) {
        return exceptOrIntersect( context, assertSetDimensionality, set, retainDuplicate, false );
    }

    public OlapTupleSet<T> distinct() {
        // Deduplication happens lazily in OlapIteratorFactory.distinct as the wrapped iterator is
        // consumed.
        final OlapIterator<T> iterator = getIterator( false );
        final OlapIterator<T> diterator = OlapIteratorFactory.distinct( iterator );
        return OlapSetFactory.instance( diterator );
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    private OlapTupleSet<T> exceptOrIntersect( final IOlapEvaluationExceptionContext context,
                                               final boolean assertSetDimensionality,
                                               final OlapTupleSet<? extends OlapTuple> other,
                                               final boolean retainDuplicate,
                                               final boolean isExcept ) {
        // The dimensionality check runs first, and only on request, before any lookup collection
        // is built for the other set.
        if( assertSetDimensionality ) {
            OlapTupleDimensionalityHelper.assertExceptOrIntersectDimensionality( context, this, other );
        }
        // A list set exposes its tuples field directly, so its list serves as the lookup
        // collection for contains checks. Any other set is read through an
        // OlapLazyDistinctCollection over it.
        if( other instanceof OlapListTupleSet ) {
            final List<? extends OlapTuple> tuples = ( (OlapListTupleSet<? extends OlapTuple>)other ).tuples;
            final OlapTupleSet<T> result = exceptOrIntersect( this, tuples, retainDuplicate, isExcept );
            return result;
        } else {
            final Collection<? extends OlapTuple> tuples = new OlapLazyDistinctCollection<>( other );
            final OlapTupleSet<T> result = exceptOrIntersect( this, tuples, retainDuplicate, isExcept );
            return result;
        }
    }

    private static <T extends OlapTuple> OlapTupleSet<T> exceptOrIntersect( final OlapTupleSet<T> tuples,
                                                                            final Collection<? extends OlapTuple> others,
                                                                            final boolean retainDuplicate,
                                                                            final boolean isExcept ) {
        // With retainDuplicate the stateless ExceptIteratorFilter keeps every passing occurrence.
        // Otherwise ExceptIntersectIteratorFilter also drops repeats. Example with this {a,b,b,c}
        // and other {a}: except gives {b,b,c} when retaining and {b,c} when not. For {a,a,b}
        // intersect {a} it gives {a,a} and {a} respectively.
        if( retainDuplicate == true ) {
            final OlapAbstractIteratorFilter<OlapTuple> filter = new ExceptIteratorFilter( others, isExcept );
            final OlapIterator<T> filtered = OlapIteratorFactory.filter( tuples.getIterator( false ), filter );
            return OlapSetFactory.instance( filtered );
        } else {
            final OlapAbstractIteratorFilter<OlapTuple> filter = new ExceptIntersectIteratorFilter( others, isExcept );
            final OlapIterator<T> filtered = OlapIteratorFactory.filter( tuples.getIterator( false ), filter );
            return OlapSetFactory.instance( filtered );
        }
    }

    @Override
    public boolean equals( final Object o ) {
        if( this == o ) {
            return true;
        }
        // Any two OlapTupleSet instances can be equal, whatever their subclass, when their tuples
        // match one by one in the same order.
        if( o == null || o instanceof OlapTupleSet == false ) {
            return false;
        }
        final OlapTupleSet other = (OlapTupleSet)o;
        final OlapIterator otuples = other.getIterator( false );
        final OlapIterator ttuples = getIterator( false );
        return compare( otuples, ttuples );
    }

    private static boolean compare( final OlapIterator<?> otuples, final OlapIterator<?> ttuples ) {
        // Both iterators restart from the beginning, since they may already have been walked.
        otuples.reset();
        ttuples.reset();
        Object ttuple;
        // Walks both in lockstep and fails at the first unequal pair or when the other set runs
        // out first. It relies on next() returning null at the end.
        while( ( ttuple = ttuples.next() ) != null ) {
            final Object otuple = otuples.next();
            if( otuple == null ) {
                return false;
            } else if( ttuple.equals( otuple ) == false ) {
                return false;
            }
        }
        // After this set ends, the other must be exhausted too. Example: {a,b} against {a,b,c}
        // passes both pairs, but this next() yields c rather than null, so the result is false.
        return otuples.next() == null;
    }

    @Override
    public int hashCode() {
        // Any call throws CdProgrammingException, so these sets cannot serve as keys in hash-based
        // collections.
        throw new CdProgrammingException( "Too much ;-) " );
    }

    @Override
    public String toMdxString( final OlapNameContext nameContext, final boolean truncate, final int maxSize ) {
        final StringBuilder sb = new StringBuilder();
        sb.append( "{" );

        OlapIterator<T> tuples = getIterator( false );
        tuples.reset();
        OlapTuple tuple;
        while( ( tuple = tuples.next() ) != null ) {
            // A length of 1 means only "{" has been written, so a comma goes before every tuple
            // but the first.
            if( sb.length() > 1 ) {
                sb.append( "," );
            }
            final String str = tuple.toMdxString( nameContext, truncate, maxSize );
            sb.append( str );
            // The check runs after each whole tuple, and -1 disables it. Example with maxSize 10:
            // "{[A].[x]" is 8 long, then ",[B].[y]" makes 16 > 10. With truncate the result is
            // "{[A].[x],[" plus " ...", with no closing brace; without truncate
            // OlapTruncatedString is thrown.
            if( maxSize != -1 && sb.length() > maxSize ) {
                if( truncate ) {
                    return sb.substring( 0, maxSize ) + " ...";
                } else {
                    throw new OlapTruncatedString();
                }
            }
        }
        sb.append( "}" );
        return sb.toString();
    }

    public abstract OlapListTupleSet<T> asTupleList();

    public abstract boolean isMembersCrossjoin();

    /**
     * 
     * @param decorator must resist TO MANY iterator :-3
     * @return null if it cannot be applied 
     */
    public @Nullable OlapTupleSet<T> decorateMemberCrossjoin( final Function<OlapIterator<OlapMember>, OlapIterator<OlapMember>> decorator ){
        // The base implementation returns null, meaning the decorator cannot be applied here;
        // being public and non-final, it can be overridden by subclasses.
        return null;
    }

    public abstract void setUnorder();

    public abstract boolean isUnorder();

    @Override
    public String toStringForDebugger() {
        final String name = getName();
        // Unnamed sets show as "{...}" so the debugger never has to iterate the set.
        return name != null ? name : "{...}";
    }

    public abstract boolean _isEmpty();

    public abstract void forEach( Consumer<? super T> action );

    /**
     * Keeps a tuple when its presence in others differs from isExcept: except keeps tuples absent
     * from others, intersect keeps those present. It holds no per-iteration state, so newInstance
     * hands back this same object.
     */
    private static class ExceptIteratorFilter
            implements OlapAbstractIteratorFilter<OlapTuple> {
        private final Collection<? extends OlapTuple> others;
        private final boolean isExcept;

        public ExceptIteratorFilter( Collection<? extends OlapTuple> other, boolean isExcept ) {
            this.others = other;
            this.isExcept = isExcept;
        }

        @Override
        public boolean accept( OlapTuple tuple ) {
            return others.contains( tuple ) ^ isExcept;
        }

        public IOlapIteratorFilter<OlapTuple> newInstance() {
            return this;
        }
    }

    /**
     * Like ExceptIteratorFilter but also remembers every tuple it accepted, so each distinct tuple
     * passes at most once. The memory is null until reset() runs, so reset must precede accept.
     */
    private static class ExceptIntersectIteratorFilter
            implements OlapAbstractIteratorFilter<OlapTuple> {

        private final Collection<? extends OlapTuple> others;
        private final boolean isExcept;
        private OlapDistinctTupleSet<OlapTuple> intersect;

        public ExceptIntersectIteratorFilter( Collection<? extends OlapTuple> other, boolean isExcept ) {
            this.others = other;
            this.isExcept = isExcept;
            this.intersect = null;
        }

        @Override
        public void reset() {
            // Each reset starts a fresh memory, so re-walking the filtered set yields the same
            // tuples again instead of rejecting all of them.
            intersect = new OlapDistinctTupleSet<>();
        }

        @Override
        public boolean accept( OlapTuple tuple ) {
            if( others.contains( tuple ) ^ isExcept ) {
                // A tuple that passes the membership test is accepted the first time and rejected
                // on any later occurrence. Tuples failing the test are never recorded.
                if( intersect.contains( tuple ) ) {
                    return false;
                } else {
                    intersect.add( tuple );
                    return true;
                }
            }
            return false;
        }

        @Override
        public IOlapIteratorFilter<OlapTuple> newInstance() {
            // A fresh filter with its own memory, sharing only the read-only lookup collection and
            // flag, so separate iterators do not see each other's accepted tuples.
            return new ExceptIntersectIteratorFilter( others, isExcept );
        }
    }
}
