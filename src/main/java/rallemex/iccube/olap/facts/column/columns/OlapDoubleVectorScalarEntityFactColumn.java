/*
 * Fact column holding a vector of doubles per row, reusing the generic vector column logic and
 * supplying only its storage list and display name.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

public class OlapDoubleVectorScalarEntityFactColumn extends OlapVectorScalarEntityFactColumn<IOlapFactDoubleVectorList, Object> {

    public OlapDoubleVectorScalarEntityFactColumn(
            IOlapFactListFactory listFactory,
            IOlapFactColumnId id,
            OlapBuilderInputType factDataType) {
        super(listFactory, id, factDataType);
    }

    /**
     * Called by the superclass to get the list it stores rows in; the column passes itself to the
     * factory.
     */
    @Override
    protected IOlapFactDoubleVectorList createFacts(IOlapFactListFactory listFactory) {
        return listFactory.createDoubleVectorList(this);
    }

    @Override
    public String getFriendlyTypeName() {
        return "double-vector";
    }
}
