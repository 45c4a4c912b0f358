/*
 * Abstract base for tabular data definitions, carrying an XML-bound id and description plus an
 * in-memory list of row filters. A new instance gets a random UUID id, or copies the id and
 * description of a data view passed in. Column lookups and getActualSelectedColumns build on the
 * subclass's getSelectedColumns, and the latter narrows that list to columns flagged for table
 * select when canCleanupNotUsedColumns allows it.
 */
package rallemex.iccube.builder.model.impl.table;

import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableFilter;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderBaseTabularDataTable implements IOlapBuilderTabularDataDef, Cloneable {
    /**
     * Not serialized, so filters start empty on every instance; the field is final, so clearing
     * empties this one list instead of replacing it.
     */
    @XmlTransient
    private final OlapBuilderDataTableFilters filters = new OlapBuilderDataTableFilters();
    @XmlAttribute(required = true)
    protected String id;
    @XmlAttribute(required = false)
    @Nullable
    protected String description;

    /**
     * Each new definition gets a fresh random UUID as its id.
     */
    public <VIEW extends OlapBuilderBaseDataView> OlapBuilderBaseTabularDataTable() {
        this.id = UUID.randomUUID().toString();
    }

    /**
     * Copies the view's id and description, so the table takes over the view's identity.
     */
    public <VIEW extends OlapBuilderBaseDataView> OlapBuilderBaseTabularDataTable(OlapBuilderBaseDataView dataTable) {
        this.id = dataTable.id;
        this.description = dataTable.description;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Replaces the id with a new random UUID and returns it, for callers that need the new value
     * right away.
     */
    @Override
    public String resetId() {
        this.id = UUID.randomUUID().toString();
        return id;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    @Nullable
    @Override
    public IOlapBuilderDataColumnDef lookupSelectedColumn(@Nullable String columnName) {
        // Searches only the selected columns, by name.
        return OlapBuilderDataColumn.lookupColumn(getSelectedColumns(), columnName);
    }

    @Override
    public void solveReferences(OlapBuilderReferenceSolver referenceSolver, OlapBuilderViewCycleDetector cycleDetector) {
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getActualSelectedColumns() {
        List<IOlapBuilderDataColumnDef> selectedColumns = getSelectedColumns();
        // Null or empty lists are returned as they are, not replaced by a new list.
        if (selectedColumns == null || selectedColumns.isEmpty()) {
            return selectedColumns;
        }
        // When cleanup is not allowed, the full selected list is returned, not a copy.
        if (!canCleanupNotUsedColumns()) {
            return selectedColumns;
        }
        // Builds a new list that keeps the original order; it is empty if no column is flagged for
        // table select.
        List<IOlapBuilderDataColumnDef> actualSelectedColumns = new ArrayList<>();
        for (IOlapBuilderDataColumnDef selectedColumn : selectedColumns) {
            if (selectedColumn.isForTableSelect()) {
                actualSelectedColumns.add(selectedColumn);
            }
        }
        return actualSelectedColumns;
    }

    @Override
    public void clearAllRowFilters() {
        filters.clearAllFilters();
    }

    @Override
    public void addRowFilter(IOlapBuilderTableFilter filter) {
        filters.addFilter(filter);
    }

    public OlapBuilderDataTableFilters getRowFilters() {
        return filters;
    }
}
