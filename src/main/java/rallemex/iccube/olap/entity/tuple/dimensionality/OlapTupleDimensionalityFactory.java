/*
 * Static entry points for tuple dimensionalities. Four DEGENERATED singletons with empty bit sets
 * stand for null, blank, invalid and filtered-out tuples; because equals never matches two
 * distinct non-OTHER instances, they stay unequal to one another. A single hierarchy gets a fresh
 * HIERARCHY instance on each call, and tuples and bit sets go through an
 * OlapTupleDimensionalityCache. The backdoor and list unions build uncached OTHER instances.
 */
package rallemex.iccube.olap.entity.tuple.dimensionality;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapTupleDimensionalityFactory {

    /* bit set is empty */
    private static final OlapTupleDimensionality NULL_ENTITY = new OlapTupleDimensionality(OlapTupleDimensionality.Usage.DEGENERATED);
    /* blank tuple; bit set is empty */
    private static final OlapTupleDimensionality BLANK_TUPLE = new OlapTupleDimensionality(OlapTupleDimensionality.Usage.DEGENERATED);
    /* invalid tuple; bit set is empty */
    private static final OlapTupleDimensionality INVALID_TUPLE = new OlapTupleDimensionality(OlapTupleDimensionality.Usage.DEGENERATED);
    /* filtered out tuple; bit set is empty */
    private static final OlapTupleDimensionality FILTERED_OUT_TUPLE = new OlapTupleDimensionality(OlapTupleDimensionality.Usage.DEGENERATED);

    private OlapTupleDimensionalityFactory() {
        // no instance
    }

    public static OlapTupleDimensionality createForNullEntity() {
        return NULL_ENTITY;
    }

    public static OlapTupleDimensionality createForBlankTuple() {
        return BLANK_TUPLE;
    }

    public static OlapTupleDimensionality createForInvalidTuple() {
        return INVALID_TUPLE;
    }

    public static OlapTupleDimensionality createForFilteredOutTuple() {
        return FILTERED_OUT_TUPLE;
    }

    /**
     * Builds a new instance on each call, so two calls for the same index do not compare equal.
     */
    public static OlapTupleDimensionality createForHierarchy(int tupleDimensionalityIndex) {
        return new OlapTupleDimensionality(OlapTupleDimensionality.Usage.HIERARCHY, tupleDimensionalityIndex);
    }

    public static OlapTupleDimensionality create(
            OlapTupleDimensionalityCache cache,
            OlapBitSet hierarchies) {
        return cache.getOrCreate(hierarchies);
    }

    /**
     * An empty tuple is rejected before the cache is consulted; a single-member tuple resolves to
     * its hierarchy's dimensionality.
     */
    public static OlapTupleDimensionality create(
            @Nullable IOlapEvaluationExceptionContext errContext,
            OlapTupleDimensionalityCache cache,
            IOlapTuple tuple) {
        int count = tuple.getMemberCount();
        if (count == 0) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        return cache.getOrCreate(errContext, tuple);
    }

    /**
     * Null-tolerant: one null argument returns the other, and two nulls return null.
     */
    @Nullable
    public static OlapTupleDimensionality createUnionEx(
            OlapTupleDimensionalityCache cache,
            @Nullable OlapTupleDimensionality dim1,
            @Nullable OlapTupleDimensionality dim2) {
        if (dim1 == null) {
            return dim2;
        } else if (dim2 == null) {
            return dim1;
        }
        return cache.getOrCreateUnion(dim1, dim2);
    }

    /**
     * Folds union over the members starting from BLANK_TUPLE. Each step allocates a new OTHER
     * instance, and an empty array returns BLANK_TUPLE itself.
     */
    public static OlapTupleDimensionality createBackdoor(OlapMember[] members) {
        OlapTupleDimensionality dimensionality = BLANK_TUPLE;
        for (OlapMember member : members) {
            dimensionality = dimensionality.union(member.getTupleDimensionality());
        }
        return dimensionality;
    }

    /**
     * An empty list yields an empty OTHER instance, which equals BLANK_TUPLE and the other empty
     * singletons because OTHER compares by bits.
     */
    public static OlapTupleDimensionality createUnionEx(List<OlapTupleDimensionality> dimensionalities) {
        OlapBitSet newBitSet = new OlapBitSet();
        dimensionalities.forEach(dim -> newBitSet.or(dim.asBitSet()));
        return new OlapTupleDimensionality(OlapTupleDimensionality.Usage.OTHER, newBitSet);
    }
}
