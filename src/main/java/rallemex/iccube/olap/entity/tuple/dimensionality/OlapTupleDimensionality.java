/*
 * Records which hierarchies a tuple spans as a bit set indexed by each hierarchy's tuple
 * dimensionality index, tagged with a Usage that governs equality. The count of set bits is stored
 * in size at construction. The operations and, or, union and unionEx build their results on copies
 * of the bits, while asBitSet hands out the internal set itself. getMapping lazily turns the set
 * into a table from hierarchy index to position. Instances whose usage is not OTHER equal only
 * themselves, whereas an OTHER instance equals any instance with the same bits.
 */
package rallemex.iccube.olap.entity.tuple.dimensionality;

import rallemex.common.collection.CdArrayList;
import rallemex.iccube.cluster.shared.schema.S_BitSetTupleDimensionality;
import rallemex.iccube.cluster.shared.schema.S_MemberDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.IOlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import org.jetbrains.annotations.Nullable;

public class OlapTupleDimensionality implements S_TupleDimensionality, IOlapDimensionality {

    public enum Usage {
        DEGENERATED,
        HIERARCHY,
        CACHE,
        OTHER
    }

    private final Usage usage;
    /**
     * Bit i set means the hierarchy with tuple dimensionality index i belongs to the tuple. The
     * constructors that take an OlapBitSet keep the caller's object rather than copying it.
     */
    private final OlapBitSet hierarchies;

    // lazily built; used like mapping[hierarchyIdx] -> posIdx
    private int[] mapping;

    /**
     * Counted once at construction, whereas cardinality() recounts the live set, so the two differ
     * if the set returned by asBitSet is altered afterwards.
     */
    private final int size;

    OlapTupleDimensionality(Usage usage) {
        this(usage, new OlapBitSet(), -1);
    }

    OlapTupleDimensionality(Usage usage, int tupleDimensionalityIndex) {
        this(usage, new OlapBitSet(), tupleDimensionalityIndex);
    }

    OlapTupleDimensionality(Usage usage, OlapBitSet hierarchies) {
        this(usage, hierarchies, -1);
    }

    /**
     * An index of -1 or -2 leaves the set as given; any other index sets its bit, so
     * createForHierarchy(5) gives bits {5} and size 1.
     */
    private OlapTupleDimensionality(Usage usage, OlapBitSet hierarchies, int tupleDimensionalityIndex) {
        this.usage = usage;
        this.hierarchies = hierarchies;

        if (tupleDimensionalityIndex != -1 && tupleDimensionalityIndex != -2) {
            this.hierarchies.set(tupleDimensionalityIndex);
        }

        this.size = hierarchies.cardinality();
    }

    public OlapTupleDimensionality(Usage usage, long[] words) {
        this.usage = usage;
        this.hierarchies = new OlapBitSet(words);
        this.size = hierarchies.cardinality();
    }

    public OlapTupleDimensionality(OlapBitSet bitSet) {
        this.usage = Usage.OTHER;
        this.hierarchies = bitSet;
        this.size = hierarchies.cardinality();
    }

    /**
     * Unlike asBitSet, returns an independent copy that callers can alter without touching this
     * instance.
     */
    public OlapBitSet copyBitSet() {
        return new OlapBitSet(this.hierarchies);
    }

    /**
     * True when the two tuples share at least one hierarchy.
     */
    public static boolean same(OlapTuple tuple, OlapTuple tuple2) {
        return tuple.getTupleDimensionality().intersects(tuple2.getTupleDimensionality());
    }

    @Override
    public OlapBitSet asBitSet() {
        return this.hierarchies;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    @Override
    public int cardinality() {
        return hierarchies.cardinality();
    }

    public boolean isIn(OlapHierarchy hierarchy) {
        return hierarchies.get(hierarchy.getTupleDimensionalityIndex());
    }

    @Override
    public boolean isIn(S_MemberDef member) {
        return this.hierarchies.get(member.getHierIdx());
    }

    /**
     * Intersection in S_TupleDimensionality form. If either side is empty, or the intersection is
     * empty, the shared ZERO instance is returned; otherwise a new instance is built, so {1,3} and
     * {3,4} give {3}.
     */
    @Override
    public S_TupleDimensionality and(S_TupleDimensionality other) {
        if (isEmpty() || other.isEmpty()) {
            return S_BitSetTupleDimensionality.ZERO;
        }

        OlapBitSet copy = new OlapBitSet(this.hierarchies);
        copy.and(other.asBitSet());

        if (copy.isEmpty()) {
            return S_BitSetTupleDimensionality.ZERO;
        }
        return new S_BitSetTupleDimensionality(copy.getWords());
    }

    /**
     * Same intersection for OlapTupleDimensionality: an empty result returns the blank-tuple
     * singleton, and a non-empty one returns a new OTHER instance.
     */
    public OlapTupleDimensionality and(OlapTupleDimensionality other) {
        if (isEmpty() || other.isEmpty()) {
            return OlapTupleDimensionalityFactory.createForBlankTuple();
        }

        OlapBitSet copy = new OlapBitSet(this.hierarchies);
        copy.and(other.asBitSet());


        if (copy.isEmpty()) {
            return OlapTupleDimensionalityFactory.createForBlankTuple();
        }
        return new OlapTupleDimensionality(copy);
    }

    /**
     * The identity check makes an instance intersect itself even when its set is empty.
     */
    public boolean intersects(OlapTupleDimensionality other) {
        return this == other || this.hierarchies.intersects(other.hierarchies);
    }

    public boolean containsAll(OlapTupleDimensionality other) {
        return this.hierarchies.containsAll(other.hierarchies);
    }

    /**
     * The result has usage OTHER, so it equals any instance with the same bits.
     */
    @Override
    public OlapTupleDimensionality union(S_TupleDimensionality dimensionality) {
        OlapBitSet newBitSet = unionEx(dimensionality);
        return new OlapTupleDimensionality(Usage.OTHER, newBitSet);
    }

    public OlapBitSet unionEx(S_TupleDimensionality dimensionality) {
        OlapBitSet newBitSet = new OlapBitSet();
        newBitSet.or(this.hierarchies);
        newBitSet.or(dimensionality.asBitSet());
        return newBitSet;
    }

    public OlapBitSet andBitSet(OlapTupleDimensionality colDimensionality) {
        OlapBitSet newSet = new OlapBitSet(this.hierarchies);
        newSet.and(colDimensionality.hierarchies);
        return newSet;
    }

    /**
     * A null argument returns this very instance; otherwise the result is a new OTHER instance
     * over the combined bits.
     */
    public OlapTupleDimensionality or(@Nullable OlapTupleDimensionality dimensionality) {
        if (dimensionality == null) {
            return this;
        }
        OlapBitSet newSet = new OlapBitSet(this.hierarchies);
        newSet.or(dimensionality.hierarchies);
        return new OlapTupleDimensionality(Usage.OTHER, newSet);
    }

    /**
     * The fast path reads the field without locking. Only a missing table goes through the
     * synchronized builder, which checks again so that concurrent callers do not rebuild it.
     */
    public int[] getMapping() {
        if (this.mapping == null) {
            return getOrCreateMapping();
        }
        return this.mapping;
    }

    private synchronized int[] getOrCreateMapping() {
        if (this.mapping != null) {
            return this.mapping;
        }

        // Slot i receives the position of set bit i among all set bits in ascending order, and
        // slots the list holds as null become -1. For bits {2,5}, slot 2 gets 0 and slot 5 gets 1.
        CdArrayList<Integer> array = new CdArrayList<>();

        int pos = 0;
        for (int i = hierarchies.nextSetBit(0); i >= 0; i = hierarchies.nextSetBit(i + 1)) {
            array.set(i, pos++);
        }


        int[] mappingArray = new int[array.size()];
        for (int i = 0; i < array.size(); i++) {
            Integer integer = array.get(i);
            mappingArray[i] = null == integer ? -1 : integer;
        }
        this.mapping = mappingArray;
        return this.mapping;
    }

    public boolean equals_(Object obj) {
        return equals(obj);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        OlapTupleDimensionality that = (OlapTupleDimensionality) obj;

        // When neither side is OTHER, distinct instances are never equal, even with the same bits.
        // Two HIERARCHY instances for index 4 differ, while an OTHER instance over {4} equals each
        // of them.
        if (this.usage != Usage.OTHER && that.usage != Usage.OTHER) {return false;}

        return hierarchies.equals(that.hierarchies);
    }

    @Override
    public int hashCode() {
        // Matches equals: an OTHER instance equals any instance with the same bits, so all
        // instances hash by their bits.
        return hierarchies.hashCode();
    }

    /*
     * result string consists of the collected hierarchy unique names separated by comma ",",
     * unknown indexes are written as numbers:
     * ( Hierarchy 1, Hierarchy 2 )
     */
    public String asString(OlapMdxStatementExecutionContext context) {
        // An empty set prints "(  )".
        StringBuilder sb = new StringBuilder("( ");

        OlapNameContext nameContext = context.getNameContext();
        boolean needComma = false;

        for (int idx = hierarchies.nextSetBit(0); idx >= 0; idx = hierarchies.nextSetBit(idx + 1)) {
            if (needComma)
                sb.append(", ");

            OlapHierarchy hierarchy = context.lookupHierarchyByTupleDimensionalityIndex(idx);
            if (hierarchy != null) {
                sb.append(hierarchy.getUniqueName(nameContext));
            } else {
                sb.append(idx);
            }
            needComma = true;
        }
        sb.append(" )");

        return sb.toString();
    }

    @Override
    public String toString() {
        return hierarchies.toString();
    }

    public long[] getWords() {
        return this.hierarchies.getWords();
    }

    /**
     * The identity check short-cuts the bit set comparison.
     */
    public boolean isIn(OlapTupleDimensionality dimensionality) {
        return this == dimensionality || hierarchies.isIn(dimensionality.hierarchies);
    }
}
