/*
 * Float-vector fact column: it gives the generic vector base a float vector list created by the
 * factory for this column, and reports its type name as float-vector; all other behaviour comes
 * from the base.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

public class OlapFloatVectorScalarEntityFactColumn extends OlapVectorScalarEntityFactColumn<IOlapFactFloatVectorList, Object> {

    public OlapFloatVectorScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType factDataType) {
        super(listFactory, id, factDataType);
    }

    @Override
    protected IOlapFactFloatVectorList createFacts(IOlapFactListFactory listFactory) {
        return listFactory.createFloatVectorList(this);
    }

    @Override
    public String getFriendlyTypeName() {
        return "float-vector";
    }
}
