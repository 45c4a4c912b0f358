/*
 * Holds two public, mutable values with value-based equality, plus static helpers that split a
 * list of pairs into keys or values or look up a value by key.
 */
package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Util class to work with Pair type
 */
public class CdPair<FST, SND> {

    public FST fst;
    public SND snd;

    public CdPair(FST fst, SND snd) {
        this.fst = fst;
        this.snd = snd;
    }

    public FST getFst() {
        return fst;
    }

    public SND getSnd() {
        return snd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never equals a plain CdPair.
        if (o == null || getClass() != o.getClass()) return false;

        CdPair pair = (CdPair) o;

        if (fst != null ? !fst.equals(pair.fst) : pair.fst != null) return false;
        if (snd != null ? !snd.equals(pair.snd) : pair.snd != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Computes 31 * hash(fst) + hash(snd), with null counting as 0, so pairs that are equal by
        // equals() hash alike.
        int result = fst != null ? fst.hashCode() : 0;
        result = 31 * result + (snd != null ? snd.hashCode() : 0);
        return result;
    }

    public static <K, V> List<K> extractKeys(List<CdPair<K, V>> pairs) {
        // Null or empty input returns Collections.emptyList(), which cannot be modified; otherwise
        // a new ArrayList in the order of the pairs.
        if (pairs == null || pairs.isEmpty()) {
            return Collections.emptyList();
        }

        List<K> keys = new ArrayList<K>(pairs.size());

        for (CdPair<K, V> pair : pairs) {
            keys.add(pair.fst);
        }

        return keys;
    }

    public static <K, V> List<V> extractValues(List<CdPair<K, V>> pairs) {
        if (pairs == null || pairs.isEmpty()) {
            return Collections.emptyList();
        }

        List<V> values = new ArrayList<V>(pairs.size());

        for (CdPair<K, V> pair : pairs) {
            values.add(pair.snd);
        }

        return values;
    }

    @Nullable
    public static <E, K> K findByKey(List<CdPair<E, K>> pairs, E key) {
        // Linear scan returning snd of the first pair whose fst equals key. A null result comes
        // from a missing key, a null list or key, or a stored null value alike.
        if (pairs == null || key == null) {
            return null;
        }

        for (CdPair<E, K> pair : pairs) {
            if (pair.fst.equals(key)) {
                return pair.snd;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Example: a pair of "a" and 1 prints as "a / 1".
        return fst + " / " + snd;
    }
}
