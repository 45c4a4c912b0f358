/*
 * Concrete single-table base that only adds the editable property for its source id; its
 * constructors pass straight to the parent.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.List;

public abstract class OlapBuilderSingleTableDataView<VIEW extends OlapBuilderBaseDataView, LOGIC extends OlapBuilderBaseDataViewLogic<VIEW>> extends OlapBuilderBaseSingleTableDataView<VIEW, LOGIC> {

    /**
     * Property bound to the inherited tabularDataId field, typed by the single identifier class so
     * that it holds one table reference.
     */
    public static final CdProperty TABULAR_DATA = new CdReadWriteProperty(OlapBuilderSingleTableDataView.class, "tabularDataId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };

    public OlapBuilderSingleTableDataView() {
    }

    public OlapBuilderSingleTableDataView(String name, List<IOlapBuilderDataColumnDef> columns) {
        super(name, columns);
    }

    protected OlapBuilderSingleTableDataView(OlapBuilderSingleTableDataView dataView) {
        super(dataView);
    }

}
