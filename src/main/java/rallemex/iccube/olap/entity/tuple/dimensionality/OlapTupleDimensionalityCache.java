/*
 * Interns tuple dimensionalities in a concurrent map keyed by bit set, so every lookup for the
 * same hierarchies returns one CACHE instance; this matters because a CACHE instance equals
 * another non-OTHER instance only by identity. A tuple's key is built from its members' hierarchy
 * indexes, and a repeated hierarchy is reported as a dimensionality error. Single-member tuples,
 * and unions of two matching single hierarchies, bypass the map. The passed or built OlapBitSet
 * becomes both the map key and the instance's internal set.
 */
package rallemex.iccube.olap.entity.tuple.dimensionality;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapTupleDimensionalityCache {
    private final Map<OlapBitSet, OlapTupleDimensionality> tupleDimensionalities = new ConcurrentHashMap<>();

    /**
     * Sets with fewer than two bits throw inside computeIfAbsent, so nothing is stored for them. A
     * key already cached through the union path is returned without that check.
     */
    public OlapTupleDimensionality getOrCreate(OlapBitSet hierarchies) {
        return tupleDimensionalities.computeIfAbsent(hierarchies, key -> {
            if (hierarchies.cardinality() < 2) {
                throw new CdShouldNotBeHereProgrammingException();
            }
            return new OlapTupleDimensionality(OlapTupleDimensionality.Usage.CACHE, hierarchies);
        });
    }

    public OlapTupleDimensionality getOrCreate(
            @Nullable IOlapEvaluationExceptionContext errContext,
            IOlapTuple tuple) {
        int count = tuple.getMemberCount();
        // With one member, the hierarchy's own dimensionality is returned and the map is not
        // touched.
        if (count == 1) {
            OlapMember member = tuple.getMember(0);
            return member.getHierarchy().getTupleDimensionality();
        }
        OlapBitSet key = createLookupKey(errContext, tuple);
        OlapTupleDimensionality dim = getOrCreateTupleDimensionality(key);
        return dim;
    }

    private static OlapBitSet createLookupKey(
            @Nullable IOlapEvaluationExceptionContext context,
            IOlapTuple tuple) {
        OlapBitSet hierarchies = new OlapBitSet();
        int count = tuple.getMemberCount();

        for (int idx = 0; idx < count; ++idx) {

            OlapMember member = tuple.getMember(idx);
            OlapHierarchy hierarchy = member.getHierarchy();
            int bit = hierarchy.getTupleDimensionalityIndex();
            // When setX returns true, the tuple goes to onDimensionalityError. A null context is
            // replaced by the NULL context, while a context with dimensionality checks off skips
            // the report and keeps going.
            if (hierarchies.setX(bit)) {
                if (context == null) {
                    context = IOlapEvaluationExceptionContext.NULL;
                } else if (!context.isDimensionalityCheck()) {
                    continue;
                }
                OlapTupleDimensionalityHelper.onDimensionalityError(context, tuple);
            }
        }
        return hierarchies;
    }

    public OlapTupleDimensionality getOrCreateUnion(OlapTupleDimensionality dim1,
                                                    OlapTupleDimensionality dim2) {
        // Two single-hierarchy sets that intersect hold the same hierarchy, for example {3} and
        // {3}, so dim1 is returned as is.
        if (dim1.size() == 1 && dim2.size() == 1 && dim1.intersects(dim2)) {
            return dim1;
        }
        OlapBitSet key = dim1.unionEx(dim2);
        OlapTupleDimensionality dim = getOrCreateTupleDimensionality(key);
        return dim;
    }

    private OlapTupleDimensionality getOrCreateTupleDimensionality(OlapBitSet key) {
        return tupleDimensionalities.computeIfAbsent(key, bits -> new OlapTupleDimensionality(OlapTupleDimensionality.Usage.CACHE, bits));
    }
}
