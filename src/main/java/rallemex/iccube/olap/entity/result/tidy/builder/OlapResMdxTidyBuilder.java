/*
 * Turns the cell stream of an MDX evaluation into a tidy, column-oriented table. The constructor
 * builds one members column per hierarchy of each axis that is neither laid out as columns nor the
 * paging axis. When axis 0 is laid out as columns, one cells column per axis-0 tuple follows.
 * Callers feed each evaluated cell, with its row index, through addCellValue and finish with
 * onEvaluateCellValuesDone, which fixes the row count, closes every column and checks the cell
 * total. Initial selection and dimension-property post-processing work on the built members
 * columns afterwards.
 */
package rallemex.iccube.olap.entity.result.tidy.builder;

import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapSubSelectCube;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.facts.cells.processor.OlapCellMeasureVectorsPositions;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapDimensionPropertiesTidyPostProcessorArg;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyBuilder {
	private final         OlapResMdxTidyTable                                  table;
	/**
	 * One row-index record per member axis, shared by every members column of that axis, so
	 * populateMembersColumns records each row's tuple position once per axis.
	 */
	private final         Map<Integer, OlapResMdxTidyBuilderMembersAxis>       membersAxesByAxis      = new HashMap<>();

	/**
	 * Members columns come first in axis and hierarchy order, then the cells columns;
	 * populateMembersColumns and populateCellsColumns both index into this list by that layout.
	 */
	private final         List<OlapResMdxTidyBuilderColumn>                    columns;

	private final         Map<Integer, List<OlapResMdxTidyBuilderColumn>>      columnsByAxis          = new HashMap<>();

	private final         Map<Integer, List<OlapResMdxTidyBuilderMembersColumn>> membersColumnsByAxis = new HashMap<>();

	private final         List<OlapResMdxTidyBuilderCellsColumn>               cellsColumns           = new ArrayList<>();

	/**
	 * Page count of the first cells column, or 1 without cells columns; the cell-total check
	 * multiplies by this value for every cells column.
	 */
	private final         int                                                  cellsPagesCount;

	/**
	 * Index in columns of the first cells column, or -1 when there is none; the column for a cell
	 * is this index plus the cell's axis-0 position.
	 */
	private final         int                                                  cellsColumnsStart;

	/**
	 * Counts cells handed to the cells columns; compared with cells columns × pages × rows when
	 * evaluation ends.
	 */
	private final         AtomicInteger                                        cellCount              = new AtomicInteger();

	/**
	 * Set only by onEvaluateCellValuesDone, so it reads zero until evaluation is done.
	 */
	private final         AtomicInteger                                        rowCount               = new AtomicInteger();

	private final         AtomicBoolean                                        tidyMaxRowCountReached = new AtomicBoolean();

	/**
	 * Lets getInitialSelection tell no request (null) from a request that matched nothing (empty
	 * list).
	 */
	private final         AtomicBoolean                                        initialSelectionRequested = new AtomicBoolean();

	private final         List<OlapMember>                                     initialSelection       = new ArrayList<>();

	/**
	 * Counts addCellValue calls to drive the cancellation check every 1000 calls.
	 */
	private final         AtomicInteger                                        addCellValueCount      = new AtomicInteger();


	public OlapResMdxTidyBuilder(OlapResMdxTidyTable table, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
		this.table           = table;

		columns = createColumns(cellValue.getCellSi(), cellTuple);

		int         cellsColumnsStart = -1;
		for (int cc=0; cc<columns.size(); cc++) {
			OlapResMdxTidyBuilderColumn column = columns.get(cc);

			int axis   = (int) column.axis.getNumber();

			columnsByAxis
					.computeIfAbsent(axis, k -> new ArrayList<>())
					.add(column);

			if (column instanceof OlapResMdxTidyBuilderMembersColumn) {
				membersColumnsByAxis
						.computeIfAbsent(axis, k -> new ArrayList<>())
						.add((OlapResMdxTidyBuilderMembersColumn) column);
			}

			if (column instanceof OlapResMdxTidyBuilderCellsColumn) {
				cellsColumns.add((OlapResMdxTidyBuilderCellsColumn) column);

				// Cells columns are appended after all members columns, so the first one found
				// marks where they start.
				if (cellsColumnsStart == -1) {
					cellsColumnsStart = cc;
				}
			}
		}

		this.cellsColumnsStart = cellsColumnsStart;

		int cellsPagesCount = 1;
		if (!cellsColumns.isEmpty()) {
			OlapResMdxTidyBuilderCellsColumn	aColumn = cellsColumns.get(0);
			cellsPagesCount	= aColumn.getPageCount();
		}
		this.cellsPagesCount = cellsPagesCount;
	}

	private List<OlapResMdxTidyBuilderColumn> createColumns(OlapEvalResultSi cellSi, OlapTuple[] cellTuple) {
		List<OlapResMdxTidyBuilderColumn>       columnsFromAxisN = createColumnsFromAxisN(cellSi, cellTuple);

		List<OlapResMdxTidyBuilderCellsColumn>  columnsFromAxis0 = createColumnsFromAxis0(table);

		List<OlapResMdxTidyBuilderColumn> columns = new ArrayList<>();

		columns.addAll(columnsFromAxisN);

		columns.addAll(columnsFromAxis0);

		return columns;
	}

	/**
	 * Builds a size summary for logging, one count per axis joined by x, such as 5x12x3.
	 */
	public String logAxesTupleCount() {
		StringBuilder	sb = new StringBuilder("");

		int axisCount = table.getAxisCount();
		for (int axis=0; axis<axisCount; axis++) {
			if (axis>0) {
				sb.append("x");
			}
			sb.append(logAxisTupleCount(axis));
		}

		return sb.toString();
	}

	private String logAxisTupleCount(int axis) {
		try {
			// Axis 0 laid out as columns reports its cells-column count, after measure vectors are
			// expanded. The paging axis reports the first cells column's page count, but only when
			// there is more than one cells column; otherwise it reports ?.
			if (axis==0 && table.isAxis0asColumns()) {
				return String.valueOf(cellsColumns.size());
			} else if (axis==(table.getAxisCount()-1) && table.isWithPaging()) {
				if (cellsColumns.size()>1) {
					return String.valueOf(cellsColumns.get(0).getPageCount());
				} else {
					return "?";
				}
			}
			// Any other axis reports the length of its first hierarchy's members column.
			OlapResMdxTidyBuilderMembersColumn members = getMemberColumn(axis, 0);

			return String.valueOf(members.getAxisLength());

		} catch (RuntimeException ignored) {
			OlapLoggers.MDX_EVALUATION.warn("[mdx] logAxisTupleCount("+axis+") error", ignored );
			return "?";
		}
	}

	/**
	 * Returns the first error reported by the cells columns, in column order, for the current row
	 * count; null when there is none.
	 */
	public @Nullable OlapException getCellError() {
		for (OlapResMdxTidyBuilderCellsColumn cellsColumn : cellsColumns) {
			OlapException error = cellsColumn.getError(rowCount.get());
			if (error!=null) {
				return error;
			}
		}
		return null;
	}

	public int getCellCount() {
		return this.cellCount.get();
	}

	public int getRowCount() {
		return this.rowCount.get();
	}

	public boolean isTidyMaxRowCountReached() {
		return tidyMaxRowCountReached.get();
	}

	public List<OlapResMdxTidyBuilderColumn> getColumns() {
		return columns;
	}

	/**
	 * Never null: an axis without columns yields an empty list.
	 */
	public List<OlapResMdxTidyBuilderColumn> getColumns(int axis ) {
		List<OlapResMdxTidyBuilderColumn> columns = columnsByAxis.get(axis);
		if (columns!=null) {
			return columns;
		}
		return Collections.emptyList();
	}

	/**
	 * Relies on an axis's members columns being stored in hierarchy order, so a list position
	 * equals a hierarchy index. A mismatch, or an axis without members columns, throws an internal
	 * error; an index past the list end throws from List.get.
	 */
	public OlapResMdxTidyBuilderMembersColumn getMemberColumn(int axis, int hierarchyIndex) {
		List<OlapResMdxTidyBuilderMembersColumn> columns = membersColumnsByAxis.get(axis);
		if (columns!=null) {
			OlapResMdxTidyBuilderMembersColumn column = columns.get(hierarchyIndex);
			if (column.getHierarchyIdx()==hierarchyIndex) {
				return column;
			} else {
				throw new RuntimeException("internal error: inconsistent getMemberColumns [" + axis + "][" + hierarchyIndex + "] "+column.getHierarchyIdx()+":"+column.getHierarchy().getNameX());
			}
		} else {
			throw new RuntimeException("internal error: inconsistent getMemberColumns [" + axis + "][" + hierarchyIndex + "] null");
		}
	}

	public List<OlapResMdxTidyBuilderCellsColumn> getCellsColumns() {
		return cellsColumns;
	}

	public @Nullable List<OlapMember> getInitialSelection() {
		if (initialSelectionRequested.get()) {
			return initialSelection;
		}
		return null;
	}

	/**
	 * Returns an empty list unless axis 0 is laid out as columns. Otherwise it makes one cells
	 * column per axis-0 tuple, with measure vectors expanded by forEachAxisTuple. Each column
	 * carries its pages, the format string and colours taken from its tuple's members, and the
	 * table's cell-property indexes.
	 */
	public static List<OlapResMdxTidyBuilderCellsColumn> createColumnsFromAxis0(OlapResMdxTidyTable table) {
		if (!table.isAxis0asColumns()) {
			return Collections.emptyList();
		}

		OlapCellMeasureVectorsPositions	measureVectorPositions = table.getContext().getMeasureVectorsPositions();

		int		axisCount = table.getAxisCount();
		boolean hasPaging = table.isWithPaging();
		// The paging axis, when there is one, is always the last axis; -1 means no paging.
		int		pagingAxis = hasPaging ? (axisCount-1) : -1;

		List<OlapResMdxTidyBuilderCellsColumn>	columns = new ArrayList<>();

		OlapResAxisName          axis0name = table.getAxisName(0);

		List<OlapTuple>				axis0 = table.getAxis0();

		forEachAxisTuple(measureVectorPositions, axis0, (tuple, tupleIndex) -> {
			columns.add(new OlapResMdxTidyBuilderCellsColumn(
			axis0name,
			tuple,
			tupleIndex,
			pagingAxis,
			createPagingColumns(table, measureVectorPositions, pagingAxis, tuple, tupleIndex),
			cellsFS(tuple),
			cellsColor(table.getContext(), tuple),
			cellsColors(table.getContext(), tuple),
			table.cellPropertyValueIndex(),
			table.cellPropertyFormattedValueExIndex(),
			table.cellPropertyFormatStringIndex(),
			table.cellPropertyBackColorIndex(),
			table.cellPropertyForeColorIndex()
			));
		});

		return columns;
	}

	/**
	 * Without paging, a column gets a single page tagged with axis 0 and the column's own tuple
	 * and index. With paging, it gets one page per paging-axis tuple, expanded the same way as
	 * axis 0.
	 */
	private static List<OlapResMdxTidyBuilderCellsPage> createPagingColumns(OlapResMdxTidyTable table, OlapCellMeasureVectorsPositions measureVectorPositions, int pagingAxis, OlapTuple cellTuple, int cellTupleIndex) {
		List<OlapResMdxTidyBuilderCellsPage>		pages = new ArrayList<>();

		if (pagingAxis==-1) {

			pages.add(new OlapResMdxTidyBuilderCellsPage(
					0,
					cellTuple,
					cellTupleIndex,
					table.cellPropertyValueIndex(),
					table.cellPropertyFormattedValueExIndex(),
					table.cellPropertyFormatStringIndex(),
					table.cellPropertyBackColorIndex(),
					table.cellPropertyForeColorIndex()
			));

		} else {

			List<OlapTuple> paging = table.getAxisPaging();

			forEachAxisTuple(measureVectorPositions, paging, (tuple, tupleIndex) -> pages.add(new OlapResMdxTidyBuilderCellsPage(
					pagingAxis,
					tuple,
					tupleIndex,
					table.cellPropertyValueIndex(),
					table.cellPropertyFormattedValueExIndex(),
					table.cellPropertyFormatStringIndex(),
					table.cellPropertyBackColorIndex(),
					table.cellPropertyForeColorIndex()
			)));
		}

		return pages;
	}

	/**
	 * Takes the format string of the first member, in tuple order, that has one; null if none
	 * does.
	 */
	private static String cellsFS(OlapTuple tuple) {
		int memberCount = tuple.getMemberCount();
		for (int hh=0; hh<memberCount; hh++) {
			OlapMember member = tuple.getMember(hh);
			String fs = memberFormatString(member);
			if (fs!=null) {
				return fs;
			}
		}
		return null;
	}

	/**
	 * Reads the member's FORMAT_STRING cell property; null when it is absent or has no string
	 * value.
	 */
	public static @Nullable String memberFormatString(OlapMember member) {
		OlapCellPropertyValue fs = member.getCellPropertyValue(OlapIntrinsicCellProperties.FORMAT_STRING);
		if (fs!=null) {
			String val = fs.asStringValue();
			if (val!=null) {
				return val;
			}
		}
		return null;
	}

	private static @Nullable String cellsColor(OlapMdxStatementExecutionContext context, OlapTuple tuple) {
		int memberCount = tuple.getMemberCount();
		for (int hh=0; hh<memberCount; hh++) {
			OlapMember member = tuple.getMember(hh);
			String color = memberColor(context, member);
			if (color!=null) {
				return color;
			}
		}
		return null;
	}

	/**
	 * Gives one colour slot per member, filled where that member has a colour. The array is
	 * allocated only at the first colour found, so a tuple without colours gives null. Example:
	 * members a, b, c with only b coloured give [null, colour, null].
	 */
	private static @Nullable String[] cellsColors(OlapMdxStatementExecutionContext context, OlapTuple tuple) {
		int memberCount = tuple.getMemberCount();
		String[] colors = null;
		for (int hh=0; hh<memberCount; hh++) {
			OlapMember member = tuple.getMember(hh);
			String color = memberColor(context, member);
			if (color!=null) {
				if (colors == null) {
					colors= new String[memberCount];
				}
				colors[hh]=color;
			}
		}
		return colors;
	}


	public static @Nullable String memberColor(OlapMdxStatementExecutionContext context, OlapMember member) {
		OlapScalarEntity<?> color = member.getPropertyValue(context.getSchemaPermissionsDimensionFilter(), "@Ic3Color");
		if (color!=null && !color.isMdxNull()) {
			return color.asString();
		}

		String colorS = context.getColor(member);
		if (colorS!=null) {
			return colorS;
		}

		return null;
	}

	/**
	 * Makes one members column per member of the given cell tuple on each axis in range, so these
	 * tuples fix the hierarchies. Example: 3 axes, with axis 0 as columns and paging on, give
	 * from=1 and to=2, so only axis 1 gets members columns.
	 */
	private List<OlapResMdxTidyBuilderColumn> createColumnsFromAxisN(OlapEvalResultSi cellSi, OlapTuple[] cellTuple) {
		List<OlapResMdxTidyBuilderColumn>       columns = new ArrayList<>();

		boolean	axis0asColumns	= table.isAxis0asColumns();
		boolean hasPaging		= table.isWithPaging();

		int	axisCount = table.getAxisCount();
		int from	= (axis0asColumns ? 1 : 0);
		int to		= (hasPaging ? axisCount-1 : axisCount);
		for (int aa=from; aa<to; aa++) {

			OlapResMdxTidyBuilderMembersAxis membersAxis = membersAxesByAxis.computeIfAbsent(aa, axis -> new OlapResMdxTidyBuilderMembersAxis());

			OlapTuple aTuple	= cellTuple[aa];

			int memberCount	= aTuple.getMemberCount();
			for (int hh=0; hh<memberCount; hh++) {
				OlapMember		   member	= aTuple.getMember(hh);
				OlapHierarchy	   hierarchy= member.getHierarchy();

				OlapResAxisName   axisName	= table.getAxisName(aa);
				columns.add(new OlapResMdxTidyBuilderMembersColumn(axisName, hierarchy, hh, membersAxis));
			}
		}

		return columns;
	}

	public void addCellValue(IOlapEvaluationExceptionContext context, int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
		// Every 1000th call checks whether the statement is being cancelled, keeping the check
		// cheap on large results.
		if (addCellValueCount.incrementAndGet()%1000==0) {
			table.getContext().assertNotCancelling("tidy-builder:add-cell-value("+addCellValueCount.get()+")");
		}

		populateMembersColumns(rowIndex, cellTuple, cellValue);

		// The cell count grows only when cells columns exist, so without them the final check
		// compares 0 with 0.
		if (cellsColumns.size()>0) {
			int count = cellCount.incrementAndGet();
			if (count>0 && (count%100000==0)) {
				OlapLoggers.MDX_EVALUATION.debug("[mdx] cells : "+ count);
			}
			populateCellsColumns(rowIndex, cellTuple, cellValue);
		}
	}

	private void populateMembersColumns(int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
		int[] Si	= cellValue.getCellSi().getSi();

		boolean	axis0asColumns	= table.isAxis0asColumns();
		// A row's members are the same for every axis-0 position and every page. They are stored
		// only for the cell at position 0 on those axes, so each row is recorded once.
		if (axis0asColumns && Si[0]!=0) {
			return;
		}

		boolean hasPaging		= table.isWithPaging();
		if (hasPaging && Si[Si.length-1]!=0) {
			return;
		}

		int	axisCount = table.getAxisCount();
		int from	= (axis0asColumns ? 1 : 0);
		int to		= (hasPaging ? axisCount-1 : axisCount);
		// cc walks columns in the axis and hierarchy order used by createColumnsFromAxisN, so each
		// member lands in its hierarchy's column. This needs every cell tuple on an axis to have
		// the same member count as the tuple used at construction.
		int		cc = 0;
		for (int aa=from; aa<to; aa++) {
			OlapTuple		tuple		= cellTuple[aa];
			int				tupleIndex	= Si[aa];

			int memberCount	= tuple.getMemberCount();

			OlapResMdxTidyBuilderMembersAxis membersAxis = membersAxesByAxis.get(aa);
			// The tuple position is recorded once per axis, before that axis's members.
			membersAxis.addTuple(rowIndex, tupleIndex);

			for (int hh=0; hh<memberCount; hh++) {
				OlapMember		member	= tuple.getMember(hh);

				OlapResMdxTidyBuilderColumn column	= columns.get(cc++);
				OlapResMdxTidyBuilderMembersColumn membersColumn = (OlapResMdxTidyBuilderMembersColumn) column;

				membersColumn.addMember(rowIndex, tupleIndex, member);
			}
		}
	}

	private void populateCellsColumns(int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
		boolean axis0asColumns = table.isAxis0asColumns();
		// Without axis-0 columns there are no cells columns to fill.
		if (!axis0asColumns) {
			return;
		}

		int[]		Si = cellValue.getCellSi().getSi();
		int			si = Si[0];
		// Example: with two members columns (cellsColumnsStart=2), a cell at axis-0 position 3
		// goes to columns.get(5).
		OlapResMdxTidyBuilderColumn column = columns.get(cellsColumnsStart+si);
		OlapResMdxTidyBuilderCellsColumn cColumn = (OlapResMdxTidyBuilderCellsColumn) column;

		cColumn.addCell(table.isWithDebugger(), rowIndex, cellTuple, cellValue);
	}

	/**
	 * Passes an axis's tuples to the consumer with their indexes. If any tuple is a lone
	 * measure-vector member, the axis is flattened: each vector is replaced by its measures, and
	 * every measure or plain member is placed at its initial position from measureVectorPositions.
	 * Those positions are then the indexes passed.
	 */
	public static void forEachAxisTuple(OlapCellMeasureVectorsPositions measureVectorPositions, List<OlapTuple> axis, OlapResMdxTidyBuilderAxisTuple consumer) {
		int	tuplesCount = axis.size();

		boolean hasMeasureVector = false;
		int	measureCount = 0;
		for (int tt=0; tt<tuplesCount; tt++) {
			OlapTuple tuple = axis.get(tt);
			// Example: a plain measure followed by a two-measure vector counts 3 slots.
			if (tuple.getMemberCount()==1 && tuple.getMember(0) instanceof OlapMeasureVectorMember) {
				measureCount += tuple.getMember(0).getMeasureVectorSize();
				hasMeasureVector = true;
			} else {
				measureCount++;
			}
		}

		if (!hasMeasureVector) {
			for (int tt = 0; tt < tuplesCount; tt++) {
				consumer.tuple(axis.get(tt), tt);
			}
		} else {
			OlapTuple[] fixedAxis = new OlapTuple[measureCount];

			for (int tt=0; tt<tuplesCount; tt++) {
				OlapTuple	tuple	= axis.get(tt);
				OlapMember member = tuple.getMember(0);
				if (member instanceof OlapMeasureVectorMember) {
					List<OlapMeasureMember> measures = ((OlapMeasureVectorMember) member).getMeasures();
					for (OlapMeasureMember measure : measures) {
						fixedAxis[measureVectorPositions.getInitialPosition(measure)] = measure;
					}
				} else {
					fixedAxis[measureVectorPositions.getInitialPosition(member)] = member;
				}
			}

			for (int tt=0; tt < fixedAxis.length; tt++) {
				consumer.tuple(fixedAxis[tt], tt);
			}
		}
	}

	/**
	 * rowIndex is the last row written, so the row count is one more. Every column is closed
	 * before any is checked. The cell total must equal cells columns × pages × rows, for example 4
	 * × 3 × 10 = 120, or an internal error is thrown.
	 */
	public void onEvaluateCellValuesDone(boolean tidyMaxRowCountReached, int rowIndex) {
		this.rowCount.set(rowIndex+1);
		this.tidyMaxRowCountReached.set(tidyMaxRowCountReached);

		OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-values [tidy] done [tidy-max-row-count-reached:"+tidyMaxRowCountReached+"][row-count:"+this.rowCount.get()+"]" );

		for (OlapResMdxTidyBuilderColumn column : this.columns) {
			column.onEvaluateCellValuesDone(this.rowCount.get(), table);
		}

		for (OlapResMdxTidyBuilderColumn column : this.columns) {
			column.assertConsistency(this.rowCount.get());
		}

		int thisCellCount		= getCellCount();
		int expectedCellCount	= cellsColumns.size()*cellsPagesCount*getRowCount();
		if (thisCellCount!=expectedCellCount) {
			throw new RuntimeException("internal error: inconsistent cells count ["+thisCellCount+"] vs. ["+expectedCellCount+"]");
		}

		OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-values [tidy] completed [row-count:"+this.rowCount.get()+"]" );
	}

	/**
	 * Resolves the MDX identifiers in the hierarchy of the first members column of axis 0. It
	 * keeps, in input order and without duplicates, the members that are not filtered out and that
	 * the sub-select, if any, accepts. Null or empty input leaves no request. A runtime failure is
	 * logged and leaves the selection empty but still marked as requested.
	 */
	public void evaluatedInitialSelection(@Nullable String[] initialSelection) {
		try {
			if (initialSelection == null || initialSelection.length == 0) {
				return;
			}
			OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate initial-selection");

			this.initialSelectionRequested.set(true);

			OlapResMdxTidyBuilderMembersColumn column = table.getBuilderMembersColumn(0, 0);

			OlapHierarchy hierarchy = column.getHierarchy();

			List<OlapMember> iMembers = new ArrayList<>();
			Set<OlapMember> members = new HashSet<>();
			OlapMdxStatementExecutionContext context = table.getContext();
			OlapNameContext nameContext = context.getNameContext();
			IOlapDimensionsPermission permissions = context.getDimensionsPermissions();
			OlapSubSelectCube subSelect = context.getSubSelectCube();
			for (String selection : initialSelection) {
				OlapEntityIdentifier id = new OlapEntityIdentifier(selection);
				OlapNonScalarEntity entity = hierarchy.lookupEntityByMdxIdentifier(nameContext, permissions, id);
				// Identifiers that resolve to filtered-out or non-member entities are dropped
				// without notice.
				if (!entity.isFilteredOut() && (entity instanceof OlapMember)) {
					OlapMember member = (OlapMember) entity;
					if (subSelect == null || subSelect.isAcceptingMember(member)) {
						if (members.add(member)) {
							iMembers.add(member);
						}
					}
				}
			}
			this.initialSelection.addAll(iMembers);

			OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate initial-selection done ["+members.size()+"]");

		} catch (RuntimeException ignored){
			OlapLoggers.MDX_EVALUATION.warn("[mdx] initial-selection error", ignored);
		}
	}

	/**
	 * Gives each members column the property requests for its hierarchy; a request with a null
	 * axis applies on every axis, otherwise only on that axis number. Columns with no matching
	 * request are left untouched.
	 */
	public void postProcessForDimensionProperties(List<OlapDimensionPropertiesTidyPostProcessorArg> propertiesR)  {
		for (OlapResMdxTidyBuilderColumn column : columns) {
			if (column instanceof OlapResMdxTidyBuilderMembersColumn) {
				OlapResMdxTidyBuilderMembersColumn members = (OlapResMdxTidyBuilderMembersColumn) column;
				OlapHierarchy hierarchy = members.getHierarchy();

				int axis = (int) members.getAxis().getNumber();

				List<OlapDimensionPropertiesTidyPostProcessorArg> propsR = new ArrayList<>();
				for (OlapDimensionPropertiesTidyPostProcessorArg propR : propertiesR) {
					if (hierarchy.equals(propR.hierarchy)) {
						if (propR.axis == null || propR.axis==axis) {
							propsR.add(propR);
						}
					}
				}
				if (!propsR.isEmpty()) {
					members.postProcessForDimensionProperties(table, propsR);
				}
			}
		}
	}
}
