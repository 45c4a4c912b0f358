/*
 * Hierarchy index whose value is not fixed but follows the owning schema. Each read recomputes the
 * schema's next hierarchy index plus a constant offset, and rebuilds the cached tuple
 * dimensionality only when that sum changes. Value and dimensionality are read under one shared
 * lock, so a caller gets a pair that matches. Both reset operations of the base class are
 * rejected.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;

public class OlapDynamicSchemaHierarchyIndex extends OlapSchemaHierarchyIndex {

    private final OlapSchema schema;
    private final OlapHierarchy hierarchy;
    private final int offset;

    private final Object lock = new Object();
    /**
     * Starts at -1 so the constructor's first update normally builds a dimensionality.
     */
    private int latestValue = -1;
    private OlapTupleDimensionality latestDimensionality;

    public OlapDynamicSchemaHierarchyIndex( OlapSchema schema, OlapHierarchy hierarchy, int offset ) {
        this.schema = schema;
        this.hierarchy = hierarchy;
        this.offset = offset;
        this.updateLatestValue();
    }

    private void updateLatestValue() {

        // Java monitors are reentrant, so getValue and getDimensionality can call this while
        // already holding the lock.
        synchronized ( this.lock ) {
            // Example: a next hierarchy index of 12 with offset 2 gives 14; a new dimensionality
            // is built only when this sum differs from the cached one, for instance after the
            // schema's next index grows.
            int currentValue = this.schema.getNextHierarchyIndex() + this.offset;
            if ( currentValue != this.latestValue ) {
                this.latestValue = currentValue;
                this.latestDimensionality = OlapTupleDimensionalityFactory.createForHierarchy( latestValue );
            }
        }
    }

    @Override
    public void resetForDynamicHierarchy( int index ) {
        // Both reset operations fail at run time for this index type, so callers must not route
        // dynamic indexes through schema reset or merge.
        throw new RuntimeException( "internal error : session / request category hierarchy not supported" );
    }

    @Override
    public void resetForSchema( OlapSchema otherSchema, int nextHierarchyIndexOffset ) {
        throw new RuntimeException( "internal error : session / request category hierarchy not supported in schema merge" );
    }

    @Override
    public int getValue() {
        synchronized ( this.lock ) {
            // Refreshes first so the returned value reflects the schema's current next index, not
            // the one seen at construction.
            this.updateLatestValue();
            return this.latestValue;
        }
    }

    @Override
    public OlapTupleDimensionality getDimensionality() {
        synchronized ( this.lock ) {
            this.updateLatestValue();
            return this.latestDimensionality;
        }
    }
}
