/*
 * Pairs an OlapTuple with a scalar value and the position it came from, and supplies comparators
 * that order such pairs by value. The numeric comparators compare the doubles from
 * OlapNumericEntity.value(). The others delegate to OlapScalarOperators.compare with a
 * caller-supplied string comparator. All but the two RAW comparators fall back to pos on equal
 * values, so ties keep their source order and the ordering is total. Member and dimensionality
 * queries pass straight through to the wrapped tuple.
 */
package rallemex.iccube.collection;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Comparator;

public class OlapVTuple<T extends OlapScalarEntity> {
    /**
     * Ascending by numeric value: for example, 3.0 at pos 5 and 3.0 at pos 2 sort with pos 2
     * first.
     */
    public static final Comparator<OlapVTuple<OlapNumericEntity>> NUMERICAL_ASC_COMPARATOR = new Comparator<OlapVTuple<OlapNumericEntity>>() {
        @Override
        public int compare(OlapVTuple<OlapNumericEntity> o1, OlapVTuple<OlapNumericEntity> o2) {
            int cmp = Double.compare(o1.value.value(), o2.value.value());
            if (cmp != 0) {
                return cmp;
            }
            return Integer.compare(o1.pos, o2.pos);
        }
    };
    /**
     * Only the value comparison swaps o1 and o2, not the pos comparison, so equal values still
     * come out in ascending pos order and descending sorts keep ties in source order.
     */
    public static final Comparator<OlapVTuple<OlapNumericEntity>> NUMERICAL_DESC_COMPARATOR = new Comparator<OlapVTuple<OlapNumericEntity>>() {
        @Override
        public int compare(OlapVTuple<OlapNumericEntity> o1, OlapVTuple<OlapNumericEntity> o2) {
            int cmp = Double.compare(o2.value.value(), o1.value.value());
            if (cmp != 0) {
                return cmp;
            }
            return Integer.compare(o1.pos, o2.pos);
        }
    };
    public final OlapTuple tuple;
    public final T value;
    /**
     * Index of the entry in its source sequence; the comparators use it only to break ties.
     */
    private final int pos;

    public OlapVTuple(OlapTuple tuple, T value, int pos) {
        this.tuple = tuple;
        this.value = value;
        this.pos = pos;
    }

    public static final Comparator<OlapVTuple<OlapScalarEntity>> DESC_COMPARATOR(Comparator<String> stringComparator) {
        return (o1, o2) -> {
            int cmp = OlapScalarOperators.compare(stringComparator, o2.value, o1.value);
            if (cmp != 0) {
                return cmp;
            }
            return Integer.compare(o1.pos, o2.pos);
        };
    }

    /**
     * Returns 0 on equal values with no pos tie-break, so the order of ties is left to whatever
     * sort uses it.
     */
    public static final Comparator<OlapVTuple<OlapScalarEntity>> RAW_ASC_COMPARATOR(Comparator<String> stringComparator) {
        return (o1, o2) -> {
            int cmp = OlapScalarOperators.compare(stringComparator, o1.value, o2.value);
            return cmp;
        };
    }

    public static final Comparator<OlapVTuple<OlapScalarEntity>> RAW_DESC_COMPARATOR(Comparator<String> stringComparator) {
        return (o1, o2) -> {
            int cmp = OlapScalarOperators.compare(stringComparator, o2.value, o1.value);
            return cmp;
        };
    }

    public static Comparator<OlapVTuple<OlapScalarEntity>> ASC_COMPARATOR(Comparator<String> stringComparator) {
        return (o1, o2) -> {
            int cmp = OlapScalarOperators.compare(stringComparator, o1.value, o2.value);
            if (cmp != 0) {
                return cmp;
            }
            return Integer.compare(o1.pos, o2.pos);
        };
    }

    public int getPos() {
        return pos;
    }

    public OlapTupleDimensionality getTupleDimensionality() {
        return tuple.getTupleDimensionality();
    }

    /**
     * Both equals and hashCode throw on any call, so instances can't be compared with equals or
     * used as keys in hash-based collections; order them with the comparators instead.
     */
    @Override
    public final boolean equals(Object o) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public final int hashCode() {
        throw new CdDoNotCallMeProgrammingException();
    }

    public int getMemberCount() {
        return tuple.getMemberCount();
    }

    public OlapMember getMember(int idx) {
        return tuple.getMember(idx);
    }

    @Override
    public String toString() {
        return tuple.toString() + ":" + value;
    }
}
