/*
 * Exposes a chosen subset of columns from one line data table and maps each exposed column back to
 * the column of that table it came from. The constructor fills the inherited column list and sets
 * columnsSetup, so the selected columns are simply the list it was given. addColumn grows the list
 * and the map together, and getOriginalColumn is the lookup the logic uses when it serves row
 * values.
 */
package rallemex.iccube.builder.model.impl.view.columnfilter;

import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.file.OlapBuilderLineDataTable;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;
import java.util.Map;

@XmlTransient
public class OlapBuilderColumnFilterDataView extends OlapBuilderSingleTableDataView<OlapBuilderColumnFilterDataView, OlapBuilderColumnFilterDataViewLogic> {
    /**
     * Keys are the columns this view exposes and values are the matching columns of the underlying
     * table.
     */
    private final Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> underlyingColumns;

    public OlapBuilderColumnFilterDataView(String name, List<IOlapBuilderDataColumnDef> columns, OlapBuilderLineDataTable underlying, Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> underlyingColumns) {
        super(name, columns);
        this.underlying = underlying;
        // The caller's map is stored as is, so later addColumn calls also write into that map.
        this.underlyingColumns = underlyingColumns;
        columnsSetup = true;
    }

    @Override
    public UxBuilderDataViewTypeGroupId getUxGroupId() {
        return UxBuilderDataViewTypeGroupId.dvTypeGroupClassic;
    }

    @Override
    protected OlapBuilderColumnFilterDataViewLogic createLogic() {
        return new OlapBuilderColumnFilterDataViewLogic(this);
    }

    @Override
    public String getInternalFriendlyTypeName() {
        // Example: an underlying table named "sales" gives "Column Filter View ( sales )".
        return "Column Filter View ( " + underlying.getName() + " )";
    }

    @Override
    public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver) {
    }

    @Override
    protected List<IOlapBuilderDataColumnDef> doCreateSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver) {
        // Returns the field itself, so columns added later through addColumn also show up in this
        // list.
        return columns;
    }

    @Override
    public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderColumnFilterDataView> getValidator() {
        return new OlapBuilderColumnFilterDataViewValidator();
    }

    /**
     * Both structures must be updated together, because a column in the list with no map entry
     * makes the logic throw when a row value is read for it.
     */
    public void addColumn(IOlapBuilderDataColumnDef from, IOlapBuilderDataColumnDef originalColumn) {
        columns.add(from);
        underlyingColumns.put(from, originalColumn);
    }

    public final IOlapBuilderDataColumnDef getOriginalColumn(IOlapBuilderDataColumnDef columnDef) {
        // Returns null for a column that was never added.
        return underlyingColumns.get(columnDef);
    }

    @Override
    protected void setColumnsIndex() {
        // nothing to do: row values are read through the original columns
    }
}
