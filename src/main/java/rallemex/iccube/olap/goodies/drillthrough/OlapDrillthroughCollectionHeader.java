/*
 * Column identifiers of a drillthrough, in the same order as the entities in each row. The list
 * passed in is stored by reference, and size reports its length.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import java.util.List;

public class OlapDrillthroughCollectionHeader {
    private final List<String> identifiers;

    public OlapDrillthroughCollectionHeader(List<String> identifiers) {
        this.identifiers = identifiers;
    }

    public List<String> getIdentifiers() {
        return identifiers;
    }

    public int size() {
        return identifiers.size();
    }
}
