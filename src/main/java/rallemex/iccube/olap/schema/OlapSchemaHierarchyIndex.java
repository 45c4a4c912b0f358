/*
 * Abstract hierarchy index: a position value with its tuple dimensionality, plus reset operations
 * for dynamic hierarchies and schema merges that subclasses may reject.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

public abstract class OlapSchemaHierarchyIndex {

    public abstract void resetForDynamicHierarchy( int index );
    public abstract void resetForSchema( OlapSchema otherSchema, int nextHierarchyIndexOffset );
    public abstract int getValue();
    public abstract OlapTupleDimensionality getDimensionality();
}
