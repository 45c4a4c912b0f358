/*
 * Defines a rename data view over a single underlying table or view, read from and written to XML.
 * The view stores column references and a new-names list side by side. Once references are solved,
 * the column references become column definitions, and the logic class pairs them with the names
 * by position. The validator checks the names. isEmpty tells the logic when there is nothing to
 * rename.
 */
package rallemex.iccube.builder.model.impl.view.rename;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

@XmlRootElement(name = "renameDataView")
public class OlapBuilderRenameDataView
        extends OlapBuilderSingleTableDataView<OlapBuilderRenameDataView, OlapBuilderRenameDataViewLogic> {
    /**
     * Property keys for the two persisted lists; the validator attaches its duplicate-name error
     * to NEW_NAMES.
     */
    public static final CdProperty COLUMNS_REFS = new CdReadWriteProperty(OlapBuilderRenameDataView.class, "columnsColRefs");
    public static final CdProperty NEW_NAMES = new CdReadWriteProperty(OlapBuilderRenameDataView.class, "newNames");

    /**
     * Parallel to columnsColRefs: the name at index i replaces the column at index i, and a
     * shorter list leaves the extra columns unrenamed in the logic.
     */
    @XmlElement(name = "newNames")
    protected List<String> newNames;

    @XmlElement(name = "columns", required = true)
    private List<OlapBuilderDataColumnRef> columnsColRefs;

    /**
     * Not written to XML; solved from columnsColRefs against the underlying source and null until
     * solveDirectReferencesColumns runs, which isEmpty treats as nothing to rename.
     */
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> columnsDefs;

    @Override
    public UxBuilderDataViewTypeGroupId getUxGroupId() {
        return UxBuilderDataViewTypeGroupId.dvTypeGroupClassic;
    }

    @Override
    protected OlapBuilderRenameDataViewLogic createLogic() {
        return new OlapBuilderRenameDataViewLogic(this);
    }

    @Override
    public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver) {
        super.solveDirectReferencesColumns(referenceSolver);

        // The solved list replaces any earlier one, so solving again after the underlying source
        // changes refreshes the definitions used by the logic and validator.
        columnsDefs = referenceSolver.getColumns(underlying, columnsColRefs);
    }

    public List<String> getNewNames() {
        return newNames;
    }

    public List<IOlapBuilderDataColumnDef> getColumnsDefs() {
        return columnsDefs;
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "Rename View +" + getName();
    }

    @Override
    public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderRenameDataView> getValidator() {
        return new OlapBuilderRenameDataViewValidator();
    }

    /**
     * True when either list is missing or empty. For example, newNames ["a"] with no solved
     * columns gives true, and the logic then exposes no columns at all.
     */
    public boolean isEmpty() {
        return newNames == null || newNames.isEmpty() || columnsDefs == null || columnsDefs.isEmpty();
    }

    public List<OlapBuilderDataColumnRef> getColumnsRefs() {
        return columnsColRefs;
    }
}
