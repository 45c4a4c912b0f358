/*
 * Holds the XML-bound settings of a view that turns a chosen set of columns of one underlying
 * table into rows, with one output row per chosen column carrying an index label and that column's
 * value. Column references, the inverse flag, the index column name, type and labels, and the
 * value column name are read from XML. colDefs is not serialized: it is cleared when direct
 * references are solved and refilled from colRefs when column references are solved. The logic
 * from createLogic reads these accessors to build output columns, and the validator checks the
 * required fields.
 */
package rallemex.iccube.builder.model.impl.view.colsrows;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "colsRowsDataView")
public class OlapBuilderColsRowsDataView extends OlapBuilderSingleTableDataView<OlapBuilderColsRowsDataView, //
        OlapBuilderColsRowsDataViewLogic> //
{
	/**
	 * Property keys naming the persisted fields; the validator attaches its errors to them.
	 */
	public static final CdProperty COL_REFS = new CdReadWriteProperty(OlapBuilderColsRowsDataView.class, "colRefs");
	public static final CdProperty INVERSE_SELECTION = new CdReadWriteProperty(OlapBuilderColsRowsDataView.class, "inverseColSelection");

	public static final CdProperty INDEX_COL_NAME = new CdReadWriteProperty(OlapBuilderColsRowsDataView.class, "indexColumnName");
	public static final CdProperty INDEX_COL_CONTENT = new CdReadWriteProperty(OlapBuilderColsRowsDataView.class, "indexColumnContent");
	public static final CdProperty INDEX_COL_TYPE = new CdReadWriteProperty(OlapBuilderColsRowsDataView.class, "indexColumnType");

	public static final CdProperty VALUE_COL_NAME = new CdReadWriteProperty(OlapBuilderColsRowsDataView.class, "valueColumnName");

	@XmlElement(name = "columnRef", required = true)
	private List<OlapBuilderDataColumnRef> colRefs;

	/**
	 * Boxed so that an absent element stays null, which inverseColSelection() reads as false.
	 */
	@XmlElement(name = "inverseColSelection", required = false)
	private Boolean inverseColSelection;

	@XmlElement(name = "indexColumnName", required = true)
	private String indexColumnName;

	@XmlElement(name = "indexColumnType", required = false)
	private OlapBuilderInputType indexColumnType;

	/**
	 * Optional labels for the index column, matched by position to the transformed columns; a
	 * missing or blank entry falls back to the column name.
	 */
	@XmlElement(name = "indexColumnContent", required = false)
	private List<String> indexColumnContent;

	@XmlElement(name = "valueColumnName", required = true)
	private String valueColumnName;

	/**
	 * Column definitions resolved from colRefs; this is null until solveDirectReferencesColumns
	 * has run.
	 */
	@XmlTransient
	private List<IOlapBuilderDataColumnDef> colDefs;

	@Override
	public @Nullable String getHelpUrl() {
		return "etl_cols_2_rows";
	}

	@Override
	public UxBuilderDataViewTypeGroupId getUxGroupId() {
		return UxBuilderDataViewTypeGroupId.dvTypeGroupClassic;
	}

	@Override
	protected OlapBuilderColsRowsDataViewLogic createLogic() {
		return new OlapBuilderColsRowsDataViewLogic(this);
	}

	@Override
	public OlapBuilderSchedulingPolicy schedulingPolicy() {
		return null;
	}

	@Override
	public String getInternalFriendlyTypeName() {
		return "Columns to Rows View ( " + (underlying != null ? underlying.getName() : "<null>") + " )";
	}

	@Override
	public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver) {
		super.solveDirectReferences(referenceSolver);
		// Drops any column list resolved earlier; solveDirectReferencesColumns sets it again from
		// the current underlying table.
		colDefs = null;
	}

	@Override
	public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver) {
		super.solveDirectReferencesColumns(referenceSolver);
		// Resolves the persisted column references against the underlying table; the logic reads
		// the result through getColDefs.
		colDefs = referenceSolver.getColumns(underlying, colRefs);
	}

	@Override
	public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderColsRowsDataView> getValidator() {
		return new OlapBuilderColsRowsDataViewValidator();
	}

	public List<OlapBuilderDataColumnRef> getColRefs() {
		return colRefs;
	}

	public List<IOlapBuilderDataColumnDef> getColDefs() {
		return colDefs;
	}

	public String getIndexColumnName() {
		return indexColumnName;
	}

	public @Nullable OlapBuilderInputType getIndexColumnType() {
		return indexColumnType;
	}

	/**
	 * With columns Jan, Feb, Mar and content ["Q1", ""], positions 0, 1 and 2 give Q1, Feb and
	 * Mar: a blank or missing label falls back to the column name.
	 */
	public String getIndexColumnNameContent(List<IOlapBuilderDataColumnDef> colDefs, int idx) {
		// idx must lie within colDefs, because the fallback name is read from it.
		if (idx >= colDefs.size()) {
			throw new RuntimeException("internal error: inconsistent columns usage");
		}

		String name = null;
		if (indexColumnContent != null && idx < indexColumnContent.size()) {
			name = indexColumnContent.get(idx);
		}

		if (CdStringUtils.isNullOrBlank(name)) {
			return colDefs.get(idx).getName();
		}

		return name;
	}

	public String getValueColumnName() {
		return valueColumnName;
	}

	/**
	 * A missing flag counts as false.
	 */
	public boolean inverseColSelection() {
		return inverseColSelection != null && inverseColSelection;
	}
}
