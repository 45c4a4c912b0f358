/*
 * Defines the in-memory data source, which offers no table discovery, no cached tables and no
 * typing, and creates new tables only as in-memory line tables. Each createConnection call returns
 * a fresh connection tied to this source. Its creation wizard has a single name step, and the
 * wizard builds the data source from that step's name and description.
 */
package rallemex.iccube.builder.datasource.memory;

import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateDataSourceWizardSteps;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderDataSourceNameForm;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "inMemoryDS")
public class OlapBuilderInMemoryDataSource extends OlapBuilderBaseDataSource<OlapBuilderInMemoryConnection> {

    /**
     * The only table type offered for creation; createEmptyCreateTable matches it.
     */
    static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES = Arrays.asList(OlapBuilderInMemoryLineDataTable.class);


    public OlapBuilderInMemoryDataSource() {
        super();
    }

    public OlapBuilderInMemoryDataSource(String name) {
        super(name);
    }

    public OlapBuilderInMemoryDataSource(String name, @Nullable String description) {
        super(name, description);
    }

    @Override
    public OlapBuilderBaseDataTable<OlapBuilderInMemoryConnection> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
        return new OlapBuilderInMemoryLineDataTable("");
    }

    @Override
    protected String getReportDataSourceType() {
        return "inMemory";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "In Memory";
    }

    @Override
    public boolean isDiscoverTablesSupported() {
        return false;
    }

    @Override
    @Nullable
    public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
        return CREATED_TABLE_TYPES;
    }

    @Override
    public OlapBuilderInMemoryConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
        return new OlapBuilderInMemoryConnection(this);
    }

    @Override
    public boolean acceptCachedTable() {
        return false;
    }

    @Override
    public boolean hasNoTyping() {
        return true;
    }

    @Override
    protected UxBuilderDataSourceType createUxType() {
        // Read once, so the wizard and the type share the same id.
        final String id = getTypeId();
        return new UxBuilderDataSourceType(
                id,
                getUxTypeImage(),
                () -> new UxBuilderCreateTypedDataSourceWizard(id, createUxCreateWizardSteps()) {
                    @Override
                    public IOlapBuilderDataSource getDataSourceFromUI() {
                        // Relies on createUxCreateWizardSteps putting the name form at index 0;
                        // reordering the steps would break this cast.
                        UxBuilderDataSourceNameForm name = (UxBuilderDataSourceNameForm) steps.get(0).getModel();
                        return new OlapBuilderInMemoryDataSource(name.getName(), name.getDescription());
                    }
                }
        );
    }

    @Override
    protected List<UxBuilderWizardStep> createUxCreateWizardSteps() {
        List<UxBuilderWizardStep> steps = new ArrayList<>();
        // The only step, and it must stay first for getDataSourceFromUI.
        steps.add(UxBuilderCreateDataSourceWizardSteps.name());
        return steps;
    }

}
