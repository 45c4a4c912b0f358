/*
 * Collects hierarchies in a public map keyed by their tuple dimensionality index.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

import java.util.HashMap;
import java.util.Map;

public class OlapSchemaDumpIndexHierarchies {

    public final Map<Integer, OlapHierarchy> hierarchies = new HashMap<>();

    public void add( OlapHierarchy hierarchy ) {
        // A later hierarchy with the same index replaces the earlier entry.
        this.hierarchies.put( hierarchy.getTupleDimensionalityIndex(), hierarchy );
    }
}
