/*
 * Pairs a tuple with an ordinal; ASC_COMPARATOR orders by ordinal alone, so tuples with equal
 * ordinals compare as equal whatever their content.
 */
package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public class OlapITuple {
    public static final Comparator<OlapITuple> ASC_COMPARATOR = (o1, o2) -> Integer.compare(o1.ordinal, o2.ordinal);

    public final OlapTuple tuple;
    public final int ordinal;

    public OlapITuple(OlapTuple tuple, int ordinal) {
        this.tuple = tuple;
        this.ordinal = ordinal;
    }

    public OlapTuple getTuple() {
        return tuple;
    }
}
