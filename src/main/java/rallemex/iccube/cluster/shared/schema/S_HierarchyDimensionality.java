/*
 * Bit set recording which hierarchies, by index, are present. An index that was never added reads
 * as absent.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.index.bitmap.OlapBitSet;

public class S_HierarchyDimensionality  {
    private final OlapBitSet bits = new OlapBitSet();
    public void addHierarchy(int index) {
        bits.set(index);
    }

    public boolean hasHierarchy(int index) {
        boolean indexed = bits.get(index);
        return indexed;
    }
    @Override
    public String toString() {
        return bits.toString();
    }
}
