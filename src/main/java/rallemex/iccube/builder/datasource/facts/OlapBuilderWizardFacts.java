/*
 * Adds a list of wizard fact columns to a facts definition, exposed as the "columns" property.
 */
package rallemex.iccube.builder.datasource.facts;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderWizardFactsColumn;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderWizardFacts extends OlapBuilderFacts {

    public static final CdProperty COLUMNS = new CdReadWriteProperty(OlapBuilderWizardFacts.class, "columns");

    private List<OlapBuilderWizardFactsColumn> columns;

    public List<OlapBuilderWizardFactsColumn> getColumns() {
        // Returns a new empty list when none was set, so additions to it are not stored.
        return columns != null ? columns : new ArrayList<>();
    }
}
