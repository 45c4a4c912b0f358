/*
 * Column whose rows each hold a vector of long values; the generic vector superclass does the row
 * handling and only needs the long vector list and a display type name from here.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongVectorList;

public class OlapLongVectorScalarEntityFactColumn extends OlapVectorScalarEntityFactColumn<IOlapFactLongVectorList,
        Object> {
    public OlapLongVectorScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id,
                                                OlapBuilderInputType factDataType) {
        super(listFactory, id, factDataType);
    }

	/**
	 * Supplies the list type that the generic parameter IOlapFactLongVectorList requires.
	 */
	@Override
	protected IOlapFactLongVectorList createFacts(IOlapFactListFactory listFactory) {
		return listFactory.createLongVectorList(this);
	}

	@Override
    public String getFriendlyTypeName() {
		return "long-vector";
	}
}
