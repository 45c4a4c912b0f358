/*
 * Holds a localization setting read from XML: an enabled flag and the id of the data table that
 * provides the translations. The table object is not stored in XML; solveReference looks it up by
 * id, and only when the flag is set, so it must run before getDataView or isActivated can see a
 * table. isActivated combines all three conditions into a single check, and getValidator supplies
 * the validator for this definition.
 */
package rallemex.iccube.builder.model.impl.localization;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.validation.OlapBuilderLocalizationValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "localization")
public class OlapBuilderLocalization implements IOlapBuilderLocalizationDef {
    /**
     * Property descriptors named after the two XML-bound fields; DATA_VIEW overrides getType so
     * its value type is reported as OlapBuilderTabularDataXmlIdentifier rather than whatever the
     * base property reports.
     */
    public static final CdProperty ENABLED = new CdReadWriteProperty(OlapBuilderLocalization.class, "enabled");
    public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderLocalization.class, "dataTableId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };

    @XmlAttribute(name = "enabled", required = false)
    private boolean enabled;
    @XmlAttribute(name = "dataTableId")
    private String dataTableId;
    /**
     * Never serialized; it stays null until solveReference assigns it, so a freshly unmarshalled
     * object has no table.
     */
    @XmlTransient
    private IOlapBuilderTabularDataDef dataTable;

    public OlapBuilderLocalization() {
    }

    public OlapBuilderLocalization(boolean enabled) {
        this.enabled = enabled;
    }

    public OlapBuilderLocalization(boolean enabled, String dataTableId) {
        this.enabled = enabled;
        this.dataTableId = dataTableId;
    }

    @Override
    public boolean isActivated() {
        // Each condition alone disables localization: for example, enabled with id "t1" but not
        // yet resolved (or not found by the solver) still returns false.
        if (!enabled) {
            return false;
        }
        if (CdStringUtils.isNullOrBlank(dataTableId)) {
            return false;
        }
        IOlapBuilderTabularDataDef view = getDataView();
        if (view == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    @Nullable
    public String getDataTableId() {
        return dataTableId;
    }

    @Override
    public IOlapBuilderTabularDataDef getDataView() {
        return dataTable;
    }

    @Override
    public String getContextVisualId() {
        return getName();
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView) {
        // When disabled, dataTable keeps its previous value, so a disabled instance that was never
        // enabled keeps a null table.
        if (isEnabled()) {
            this.dataTable = referenceSolver.getTabularData(dataTableId);
        }
    }

    @Override
    public OlapBuilderLocalizationValidator getValidator() {
        // Builds a new validator on each call; nothing is cached.
        return new OlapBuilderLocalizationValidator();
    }
}
