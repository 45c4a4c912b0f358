/*
 * Groups the rows of one underlying table by the group-by columns and emits one row per distinct
 * key: the key values first, then one aggregated value per aggregate column.
 * doSetupSelectedColumns fixes the column layout and the position-aligned lists that every later
 * step indexes into. onNewRow feeds each row into the aggregators of its key, and processBuffer
 * turns buffered groups into fired rows. With key-sorted input a group is flushed when the key
 * changes; otherwise all groups wait in memory until onTableProcessingCompleted.
 */
package rallemex.iccube.builder.model.impl.view.groupby;

import rallemex.common.collection.CdComparableArray;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;
import rallemex.iccube.builder.model.impl.view.groupby.Aggregators.AggregateFunction;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Aggregation logic for group-by view
 *
 */
class OlapBuilderGroupByDataViewLogic extends OlapBuilderSingleTableDataViewLogic<OlapBuilderGroupByDataView>
{
	public static final Logger LOGGER = OlapLoggers.BUILDER_VIEW_GROUP_BY;

	/**
	 * Task mutex
	 */
	private final Object LOCK = new Object();

	/**
	 * Counts rows fired since onProcessingInit; each fired row gets rowNum - 1 as its number, so
	 * the first is 0.
	 */
	private int rowNum;

	/**
	 * Key is the Key columns values in the right order
	 */
	private Map<CdComparableArray, List<Aggregator>> bufferTableRows;

	/**
	 * List of group-by columns
	 */
	private List<IOlapBuilderDataColumnDef> groupByTCols;

	/**
	 * List of aggregate columns
	 */
	private List<IOlapBuilderDataColumnDef> aggregateTCols;

	/**
	 * List of group-by columns
	 */
	private List<IOlapBuilderDataColumnDef> groupByVCols;

	/**
	 * List of aggregate columns
	 */
	private List<IOlapBuilderDataColumnDef> aggregateVCols;

	/**
	 * List of aggregate functions
	 */
	private List<AggregateFunction> aggregateFunctions;

	/**
	 * Key of the last row read by onNewRow
	 */
	private CdComparableArray currenkKeyValue;

	/**
	 * Constructor
	 *
	 * @param view
	 */
	OlapBuilderGroupByDataViewLogic(OlapBuilderGroupByDataView view)
	{
		super(view);
	}

	/**
	 * All five lists are rebuilt on each call. Output order is group-by columns, then aggregates;
	 * processBuffer relies on it, mapping key position i to groupByVCols.get(i) and aggregator i
	 * to aggregateVCols.get(i).
	 */
	@Override
	public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager,
			OlapBuilderReferenceSolver referenceSolver)
	{
		this.aggregateFunctions = new ArrayList<>();
		this.groupByTCols = new ArrayList<>();
		this.aggregateTCols = new ArrayList<>();
		this.groupByVCols = new ArrayList<>();
		this.aggregateVCols = new ArrayList<>();

		IOlapBuilderTabularDataDef underlying = view.getDirectUnderlying();
		// With no underlying table the view has no columns, and the lists stay empty, so
		// processing sees zero key and zero aggregate columns.
		if (underlying == null)
		{
			return new ArrayList<>();
		}

		List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();

		// First group-by
		for (IOlapBuilderDataColumnDef tCol : view.getGroupByColDefs())
		{
			OlapBuilderDataColumn vCol = newColumn(tCol);
			columns.add(vCol);
			groupByTCols.add(tCol);
			groupByVCols.add(vCol);
		}

		// Then aggregate
		Function<Integer, AggregateFunction> aggregateF = view.getAggregateFunctions();
		// The function is looked up by the column index, so the i-th aggregate column, the i-th
		// function and the i-th aggregator of each group line up.
		for (int i = 0; i < view.getAggreColDefs().size(); i++)
		{
			IOlapBuilderDataColumnDef tCol = view.getAggreColDefs().get(i);
			AggregateFunction aggregateFunction = aggregateF.apply(i);
			OlapBuilderDataColumn vCol = newAggregateColumn(tCol, aggregateFunction);
			columns.add(vCol);
			aggregateTCols.add(tCol);
			aggregateVCols.add(vCol);
			aggregateFunctions.add(aggregateFunction);
		}

		return columns;
	}

	private OlapBuilderDataColumn newColumn(IOlapBuilderDataColumnDef t)
	{
		return new OlapBuilderDataColumn(t.getType(), t.getTableType(), t.getName());
	}

	private OlapBuilderDataColumn newAggregateColumn(IOlapBuilderDataColumnDef t, AggregateFunction aggregateFunction)
	{
		String name;
		OlapBuilderInputType type;
		boolean isArray;
		// DEFAULT or a null function keeps the source name and type as a scalar column; any other
		// function decides the output name, the result type and whether the value is an array.
		if (aggregateFunction == AggregateFunction.DEFAULT || aggregateFunction == null)
		{
			name = t.getName();
			type = t.getType();
			isArray = false;
		}
		else
		{
			name = aggregateFunction.nameForColumn(t.getName());
			type = aggregateFunction.getType(t.getType());
			isArray = aggregateFunction.isArray();
		}

		OlapBuilderDataColumn column = new OlapBuilderDataColumn(type, t.getType().getName(), name, isArray);
		return column;
	}

	/**
	 * Must run before the first onNewRow of each run, since onTableProcessingCompleted sets the
	 * buffer to null.
	 */
	@Override
	public void onProcessingInit(OlapBuilderContext context)
	{
		this.bufferTableRows = new HashMap<>();
		this.rowNum = 0;
		this.currenkKeyValue = null;
	}

	/**
	 * @param partition
	 *            the current partition being processed
	 */
	@Override
	public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable,
			IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
			@Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data)
	{

		// Partitioned input is not handled here; any partition key aborts processing with an
		// exception.
		if (partition != null)
		{
			throw new RuntimeException("internal error: unexpected partition");
		}

		// The key computation, flush check and buffering all touch the shared buffer and last key,
		// so they run under one lock.
		synchronized (LOCK)
		{
			CdComparableArray newKeyValue = getKeyValues(data);

			// Only for key-sorted input does a key change mean the previous group is complete.
			// Example: keys A, A, B flush the A group when the first B row arrives, so at most one
			// group is buffered.
			if (view.isUnderlinyTableKeySorted())
			{
				if (currenkKeyValue != null && !currenkKeyValue.equals(newKeyValue))
				{
					processBuffer(context);
				}
			}

			// Adding after the flush makes the new row start its own group instead of being
			// emitted with the previous one.
			addRowDataToCache(data, newKeyValue);
			currenkKeyValue = newKeyValue;
		}

		return true;
	}

	private void processBuffer(OlapBuilderContext context)
	{
		if (bufferTableRows.isEmpty())
		{
			return;
		}

		for (Iterator<Map.Entry<CdComparableArray, List<Aggregator>>> it = bufferTableRows.entrySet().iterator(); it
				.hasNext();)
		{
			Map.Entry<CdComparableArray, List<Aggregator>> entry = it.next();
			CdComparableArray keys = entry.getKey();
			List<Aggregator> aggregators = entry.getValue();

			OlapBuilderBufferDataTableRow rowData =
					new OlapBuilderBufferDataTableRow(groupByTCols.size() + aggregateTCols.size());
			for (int i = 0; i < groupByVCols.size(); i++)
			{
				IOlapBuilderDataColumnDef vCol = groupByVCols.get(i);
				rowData.put(vCol, keys.get(i));
			}

			for (int i = 0; i < aggregateVCols.size(); i++)
			{
				IOlapBuilderDataColumnDef vCol = aggregateVCols.get(i);
				Comparable<?> value = aggregators.get(i).value();
				// Non-null scalar results are converted to the output column's native type; nulls
				// and array values pass unchanged.
				Comparable<?> val =
						(value != null && !vCol.isArray()) ? vCol.getType().toJavaNativeValue(vCol.getName(), value)
								: value;
				rowData.put(vCol, val);
			}

			// Then fire the resulting row
			rowNum++;
			// The entry is cleared and removed before firing, so a group is emitted once and its
			// memory is released as it goes out.
			aggregators.clear();
			it.remove();
			// A false return stops emission at once; groups not yet reached stay buffered and the
			// final clear is skipped.
			if (!view.fireTableNewRow(context, view.getDirectUnderlying(), null, rowNum - 1, rowData))
			{
				return;
			}
		}

		bufferTableRows.clear();
	}

	/**
	 * Flushes what is left (all groups for unsorted input, the last group for sorted input) before
	 * dropping the map and calling the base class.
	 */
	@Override
	public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
	{
		// Process remaining buffered rows
		processBuffer(context);

		// Nullifying to reduce memory usage
		bufferTableRows = null;

		// Then call super
		super.onTableProcessingCompleted(context, tabularData);
	}

	/**
	 * Space optimization: we use a cache to reduce cardinality.
	 *
	 * @param data
	 * @param keyValues
	 */
	private void addRowDataToCache(IOlapBuilderTableRow data, CdComparableArray keyValues)
	{
		// A new key gets a fresh aggregator list; an existing key reuses its list, so every row of
		// a group feeds the same aggregators.
		List<Aggregator> aggrs = bufferTableRows.computeIfAbsent(keyValues, key -> newAggregatorList());
		for (int i = 0; i < aggregateTCols.size(); i++)
		{
			IOlapBuilderDataColumnDef tCol = aggregateTCols.get(i);
			Comparable<?> javaNativeDataValue = data.getJavaNativeDataValue(tCol);
			aggrs.get(i)._aggregate(javaNativeDataValue);
		}
	}

	/**
	 * Create a list of new aggregators based on the aggregate functions
	 *
	 * @return
	 */
	private List<Aggregator> newAggregatorList()
	{
		// Each group gets its own aggregator instances, built in function order, so groups never
		// share partial results.
		List<Aggregator> aggrs = new ArrayList<>(aggregateFunctions.size());
		for (int i = 0; i < aggregateFunctions.size(); i++)
		{
			aggrs.add(aggregateFunctions.get(i).build());
		}
		return aggrs;
	}

	/**
	 * Compute current key key for row scan
	 *
	 * @param data
	 * @return
	 */
	@NotNull
	private CdComparableArray getKeyValues(IOlapBuilderTableRow data)
	{
		// One value per group-by column, in group-by column order; with no group-by columns the
		// array is empty.
		Comparable<?>[] keyValues = new Comparable[groupByTCols.size()];
		for (int i = 0; i < groupByTCols.size(); i++)
		{
			IOlapBuilderDataColumnDef tCol = groupByTCols.get(i);
			keyValues[i] = data.getJavaNativeDataValue(tCol);
		}
		return new CdComparableArray(keyValues);
	}
}
