/*
 * Runs the columns-to-rows transform. doSetupSelectedColumns must run first: it picks the columns
 * to transform (the user's selection or, when inverted, all the others) and builds the output
 * columns. Those output columns are the forwarded columns, then one index column and one value
 * column, recorded in toColInfos, fromIdxCols and fromIdxColsIds. onProcessingInit resets the row
 * counter and checks that this state is consistent. onNewRow then emits one output row per
 * transformed column for each input row, copying the forwarded columns unchanged. rowNumber is
 * shared across all input rows of a run.
 */
package rallemex.iccube.builder.model.impl.view.colsrows;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRow;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderColsRowsDataViewLogic extends OlapBuilderSingleTableDataViewLogic<OlapBuilderColsRowsDataView> {
	/**
	 * FORWARDED copies an underlying column as is, INDEX receives the label of the transformed
	 * column and VALUE receives that column's value.
	 */
	enum ToColumnKind {
		FORWARDED,
		INDEX,
		VALUE
	}

	/**
	 * Pairs an output column with its source; the constructor enforces that only FORWARDED entries
	 * carry a fromCol.
	 */
	static class ToColumnInfo {
		final IOlapBuilderDataColumnDef toCol;
		final ToColumnKind toColKind;
		final @Nullable IOlapBuilderDataColumnDef fromCol;

		public ToColumnInfo(IOlapBuilderDataColumnDef toCol, ToColumnKind toColKind, @Nullable IOlapBuilderDataColumnDef fromCol) {
			this.toCol = toCol;

			this.toColKind = toColKind;
			if (toColKind == ToColumnKind.FORWARDED && fromCol == null) {
				throw new RuntimeException("internal error: inconsistent column setup (tci-1)");
			}
			if (toColKind != ToColumnKind.FORWARDED && fromCol != null) {
				throw new RuntimeException("internal error: inconsistent column setup (tci-2)");
			}
			this.fromCol = fromCol;
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// State

	// ///////////////////////////////////////////////////////
	// Input

	private final List<ToColumnInfo> toColInfos = new ArrayList<>();
	/**
	 * Transformed columns, in order, with the index label at the same position in fromIdxColsIds.
	 */
	private final List<IOlapBuilderDataColumnDef> fromIdxCols = new ArrayList<>();
	private final List<String> fromIdxColsIds = new ArrayList<>();

	// ///////////////////////////////////////////////////////
	// Execution

	private volatile int rowNumber;

	// ///////////////////////////////////////////////////////////////////////
	// Methods

	public OlapBuilderColsRowsDataViewLogic(OlapBuilderColsRowsDataView view) {
		super(view);
	}

	// ///////////////////////////////////////////////////////
	// Mapping

	@Override
	public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver) {
		// Each call rebuilds all three lists from scratch, so repeated setup does not pile up
		// entries.
		toColInfos.clear();
		fromIdxCols.clear();
		fromIdxColsIds.clear();

		final IOlapBuilderTabularDataDef underlying = view.getDirectUnderlying();
		if (underlying == null) {
			// With no underlying table there are no output columns; onProcessingInit would then
			// throw on the empty state.
			return new ArrayList<>();
		}

		final List<IOlapBuilderDataColumnDef> underlyingColumns = underlying.getSelectedColumns();

		List<IOlapBuilderDataColumnDef> colDefs;
		// Inverse mode transforms every selected underlying column that the user did not pick;
		// view.getColDefs() must already be resolved here.
		if (view.inverseColSelection()) {
			final List<IOlapBuilderDataColumnDef> userSelectedColDefs = view.getColDefs();

			colDefs = new ArrayList<>();
			for (IOlapBuilderDataColumnDef underlyingColumn : underlyingColumns) {
				if (!userSelectedColDefs.contains(underlyingColumn)) {
					IOlapBuilderDataColumnDef toCol = underlyingColumn.duplicateForView(null);
					// The copy carries the same index as the underlying column.
					toCol.setIndex(underlyingColumn.getIndex());
					colDefs.add(toCol);
				}
			}

		} else {
			// Use what the end user selected, no other calculation
			colDefs = view.getColDefs();

		}

		final List<IOlapBuilderDataColumnDef> toCols = new ArrayList<>();

		// Forwarded params

		for (IOlapBuilderDataColumnDef underlyingColumn : underlyingColumns) {
			if (!colDefs.contains(underlyingColumn)) {
				IOlapBuilderDataColumnDef toCol = underlyingColumn.duplicateForView(null);
				toCols.add(toCol);
				toColInfos.add(new ToColumnInfo(toCol, ToColumnKind.FORWARDED, underlyingColumn));
			}
		}

		// Index + Values

		OlapBuilderInputType valType = null;
		String valTableType = null;
		// The value column takes the type and table type of the first transformed column; with
		// none, both stay null.
		for (IOlapBuilderDataColumnDef colDef : colDefs) {
			if (valType == null) {
				valType = colDef.getType();
				valTableType = colDef.getTableType();
			}

			fromIdxCols.add(colDef);
		}

		// One label per transformed position, from the view's content list or the column name.
		for (int ii = 0; ii < colDefs.size(); ii++) {
			String id = view.getIndexColumnNameContent(colDefs, ii);
			fromIdxColsIds.add(id);
		}

		String indexColName = view.getIndexColumnName();

		// The index column's type is the configured one or is derived from the labels; its table
		// type is always STRING.
		OlapBuilderDataColumn toCol = new OlapBuilderDataColumn( //
				idColumnType(fromIdxColsIds, view.getIndexColumnType()), //
				OlapBuilderInputType.STRING.name(), //
				indexColName);
		toCols.add(toCol);
		toColInfos.add(new ToColumnInfo(toCol, ToColumnKind.INDEX, null));

		String valueColName = view.getValueColumnName();

		OlapBuilderDataColumn valueCol = new OlapBuilderDataColumn( //
				valType, //
				valTableType, //
				valueColName);
		toCols.add(valueCol);
		toColInfos.add(new ToColumnInfo(valueCol, ToColumnKind.VALUE, null));

		return toCols;
	}

	/**
	 * A configured type wins. Otherwise labels ["2020", "2021"] give INTEGER, ["Q1", "2"] give
	 * STRING, and an empty list gives INTEGER because the loop never runs. "3000000000" overflows
	 * int, so parseInt throws and the result is STRING.
	 */
	private static OlapBuilderInputType idColumnType(List<String> ids, @Nullable OlapBuilderInputType definedColumnType) {

		if (definedColumnType != null) { return definedColumnType; }

		boolean numeric = true;
		for (String id : ids) {
			try {
				Integer.parseInt(id);
			} catch (NumberFormatException ex) {
				numeric = false;
				break;
			}
		}
		if (numeric == false) { return OlapBuilderInputType.STRING; }

		return OlapBuilderInputType.INTEGER;
	}

	// ///////////////////////////////////////////////////////
	// Processing

	@Override
	public void onProcessingInit(OlapBuilderContext context) {
		super.onProcessingInit(context);

		// Numbering restarts at each processing run.
		this.rowNumber = 0;

		if (toColInfos.isEmpty()) {
			throw new RuntimeException("internal error: inconsistent column setup (tpi-1)");
		}
		if (fromIdxCols.isEmpty()) {
			throw new RuntimeException("internal error: inconsistent column setup (tpi-2)");
		}
		// Each transformed column needs exactly one label, since onNewRow reads both lists with
		// the same position.
		if (fromIdxColsIds.size() != fromIdxCols.size()) {
			throw new RuntimeException("internal error: inconsistent column setup (tpi-4)");
		}
	}

	@Override
	public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, //
	        List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {

		// Each transformed column yields one output row, so an input row with Country forwarded
		// and Jan, Feb, Mar transformed gives three rows that share the Country value.
		for (int ii = 0; ii < fromIdxCols.size(); ii++) {
			final IOlapBuilderDataColumnDef fromIdxCol = fromIdxCols.get(ii);

			// Each output column's index picks its slot, so those indexes must fall within the
			// number of output columns.
			final Object[] values = new Object[toColInfos.size()];
			for (ToColumnInfo toColInfo : toColInfos) {
				switch (toColInfo.toColKind) {
				case FORWARDED:
					if (toColInfo.fromCol == null) {
						throw new RuntimeException("internal error: inconsistent column setup (nr-1)");
					}
					values[toColInfo.toCol.getIndex()] = data.getJavaNativeDataValue( //
							toColInfo.fromCol);
					break;

				case INDEX:
					// The label is stored as the String computed at setup, whatever type the index
					// column was given.
					values[toColInfo.toCol.getIndex()] = fromIdxColsIds.get(ii);
					break;

				case VALUE:
					values[toColInfo.toCol.getIndex()] = data.getJavaNativeDataValue(fromIdxCol);
					break;

				default:
					throw new RuntimeException("internal error: inconsistent column setup (nr-2)");
				}
			}

			final IOlapBuilderTableRow row = new OlapBuilderTableRow(values);
			// rowNumber is pre-incremented, so the first emitted row is 1 and the count carries on
			// across input rows. A false from fireTableNewRow stops at once, skipping this row's
			// remaining columns.
			if (!view.fireTableNewRow(context, originalTable, partition, ++rowNumber, row)) { return false; }
		}
		return true;
	}

}
