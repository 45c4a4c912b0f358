/*
 * Integer-vector fact column: it gives the generic vector base an int vector list created by the
 * factory for this column, and reports its type name as integer-vector; all other behaviour comes
 * from the base.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

public class OlapIntVectorScalarEntityFactColumn extends OlapVectorScalarEntityFactColumn<IOlapFactIntVectorList, Object> {
    public OlapIntVectorScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType factDataType) {
        super(listFactory, id, factDataType);
    }

    @Override
    protected IOlapFactIntVectorList createFacts(IOlapFactListFactory listFactory) {
        return listFactory.createIntVectorList(this);
    }

    @Override
    public String getFriendlyTypeName() {
        return "integer-vector";
    }
}
