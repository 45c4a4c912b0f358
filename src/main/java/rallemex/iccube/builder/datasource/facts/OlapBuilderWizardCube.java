/*
 * Extends the cube definition with wizard input: the id of the data table to read and the fact
 * columns chosen for it, both exposed as named properties.
 */
package rallemex.iccube.builder.datasource.facts;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.model.impl.OlapBuilderCube;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderWizardFactsColumn;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderWizardCube extends OlapBuilderCube {

    /**
     * Reports the "dataTableId" property as an OlapBuilderTabularDataXmlIdentifier type.
     */
    public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderWizardCube.class, "dataTableId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };
    public static final CdProperty COLUMNS = new CdReadWriteProperty(OlapBuilderWizardCube.class, "columns");

    private String dataTableId;
    private List<OlapBuilderWizardFactsColumn> columns;

    public String getDataTableId() {
        return dataTableId;
    }

    public List<OlapBuilderWizardFactsColumn> getColumns() {
        // When no columns were set, a new empty list is returned on each call, so items added to
        // it are not kept.
        return columns != null ? columns : new ArrayList<>();
    }
}
