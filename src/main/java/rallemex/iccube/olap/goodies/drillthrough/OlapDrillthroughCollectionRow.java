/*
 * One drillthrough row. The constructor copies the given scalar entities into a new list in order
 * and replaces each null with the shared empty entity, so no position holds null after
 * construction and indexes stay aligned with the header.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughCollectionRow {
    private final List<OlapScalarEntity> entities = new ArrayList<>();

    /**
     * A null array makes the enhanced for loop throw NullPointerException.
     */
    public OlapDrillthroughCollectionRow(OlapScalarEntity[] value) {
        for (OlapScalarEntity entityVal : value) {
            if (entityVal != null) {
                this.entities.add(entityVal);
            } else {
                this.entities.add(OlapEmptyEntity.INSTANCE);
            }
        }
    }

    public List<OlapScalarEntity> getEntities() {
        return entities;
    }

    public int size() {
        return entities.size();
    }
}
