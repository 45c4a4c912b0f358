/*
 * JAXB-mapped settings for a colors element that holds an enabled flag and the id of a data table
 * supplying colors. The id is turned into the table definition only by solveReference, and
 * isActivated reports true only when the flag is set, the id is non-blank and that lookup has
 * produced a table. The column name constants give the column names the colors builder looks for
 * in that table, matched case-insensitively. The two property descriptors expose the enabled flag
 * and the table id by field name, with the id typed as a tabular data identifier.
 */
package rallemex.iccube.builder.model.impl.colors;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.model.def.IOlapBuilderColorsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.validation.OlapBuilderColorsValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "colors")
public class OlapBuilderColors implements IOlapBuilderColorsDef {
    /**
     * Only the color and name columns are required by the builder; the others may be absent.
     */
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_HIERARCHY = "hierarchy";
    public static final String COLUMN_DIMENSION = "dimension";
    public static final String COLUMN_UNAME = "uniqueName";

    public static final CdProperty ENABLED = new CdReadWriteProperty(OlapBuilderColors.class, "enabled");
    /**
     * Reports an identifier type instead of the field's String type, so the id can be treated as a
     * reference to a tabular data definition.
     */
    public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderColors.class, "dataTableId") {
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
     * Not written to XML; it stays null until solveReference runs while enabled.
     */
    @XmlTransient
    private IOlapBuilderTabularDataDef dataTable;

    public OlapBuilderColors() {
    }

    public OlapBuilderColors(boolean enabled) {
        this.enabled = enabled;
    }

    public OlapBuilderColors(boolean enabled, String dataTableId) {
        this.enabled = enabled;
        this.dataTableId = dataTableId;
    }

    @Override
    public boolean isActivated() {
        if (!enabled) {
            return false;
        }

        // A null, empty or blank id deactivates colors even when enabled.
        if (CdStringUtils.isNullOrBlank(dataTableId)) {
            return false;
        }

        IOlapBuilderTabularDataDef view = getDataView();
        // Null when solveReference has not run, ran while disabled, or the solver found no table
        // for the id.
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
        // When disabled, nothing is looked up and an earlier resolved table is left as it was.
        if (isEnabled()) {
            dataTable = referenceSolver.getTabularData(dataTableId);
        }
    }

    @Override
    public OlapBuilderColorsValidator getValidator() {
        return new OlapBuilderColorsValidator();
    }
}
