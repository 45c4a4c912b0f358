/*
 * Records only whether some value arrived. Any long or double counts, and an entity counts unless
 * it is MDX null. The result is the number 1 when something arrived and the empty entity
 * otherwise.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnEmptyAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private boolean isEmpty = true;

    @Override
    public void aggregate(double value) {
        this.isEmpty = false;
    }

    @Override
    public void aggregate(long value) {
        this.isEmpty = false;
    }

    @Override
    public void aggregate(OlapScalarEntity value) {
        // value is dereferenced here, so callers must pass a non-null entity.
        if (!value.isMdxNull()) {
            this.isEmpty = false;
        }
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return isEmpty
                ? OlapEmptyEntity.INSTANCE
                : new OlapNumericEntity(1L);
    }
}
