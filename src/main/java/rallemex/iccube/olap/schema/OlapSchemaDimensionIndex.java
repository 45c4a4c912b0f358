/*
 * Dimension index that can be shifted by an offset when schemas are combined.
 */
package rallemex.iccube.olap.schema;

public class OlapSchemaDimensionIndex {

    private volatile int value;

    public OlapSchemaDimensionIndex( int value ) {
        this.value = value;
    }

    public void resetForSchema( OlapSchema otherSchema, int nextDimensionIndexOffset ) {
        // Shifts by the offset, e.g. 3 with offset 5 becomes 8; volatile makes the new value
        // visible to other threads.
        this.value += nextDimensionIndexOffset;
    }

    public int getValue() {
        return this.value;
    }
}
