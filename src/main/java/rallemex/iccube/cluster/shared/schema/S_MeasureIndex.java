/*
 * Pairs a measure's definition index with its facts column index; NOT_USED and NONE are fixed
 * marker pairs.
 */
package rallemex.iccube.cluster.shared.schema;

public class S_MeasureIndex {
    public static final S_MeasureIndex NOT_USED = new S_MeasureIndex(Integer.MIN_VALUE, Integer.MIN_VALUE);
    public static final S_MeasureIndex NONE = new S_MeasureIndex(-1, -1);

    private final int defIndex;
    private final int factsColumnIndex;

    public S_MeasureIndex(int defIndex, int factsColumnIndex) {
        this.defIndex = defIndex;
        this.factsColumnIndex = factsColumnIndex;
    }

    /**
     * For example, 3/1 is an alias and 2/2 is not. Both markers have equal halves, so neither is
     * an alias.
     */
    public boolean isAlias() {
        return defIndex != factsColumnIndex;
    }

    public int getDefIndex() {
        return defIndex;
    }

    public int getFactsColumnIndex() {
        return factsColumnIndex;
    }

    @Override
    public String toString() {
        return defIndex + "/" + factsColumnIndex;
    }
}
