/*
 * Pair of two comparable values ordered by the first value, with the second value breaking ties;
 * both comparisons are delegated to CdClassUtils.compareTo.
 */
package rallemex.common.collection;

import rallemex.common.utils.CdClassUtils;

import org.jetbrains.annotations.NotNull;

/***
 * A composite pair that supports sorting.
 */
public class CdCPair<A extends Comparable, B extends Comparable> extends CdPair<A, B> implements Comparable<CdCPair<A, B>> {

    public CdCPair(A a, B b) {
        super(a, b);
    }

    @Override
    public int compareTo(@NotNull CdCPair<A, B> o) {
        int res = CdClassUtils.compareTo(fst, o.fst);
        return res != 0
                ? res
                : CdClassUtils.compareTo(snd, o.snd);
    }

    /**
     * Returns the first value when the flag is true, otherwise the second.
     */
    public Comparable value(boolean fst) {
        return fst ? this.fst : snd;
    }

}
