package rallemex.iccube.cluster.node.facts.sparse;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * List of int arrays (the bitmap words of each member of a hierarchy) of a fixed size, holding
 * only the non-null entries.
 */
public class N_SparseList {
    private final int sizeMax;
    /**
     * Only the indices that were set are stored, so RAM grows with the entries, not with sizeMax.
     */
    private final Int2ObjectOpenHashMap<int[]> entries = new Int2ObjectOpenHashMap<>();

    public N_SparseList(int sizeMax) {
        this.sizeMax = sizeMax;
    }

    /**
     * The indices run from 0 to getSizeMax() excluded.
     */
    public int getSizeMax() {
        return sizeMax;
    }

    @Nullable
    public int[] get(int index) {
        // Null for an index never set, out-of-range ones included.
        return entries.get(index);
    }

    public void set(int index, int[] words) {
        if (index < 0 || index >= sizeMax) {
            throw new IndexOutOfBoundsException("index " + index + " out of [0, " + sizeMax + "[");
        }
        // Setting an index again replaces its words.
        entries.put(index, words);
    }
}
