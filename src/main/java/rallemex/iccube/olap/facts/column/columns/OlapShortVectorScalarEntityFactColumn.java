/*
 * Binds the generic vector column to short-vector storage: the base constructor calls createFacts,
 * which asks the factory for a short vector list, and all reads, aggregation and backup then run
 * through the inherited code.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.list.IOlapFactShortVectorList;

public class OlapShortVectorScalarEntityFactColumn extends OlapVectorScalarEntityFactColumn<IOlapFactShortVectorList, Object> {
    public OlapShortVectorScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType factDataType) {
        super(listFactory, id, factDataType);
    }

    @Override
    protected IOlapFactShortVectorList createFacts(IOlapFactListFactory listFactory) {
        return listFactory.createShortVectorList(this);
    }

    @Override
    public String getFriendlyTypeName() {
        return "short-vector";
    }
}
