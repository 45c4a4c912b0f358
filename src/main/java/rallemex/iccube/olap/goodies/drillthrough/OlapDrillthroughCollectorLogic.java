/*
 * Collects the fact rows reached while MDX cells are evaluated for a DRILLTHROUGH and turns them
 * into an OlapDrillthroughCollection with a header and rows. collectRange works under one shared
 * lock. It records each fact row's partition and row id, plus the values of index columns that do
 * not come from members, up to maxRowCount rows, and it still counts the rest.
 * onCellsEvaluationDone then fills the member-based index columns through a batched reverse lookup
 * per partition and dimension, checks that every index column has one entry per fact row, and
 * builds the collection. Building gives each column a slot range in a flat row and expands
 * many-to-many values into several rows. Subclasses supply the start and done hooks and the
 * measure values.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.collection.OlapIterable;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapCombinationIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.facts.IOlapFactPartitionForDrillthrough;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughMeasureReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughPartitionIdReturnProcessor;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Subclasses register the output columns in the collected lists and fill in measure values; this
 * base class owns row collection, member lookup and row assembly.
 */
@SuppressWarnings({"OverlyComplexAnonymousInnerClass"})
public abstract class OlapDrillthroughCollectorLogic {
	//---- globals
	protected final OlapSelectStatementExecutionContext sContext;
	protected final IOlapDimensionsPermission permissions;
	protected final OlapCube cube;
	protected final OlapNameContext nameContext;
	// When this list is empty, setupRowPos prepends a partition id column if any collected
	// partition has an id.
	protected final List<OlapDrillthroughReturn> requestedReturns;
	//---- globals : to be collected
	protected final List<IndexColumn> collectedIndexColumns = new ArrayList<IndexColumn>();
	protected final List<MeasureColumn> collectedMeasureColumns = new ArrayList<MeasureColumn>();
	// Holds the output columns in output order. setupRowPos gives each column its slot range in
	// this order, and the header names follow the same order.
	protected final List<Column> collectedColumns = new ArrayList<Column>();
	// Has one entry per collected, non-truncated fact row. Its index is the drillthrough index
	// that index columns and CRows refer back to.
	protected final FactsColumn collectedFactsColumn;
	protected final Set<OlapTuple> cellTuples = new HashSet<OlapTuple>();
	//---- lock stuff 
	private final Object globalLOCK = new Object();
	// Caps the number of fact rows collected and also the number of rows in the built collection.
	private final int maxRowCount;
	//---- state
	protected boolean hasCollectedCalcMember;
	// Counts every row passed to collectRange, truncated ones included, so it can exceed
	// maxRowCount; it is handed to the collection as the total row count.
	private int drillthroughRowsCount;
	// Stays null until onCellsEvaluationDone builds it.
	@Nullable
	private OlapDrillthroughCollection collection;

	public OlapDrillthroughCollectorLogic(final OlapSelectStatementExecutionContext executionContext,
																				final int maxRowCount,
																				final List<OlapDrillthroughReturn> requestedReturns,
																				final FactsColumn collectedFactsColumn) {
		sContext = executionContext;
		permissions = executionContext.getDimensionsPermissions();
		cube = executionContext.getCube();
		nameContext = executionContext.getNameContext();
		this.maxRowCount = maxRowCount;
		this.requestedReturns = requestedReturns;
		this.collectedFactsColumn = collectedFactsColumn;
	}

	// Only valid after onCellsEvaluationDone; before that, the null collection raises an internal
	// error.
	public OlapDrillthroughCollection getCollection() {
		synchronized (globalLOCK) {
			if (collection == null) {
				throw new RuntimeException("internal error : missing DRILLTHROUGH collection");
			}
			return collection;
		}
	}

	// Runs the subclass start hook on the same lock as row collection and the final build, so the
	// three never interleave.
	public void onCellsEvaluationStarted(final @Nullable GFContext context,
																			 final @Nullable IOlapFactPartitionForDrillthrough partition,
																			 final @Nullable OlapScalarEntityFactColumn column) {
		synchronized (globalLOCK) {
			doOnCellsEvaluationStarted(context, partition, column);
		}
	}

	protected abstract void doOnCellsEvaluationStarted(@Nullable GFContext context,
																										 @Nullable IOlapFactPartitionForDrillthrough partition,
																										 @Nullable OlapScalarEntityFactColumn column);

	// Must be called once, after all collectRange calls. A second call would fail, because
	// setupRowPos refuses to assign a row position twice.
	public void onCellsEvaluationDone() {
		synchronized (globalLOCK) {
			doOnCellsEvaluationDone();
			// The lookup must run before the size check. It fills the member-based index columns
			// and pads them to the fact row count; without it, those columns would be shorter and
			// the check would throw.
			performMemberReverseLookup();
			//---- check for consistency
			for (IndexColumn indexColumn : collectedIndexColumns) {
				if (collectedFactsColumn.size() != indexColumn.entities.size()) {
					throw new CdProgrammingException("internal error : inconsistent drillthrough (" + collectedFactsColumn.size() + "/" + indexColumn.entities.size() + ")!");
				}
			}
			// Built while still holding the lock, so getCollection never sees a half-built result.
			collection = createCollection();
		}
	}

	protected abstract void doOnCellsEvaluationDone();

	// Collects the rows from startRowId inclusive to endRowId exclusive of one partition.
	public void collectRange(final GFContext context,
													 final IOlapFactPartitionForDrillthrough partition,
													 final OlapScalarEntityFactColumn column,
													 final int startRowId,
													 final int endRowId) {
		// Checked before taking the lock, so a misuse fails without blocking other collectors.
		if (!context.isCellEvaluation()) {
			throw new CdProgrammingException("internal error: drillthrough outside cell-evaluation!");
		}
		synchronized (globalLOCK) {
			for (int rowId = startRowId; rowId < endRowId; rowId++) {
				// For example, with maxRowCount 1000, 998 rows already collected and a range of 5
				// rows, two rows are collected and three are only counted; drillthroughRowsCount
				// grows by 5.
				final boolean isMaxRowReached = collectedFactsColumn.size() >= maxRowCount;
				if (isMaxRowReached) {
					collectTruncatedRow();
				} else {
					collectNonTruncatedRow(context, partition, column, rowId);
				}
			}
		}
	}

	private void collectNonTruncatedRow(final GFContext context,
																			final IOlapFactPartitionForDrillthrough partition,
																			final OlapScalarEntityFactColumn column,
																			final int rowId) {
		try {
			//---- collect index columns
			for (IndexColumn collectedIndexColumn : collectedIndexColumns) {
				final OlapDrillthroughReturnProcessor returnProcessor = collectedIndexColumn.processor;
				// Member-based columns are skipped here and filled later from the fact row id by
				// performMemberReverseLookup. The other columns take one value per row now, so
				// plain appending keeps them aligned with collectedFactsColumn.
				if (!returnProcessor.isForMember()) {
					final OlapScalarEntity entity = returnProcessor.processIndexColumn(context, rowId);
					collectedIndexColumn.add(new OlapScalarEntity[] { entity });
				}
			}
			//---- collect facts
			collectedFactsColumn.add(partition, column, rowId);
			//----- memorize collected calc members
			hasCollectedCalcMember = context.getCurrentCalcMemberForDrillthrough() != null;
			//---- consolidate
			final OlapTuple cellTuple = context.getCellTupleForDrillthrough();
			// Kept in a set, so a cell tuple shared by many fact rows is stored once.
			if (cellTuple != null) {
				cellTuples.add(cellTuple);
			}
			drillthroughRowsCount++;
		} catch (final RuntimeException ex) {
			// The failure is logged with its stack and then rethrown, so the evaluation still
			// aborts.
			OlapLoggers.MDX_EVALUATION.error("DRILLTHROUGH unexpected error", ex);
			throw ex;
		}
	}

	// The row is only counted, so the collection can report how many rows exist beyond the cap.
	private void collectTruncatedRow() {
		drillthroughRowsCount++;
	}

	// Assembles the header and rows from the collected columns. The row count is capped again at
	// maxRowCount, because many-to-many expansion can turn one fact row into several output rows.
	private OlapDrillthroughCollection createCollection() {
		//---- setup 
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] creating collection (" + drillthroughRowsCount + ")");
		}
		// Returns the width of a flat row, which is the sum of the identifier counts of all
		// columns.
		final int rowSize = setupRowPos();
		//---- construct header
		final List<String> columnNames = new ArrayList<String>();
		for (Column collectedColumn : collectedColumns) {
			collectedColumn.getColumnName(columnNames);
		}
		final OlapDrillthroughCollectionHeader collectionHeader = new OlapDrillthroughCollectionHeader(columnNames);
		//---- construct columns
		final List<CRow> collectionRows = new ArrayList<CRow>();
		// Each fact row is expanded into one or more CRows, which are appended until
		// collectionRows holds maxRowCount rows.
		for (int collectedRowIndex = 0; collectedRowIndex < collectedFactsColumn.size(); collectedRowIndex++) {
			final List<CRow> collectedRows = new ArrayList<CRow>();
			setupIndexColumnInfo(collectedRows, collectedRowIndex, rowSize);
			//---- make-up to max row-count
			boolean done = false;
			for (int rr = 0; rr < collectedRows.size(); rr++) {
				// The cancellation check runs only every 100 rows, which keeps it cheap while
				// still letting a cancel stop long expansions.
				if (rr % 100 == 0) {
					sContext.assertNotCancelling("drillthrough");
				}
				final CRow collectedRow = collectedRows.get(rr);
				if (collectionRows.size() < maxRowCount) {
					if (collectedRow.entities.length != collectionHeader.size()) {
						throw new RuntimeException("internal error : inconsistent row/header sizes [" + collectedRow.entities.length + "] [" + collectionHeader.size() + "]");
					}
					collectionRows.add(collectedRow);
				} else {
					// Once the cap is hit, the rest of this fact row's expansions are dropped and
					// the outer loop stops after it.
					done = true;
				}
			}
			if (done) {
				break;
			}
		}
		// Partition ids and measures are filled only after the rows are chosen, so dropped
		// expansions cost nothing.
		setupPartitionInfo(collectionRows);
		setupMeasuresInfo(collectionRows);
		final List<OlapDrillthroughCollectionRow> rows = new ArrayList<OlapDrillthroughCollectionRow>();
		for (int rr = 0; rr < collectionRows.size(); rr++) {
			if (rr % 100 == 0) {
				sContext.assertNotCancelling("drillthrough");
			}
			final CRow collectionRow = collectionRows.get(rr);
			rows.add(new OlapDrillthroughCollectionRow(collectionRow.entities));
		}
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] creating collection (" + drillthroughRowsCount + ") done");
		}
		return new OlapDrillthroughCollection(sContext, maxRowCount, collectionHeader, rows, drillthroughRowsCount);
	}

	// Assigns each column its first slot in the flat row, in list order. For example, a partition
	// column with 1 identifier and an index column with 3 identifiers get positions 0 and 1, and
	// the row size is 4.
	private int setupRowPos() {
		//---- row pos
		if (requestedReturns.isEmpty()) {
			final boolean hasPartitioning = collectedFactsColumn.hasPartitioning();
			if (hasPartitioning) {
				// Inserted at index 0, so the partition id becomes the first output column, and it
				// is registered before any row position is assigned.
				collectedColumns.add(0, new PartitionColumn(new OlapDrillthroughPartitionIdReturnProcessor(nameContext, false, null)));
			}
		}
		int cRowPos = 0;
		for (Column collectedColumn : collectedColumns) {
			collectedColumn.setRowPos(cRowPos);
			cRowPos += collectedColumn.processor.getColumnIdentifierEx().length;
		}
		return cRowPos;
	}

	// Produces a single CRow for fact row collectedRowIndex, unless some index column holds more
	// than one value set for it; in that case it hands off to the many-to-many expansion.
	private void setupIndexColumnInfo(final List<CRow> collectedRows, final int collectedRowIndex, final int rowSize) {
		boolean multiRows = false;
		for (IndexColumn column : collectedIndexColumns) {
			final OlapScalarEntity[][] allValues = column.entities.get(collectedRowIndex);
			if (allValues.length > 1) {
				multiRows = true;
				break;
			}
		}
		if (multiRows) {
			setupIndexedColumnInfoForMany2Many(collectedRows, collectedRowIndex, rowSize);
			return;
		}
		final CRow row = new CRow(collectedRowIndex, rowSize);
		for (IndexColumn column : collectedIndexColumns) {
			final OlapScalarEntity[][] allValues = column.entities.get(collectedRowIndex);
			// Compared by identity: only the shared NULL_ sentinel means "no value", and the
			// processor's empty values fill the slot.
			if (IndexColumn.NULL_ == allValues) {
				final OlapScalarEntity[] values = column.processor.getEmptyValues();
				row.set(column.getRowPos(), values);
			} else if (allValues.length == 1) {
				final OlapScalarEntity[] values = allValues[0];
				// A lone MDX null is widened to the processor's empty values when those span
				// several slots, so every slot of a multi-identifier column gets a value.
				if (values.length == 1 && values[0].isMdxNull()) {
					final OlapScalarEntity[] emptyValues = column.processor.getEmptyValues();
					if (emptyValues.length > 1) {
						row.set(column.getRowPos(), emptyValues);
					} else {
						row.set(column.getRowPos(), values);
					}
				} else {
					row.set(column.getRowPos(), values);
				}
			} else {
				// Reached only by a zero-length array other than NULL_, since longer arrays took
				// the many-to-many path.
				throw new RuntimeException("internal error: inconsistent drillthrough with many-2-many processing !");
			}
		}
		collectedRows.add(row);
	}

	// Splits the index columns into groups by attached dimension. It emits one CRow per
	// combination of row choices across the groups, so columns of one dimension vary together
	// rather than against each other.
	private void setupIndexedColumnInfoForMany2Many(final List<CRow> collectedRows, final int collectedRowIndex, final int rowSize) {
		for (IndexColumn column : collectedIndexColumns) {
			// Group links are rebuilt for every fact row, and setGroup rejects a column that
			// already has a group, so they must be cleared first.
			column.resetGroupInfo();
		}
		//---- setup groups
		final Map<OlapDimension, IndexColumns> columnByDimensions = new HashMap<OlapDimension, IndexColumns>();
		// Gathers the columns without a dimension. This group's row size is fixed at 1, so it
		// never multiplies the row count.
		IndexColumns others = new IndexColumns();
		for (IndexColumn column : collectedIndexColumns) {
			final OlapDimension dimension = column.processor.getAttachedDimension();
			if (dimension == null) {
				others.add(column);
			} else {
				IndexColumns columns = columnByDimensions.get(dimension);
				if (columns == null) {
					columns = new IndexColumns(dimension);
					columnByDimensions.put(dimension, columns);
				}
				columns.add(column);
			}
		}
		final List<IndexColumns> groups = new ArrayList<IndexColumns>();
		groups.addAll(columnByDimensions.values());
		groups.add(others);
		for (int ii = 0; ii < groups.size(); ii++) {
			IndexColumns group = groups.get(ii);
			// The group's list position becomes its slot in each combination array, which
			// addEntities reads back through column.group.index.
			group.setupIndex(ii);
			group.setupRowSize(collectedRowIndex);
		}
		//---- one row-index iterator per group, combined into all row combinations
		final OlapIterable<Integer>[] iterators = new OlapIterable[groups.size()];
		for (int ii = 0; ii < iterators.length; ii++) {
			final IndexColumns group = groups.get(ii);
			// Yields the row choices 0 to collectedRowSize - 1 for this group.
			iterators[ii] = new OlapIterable<Integer>() {
				@Override
				public OlapIterator<Integer> getIterator(boolean forceCache) {
					return OlapIteratorFactory.integers(group.collectedRowSize);
				}

				@Override
				@Nullable
				public OlapTupleDimensionality getTupleDimensionality() {
					return null;
				}

				@Override
				public long fastEstimatedSize() {
					return group.collectedRowSize;
				}

				@Override
				public boolean mightHaveCalcMember() {
					return false;
				}
			};
		}
		// With group sizes 2, 3 and 1, the combinations give six CRows for this fact row.
		final OlapCombinationIterator<Integer> combinations = new OlapCombinationIterator<Integer>(Integer.class, iterators);
		combinations.reset();
		Integer[] combination;
		while ((combination = combinations.next()) != null) {
			final CRow row = new CRow(collectedRowIndex, rowSize);
			for (IndexColumn column : collectedIndexColumns) {
				final IndexColumns group = column.group;
				// Picks this column's value set at the row chosen for its group; a column with
				// fewer values than its group gets empty values.
				final int groupRow = combination[group.index];
				group.addEntities(row, collectedRowIndex, groupRow, column);
			}
			collectedRows.add(row);
		}
	}

	// Writes the partition id into the partition column's slot of every row. This slot is not
	// filled by any index column, so it stays null until this point.
	private void setupPartitionInfo(final List<CRow> collectedRows) {
		int partitionColumnIdx = -1;
		for (Column collectedColumn : collectedColumns) {
			if (collectedColumn instanceof PartitionColumn) {
				partitionColumnIdx = collectedColumn.getRowPos();
			}
		}
		if (partitionColumnIdx == -1) {
			return;
		}
		for (CRow collectedRow : collectedRows) {
			final int collectedRowIndex = collectedRow.collectedRowIndex;
			final String partitionId = collectedFactsColumn.partitions.get(collectedRowIndex).dt_getPartitionId();
			// A partition without an id yields the empty entity instead of a string.
			final OlapAbstractScalarEntity partition = partitionId == null ? OlapEmptyEntity.INSTANCE : new OlapStringEntity<>(partitionId);
			collectedRow.entities[partitionColumnIdx] = partition;
		}
	}

	// Called after the rows are chosen and the partition ids are set; each CRow's
	// collectedRowIndex indexes collectedFactsColumn.
	protected abstract void setupMeasuresInfo(final List<CRow> collectedRows);

	// Fills the member-based index columns after collection. Fact row ids are batched per
	// partition, so the partition resolves the members of a whole dimension in one call rather
	// than one call per row.
	private void performMemberReverseLookup() {
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] performing reverse lookup (1)");
		}
		//---- collect data
		final Map<IOlapFactPartitionForDrillthrough, FactsRowIdColumn> factRowIdColumns = new HashMap<IOlapFactPartitionForDrillthrough, FactsRowIdColumn>();
		// Groups drillthrough indices and fact row ids by partition, keeping both lists parallel
		// inside each FactsRowIdColumn.
		for (int drillthroughIndex = 0; drillthroughIndex < collectedFactsColumn.size(); drillthroughIndex++) {
			sContext.assertNotCancelling("drillthrough");
			//--- get context
			final IOlapFactPartitionForDrillthrough facts = collectedFactsColumn.partitions.get(drillthroughIndex);
			FactsRowIdColumn factRowIdColumn = factRowIdColumns.get(facts);
			if (factRowIdColumn == null) {
				factRowIdColumn = new FactsRowIdColumn(facts);
				factRowIdColumns.put(facts, factRowIdColumn);
			}
			//----- collect info
			final int factRowId = collectedFactsColumn.rowIds.getInt(drillthroughIndex);
			factRowIdColumn.add(drillthroughIndex, factRowId);
		}
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] performing reverse lookup (2)");
		}
		for (Map.Entry<IOlapFactPartitionForDrillthrough, FactsRowIdColumn> measureColumnEntry : factRowIdColumns.entrySet()) {
			final IOlapFactPartitionForDrillthrough facts = measureColumnEntry.getKey();
			//---- schema dimensions
			final OlapSchema schema = sContext.getSchema();
			final List<OlapDimension> dimensions = schema.getDimensions();
			// Only the dimensions that index this partition are looked up; member columns of other
			// dimensions keep NULL_ for this partition's rows.
			final List<OlapDimension> factsIndexingDimensions = facts.dt_getIndexingDimensions(dimensions);
			for (OlapDimension factsIndexingDimension : factsIndexingDimensions) {
				final List<IndexColumn> indexColumns = getColumns(collectedIndexColumns, factsIndexingDimension);
				// Skipping dimensions that no requested column uses avoids a lookup whose result
				// would be thrown away.
				if (indexColumns.isEmpty()) {
					continue;
				}
				final FactsRowIdColumn factRowIdColumn = measureColumnEntry.getValue();
				// One lookup per partition and dimension serves every index column of that
				// dimension.
				final MemberColumn memberColumn = performReverseMemberLookup(facts, factsIndexingDimension, factRowIdColumn);
				for (IndexColumn indexColumn : indexColumns) {
					sContext.assertNotCancelling("drillthrough");
					populateColumn(indexColumn, memberColumn);
				}
			}
		}
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] performing reverse lookup (3)");
		}
		//---- pad the remaining rows with NULL_
		for (IndexColumn column : collectedIndexColumns) {
			// Rows that no lookup reached, for example rows of partitions not indexed by the
			// column's dimension, get NULL_, so every index column ends with one entry per fact
			// row.
			for (int idx = column.entities.size(); idx < collectedFactsColumn.size(); idx++) {
				column.add(idx, IndexColumn.NULL_);
			}
		}
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] performing reverse lookup done");
		}
	}

	// Selects the member-based columns of one dimension. The dimension is wrapped in a one-element
	// set because isForIndexingDimension takes a set.
	private List<IndexColumn> getColumns(final List<IndexColumn> columns, final OlapDimension dimension) {
		final Set<OlapDimension> dimension_ = new HashSet<OlapDimension>();
		dimension_.add(dimension);
		final List<IndexColumn> cols = new ArrayList<IndexColumn>();
		for (IndexColumn column : columns) {
			if (column.processor.isForMember() && column.processor.isForIndexingDimension(dimension_)) {
				cols.add(column);
			}
		}
		return cols;
	}

	private MemberColumn performReverseMemberLookup(final IOlapFactPartitionForDrillthrough facts,
																									final OlapDimension dimension,
																									final FactsRowIdColumn factRowIdColumn) {
		final MemberColumn column;
		if (facts.dt_isForManyToMany(dimension)) {
			// The returned list is read by position, parallel to factRowIds, so entry idx belongs
			// to drillthrough index drillthroughIndices[idx].
			final List<List<OlapMember>> members = facts.dt_getFactIndexingMembersForManyToMany(sContext, dimension, factRowIdColumn.factRowIds);
			// The member filter from the dimension permissions is applied while adding, so rows
			// show only members the user may see.
			final ManyToManyMemberColumn memberColumn = new ManyToManyMemberColumn(permissions.getMemberFilter());
			for (int idx = 0; idx < factRowIdColumn.size(); idx++) {
				final int drillthroughIndex = factRowIdColumn.drillthroughIndices.getInt(idx);
				final List<OlapMember> member = members.get(idx);
				memberColumn.add(drillthroughIndex, member);
			}
			column = memberColumn;
		} else {
			final List<OlapMember> members = facts.dt_getFactIndexingMembers(dimension, factRowIdColumn.factRowIds);
			final RegularMemberColumn memberColumn = new RegularMemberColumn(permissions.getMemberFilter());
			for (int idx = 0; idx < factRowIdColumn.size(); idx++) {
				final int drillthroughIndex = factRowIdColumn.drillthroughIndices.getInt(idx);
				final OlapMember member = members.get(idx);
				memberColumn.add(drillthroughIndex, member);
			}
			column = memberColumn;
		}
		return column;
	}

	// Turns the looked-up members into index column values at their drillthrough positions.
	// add(pos, ...) rejects a slot that already holds a non-NULL_ value.
	private void populateColumn(final IndexColumn indexColumn, final MemberColumn memberColumn) {
		if (memberColumn instanceof RegularMemberColumn) {
			final RegularMemberColumn regularMemberColumn = (RegularMemberColumn) memberColumn;
			for (int idx = 0; idx < regularMemberColumn.size(); idx++) {
				sContext.assertNotCancelling("drillthrough");
				final int drillthroughIndex = regularMemberColumn.drillthroughIndices.getInt(idx);
				final OlapMember member = regularMemberColumn.members.get(idx);
				final OlapScalarEntity[] entities = indexColumn.processor.processIndexColumn(member);
				indexColumn.add(drillthroughIndex, entities);
			}
		} else if (memberColumn instanceof ManyToManyMemberColumn) {
			final ManyToManyMemberColumn manyToManyMemberColumn = (ManyToManyMemberColumn) memberColumn;
			for (int idx = 0; idx < manyToManyMemberColumn.size(); idx++) {
				sContext.assertNotCancelling("drillthrough");
				final int drillthroughIndex = manyToManyMemberColumn.drillthroughIndices.getInt(idx);
				final List<OlapMember> member = manyToManyMemberColumn.members.get(idx);
				final OlapScalarEntity[][] allEntities;
				// A null list, meaning no members or all of them filtered out, becomes NULL_, so
				// the row later gets the processor's empty values.
				if (member != null) {
					allEntities = new OlapScalarEntity[member.size()][];
					for (int ii = 0; ii < member.size(); ii++) {
						final OlapScalarEntity[] entities = indexColumn.processor.processIndexColumn(member.get(ii));
						allEntities[ii] = entities;
					}
				} else {
					allEntities = IndexColumn.NULL_;
				}
				indexColumn.add(drillthroughIndex, allEntities);
			}
		}
	}

	// Couples a return processor with the column's first slot in the flat row; the slot count
	// comes from the processor's column identifiers.
	abstract static class Column {
		final OlapDrillthroughReturnProcessor processor;
		int rowPos;

		Column(final OlapDrillthroughReturnProcessor processor) {
			this.processor = processor;
			// -1 marks "not yet placed" until setupRowPos runs.
			this.rowPos = -1;
		}

		void getColumnName(final List<String> columnNames) {
			final String[] identifiers = processor.getColumnIdentifierEx();
			for (String identifier : identifiers) {
				columnNames.add(identifier);
			}
		}

		/**
		 * Throws if called before setupRowPos has run.
		 */
		int getRowPos() {
			if (rowPos == -1) {
				throw new RuntimeException("internal error: inconsistent drillthrough processing");
			}
			return rowPos;
		}

		/**
		 * Accepts only one assignment, which is why setupRowPos can run only once.
		 */
		void setRowPos(int rowPos) {
			if (this.rowPos != -1) {
				throw new RuntimeException("internal error: inconsistent drillthrough processing");
			}
			this.rowPos = rowPos;
		}
	}

	// Holds, for each fact row, an array of value sets: one set normally, one per member for
	// many-to-many, or NULL_ for no value.
	static class IndexColumn extends Column {
		/**
		 * A shared zero-length sentinel, tested by identity, that marks a row with no value yet or
		 * no value at all.
		 */
		final static OlapScalarEntity[][] NULL_ = new OlapScalarEntity[0][];

		IndexColumn(final OlapDrillthroughReturnProcessor processor) {
			super(processor);
		}

		final List<OlapScalarEntity[][]> entities = new ArrayList<OlapScalarEntity[][]>();
		private IndexColumns group;

		void resetGroupInfo() {
			this.group = null;
		}

		/**
		 * Appends in collection order, used for columns whose value is known while the row is
		 * being collected.
		 */
		void add(final OlapScalarEntity[] entity) {
			final OlapScalarEntity[][] entry = new OlapScalarEntity[1][];
			entry[0] = entity;
			entities.add(entry);
		}

		/**
		 * Writes at a drillthrough position. Beyond the end, the gap is padded with NULL_; for
		 * example, with size 2 and pos 5, NULL_ goes into 2, 3 and 4 and the entry into 5.
		 */
		void add(final int pos, final OlapScalarEntity[] entity) {
			if (pos < entities.size()) {
				final OlapScalarEntity[][] currentEntities = entities.get(pos);
				if (currentEntities != NULL_) {
					throw new CdProgrammingException("internal error : inconsistent drillthrough processing!");
				}
				final OlapScalarEntity[][] entry = new OlapScalarEntity[1][];
				entry[0] = entity;
				entities.set(pos, entry);
			} else {
				for (int idx = entities.size(); idx < pos; idx++) {
					entities.add(NULL_);
				}
				final OlapScalarEntity[][] entry = new OlapScalarEntity[1][];
				entry[0] = entity;
				entities.add(entry);
			}
		}

		/**
		 * Same as the single-set form, but it stores a ready-made array of value sets, which may
		 * be NULL_ itself.
		 */
		void add(final int pos, final OlapScalarEntity[][] entity) {
			if (pos < entities.size()) {
				final OlapScalarEntity[][] currentEntities = entities.get(pos);
				if (currentEntities != NULL_) {
					throw new CdProgrammingException("internal error : inconsistent drillthrough processing!");
				}
				entities.set(pos, entity);
			} else {
				for (int idx = entities.size(); idx < pos; idx++) {
					entities.add(NULL_);
				}
				entities.add(entity);
			}
		}

		/**
		 * Guards against a column landing in two groups for one fact row.
		 */
		void setGroup(IndexColumns group) {
			if (this.group != null) {
				throw new RuntimeException("internal error : inconsistent drillthrough with many-2-many processing : group setup ");
			}
			this.group = group;
		}

		@Override
		public String toString() {
			return "" + entities.size();
		}
	}

	static class MeasureColumn extends Column {
		MeasureColumn(final OlapDrillthroughMeasureReturnProcessor processor) {
			super(processor);
		}

		OlapMeasureMember getMeasure() {
			return ((OlapDrillthroughMeasureReturnProcessor) processor).getMeasure();
		}
	}

	static class PartitionColumn extends Column {
		PartitionColumn(final OlapDrillthroughPartitionIdReturnProcessor processor) {
			super(processor);
		}
	}

	// Member lookup result for one dimension, with drillthroughIndices parallel to the stored
	// members.
	abstract static class MemberColumn {
		final @Nullable
		OlapMemberFilter perms;
		final IntArrayList drillthroughIndices = new IntArrayList();

		MemberColumn(final @Nullable OlapMemberFilter perms) {
			this.perms = perms;
		}

		/**
		 * Walks up the parent chain until the filter accepts a member. For example, a hidden city
		 * with a visible country parent yields the country; it returns null if no ancestor is
		 * accepted.
		 */
		@Nullable
		static OlapMember firstAcceptableMember(final OlapMemberFilter perms, final @Nullable OlapMember member) {
			if (member == null) {
				return null;
			}
			if (perms.isAccepting(member)) {
				return member;
			}
			return firstAcceptableMember(perms, member.getParent());
		}

		int size() {
			return drillthroughIndices.size();
		}

		/**
		 * Without a filter, the member passes through unchanged.
		 */
		@Nullable
		OlapMember firstAcceptableMember(final @Nullable OlapMember member) {
			if (perms == null) {
				return member;
			}
			return firstAcceptableMember(perms, member);
		}
	}

	static class RegularMemberColumn extends MemberColumn {
		final List<OlapMember> members = new ArrayList<OlapMember>();

		RegularMemberColumn(final @Nullable OlapMemberFilter perms) {
			super(perms);
		}

		/**
		 * Stores the visible member, or its nearest visible ancestor, or null.
		 */
		void add(int drillthroughIndex, @Nullable OlapMember collectedMember) {
			final OlapMember vMember = firstAcceptableMember(collectedMember);
			drillthroughIndices.add(drillthroughIndex);
			members.add(vMember);
		}
	}

	static class ManyToManyMemberColumn extends MemberColumn {
		final List<List<OlapMember>> members = new ArrayList<List<OlapMember>>();

		ManyToManyMemberColumn(final @Nullable OlapMemberFilter perms) {
			super(perms);
		}

		/**
		 * Each member is replaced by its nearest visible ancestor, and members with none are
		 * dropped.
		 */
		void add(final int drillthroughIndex, final @Nullable List<OlapMember> collectedMembers) {
			final List<OlapMember> vMembers;
			if (collectedMembers == null) {
				vMembers = null;
			} else if (perms == null) {
				vMembers = collectedMembers;
			} else {
				vMembers = new ArrayList<OlapMember>();
				for (OlapMember collectedMember : collectedMembers) {
					final OlapMember vMember = firstAcceptableMember(collectedMember);
					if (vMember != null) {
						vMembers.add(vMember);
					}
				}
			}
			drillthroughIndices.add(drillthroughIndex);
			// An empty result is stored as null, so later code treats "no visible member" the same
			// as "no member".
			members.add(vMembers == null ? null : vMembers.isEmpty() ? null : vMembers);
		}
	}

	// Holds the index columns of one dimension, or of no dimension, which expand together in the
	// many-to-many case.
	static class IndexColumns {
		final @Nullable
		OlapDimension dimension;
		final List<IndexColumn> columns = new ArrayList<IndexColumn>();
		int collectedRowSize = -1;
		/**
		 * The slot of this group in each combination array; -1 until setupIndex.
		 */
		private int index = -1;

		IndexColumns() {
			this(null);
		}

		IndexColumns(@Nullable OlapDimension dimension) {
			this.dimension = dimension;
		}

		void add(IndexColumn column) {
			column.setGroup(this);
			columns.add(column);
		}

		void setupIndex(int index_) {
			if (index != -1) {
				throw new RuntimeException("internal error : inconsistent drillthrough with many-2-many processing : group index ");
			}
			this.index = index_;
		}

		/**
		 * Sets the group's row count for one fact row to the largest value count among its
		 * columns, at least 1. For example, columns with 2, 0 and 3 values give 3.
		 */
		void setupRowSize(final int collectedRowIndex) {
			if (dimension == null) {
				collectedRowSize = 1;
				return;
			}
			for (IndexColumn column : columns) {
				final OlapScalarEntity[][] allValues = column.entities.get(collectedRowIndex);
				if (collectedRowSize == -1) {
					collectedRowSize = Math.max(1, allValues.length);
				} else {
					if (collectedRowSize != allValues.length) {
						collectedRowSize = Math.max(collectedRowSize, allValues.length);
					}
				}
			}
		}

		/**
		 * Fills one column's slots in row for the row chosen for its group.
		 */
		void addEntities(final CRow row, final int collectedRowIndex, final int groupRow, final IndexColumn column) {
			final int columnRowPos = column.getRowPos();
			final OlapScalarEntity[][] allValues = column.entities.get(collectedRowIndex);
			// A shorter column, or one without a value, is padded with empty values rather than
			// failing.
			if (IndexColumn.NULL_ == allValues || groupRow >= allValues.length) {
				final OlapScalarEntity[] values = column.processor.getEmptyValues();
				row.set(columnRowPos, values);
			} else {
				final OlapScalarEntity[] values = allValues[groupRow];
				row.set(columnRowPos, values);
			}
		}
	}

	// Holds the fact rows of one partition, as parallel lists of drillthrough index and fact row
	// id.
	static class FactsRowIdColumn {
		final IOlapFactPartitionForDrillthrough partition;
		final IntArrayList drillthroughIndices = new IntArrayList();
		final IntArrayList factRowIds = new IntArrayList();

		FactsRowIdColumn(IOlapFactPartitionForDrillthrough partition) {
			this.partition = partition;
		}

		int size() {
			return drillthroughIndices.size();
		}

		void add(final int drillthroughIndex, final int factRowId) {
			drillthroughIndices.add(drillthroughIndex);
			factRowIds.add(factRowId);
		}
	}

	// Parallel lists of partition and fact row id, indexed by drillthrough index.
	static class FactsColumn {
		final List<IOlapFactPartitionForDrillthrough> partitions = new ArrayList<IOlapFactPartitionForDrillthrough>();
		final IntArrayList rowIds = new IntArrayList();
		private boolean hasPartitioning;

		int size() {
			return partitions.size();
		}

		void add(final IOlapFactPartitionForDrillthrough partition, OlapScalarEntityFactColumn column, int rowId) {
			partitions.add(partition);
			rowIds.add(rowId);
			// Becomes true as soon as one added partition has an id and never turns false again.
			hasPartitioning |= partition.dt_getPartitionId() != null;
		}

		boolean hasPartitioning() {
			return hasPartitioning;
		}
	}

	// One flat output row; collectedRowIndex points back to the fact row it came from.
	static class CRow {
		final int collectedRowIndex;
		final OlapScalarEntity[] entities;

		CRow(final int collectedRowIndex, final int size) {
			this.collectedRowIndex = collectedRowIndex;
			this.entities = new OlapScalarEntity[size];
		}

		/**
		 * Copies values into consecutive slots starting at rowPos; the values must fit within the
		 * column's slot range.
		 */
		void set(final int rowPos, final OlapScalarEntity[] values) {
			System.arraycopy(values, 0, entities, rowPos, values.length);
		}
	}
}
