/*
 * Abstract base for one fact-table column, holding its list factory, id, input type and a flag
 * that records whether any null was stored. Rows are appended through addNewValue, and subclasses
 * feed stored values to Aggregator callbacks over ranges or single rows. The distinct-count
 * transform runs in three steps: addAllDistincts gathers unique values,
 * createColumnForDistinctCountTransform builds the target column, and transformUniqueFacts writes
 * each row's index among those values into it. save writes a header (debug flag, optional hash,
 * null flag) before the subclass data, and restore reads it back in the same order.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_OlapContext;
import rallemex.iccube.cluster.node.facts.N_DistinctCountTransformKind;
import rallemex.iccube.cluster.node.facts.N_DistinctCountUniques;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.facts.aggregation.multicolumn.OlapFactMultiColumnAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnEmptyAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnRowVectorAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnTableRowNumbersAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 *
 * A scalar column of the fact table.
 */
public abstract class OlapScalarEntityFactColumn<T> implements IOlapFactColumn<T>
{
	/**
	 * Used by subclasses to build their storage, and here to give distinct-count target columns
	 * the same kind of storage.
	 */
	protected final IOlapFactListFactory listFactory;
	protected final IOlapFactColumnId id;
	protected final OlapBuilderInputType factDataType;

	/**
	 * Set by addNewValue(null) or setHasNulls, written and read in the save/restore header;
	 * nothing here resets it to false except restore.
	 */
	private boolean hasNulls;

	protected OlapScalarEntityFactColumn( IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType factDataType)
	{
		this.listFactory = listFactory;
		this.id = id;
		this.factDataType = factDataType;
	}


	/**
	 * Releases this column's resources through the context's cleaner and hands back the loaded
	 * column to replace it, so this instance should not be used afterwards.
	 */
	public OlapScalarEntityFactColumn adoptPartition( OlapBuilderLoadEntityContext context, OlapScalarEntityFactColumn loadedFactsColumn)
	{
		cleanupResources(context.getFileCleaner());
		return loadedFactsColumn;
	}

	public boolean isInMemory() {
		return listFactory.isInMemory();
	}

	@Override
	public IOlapFactColumnId getId()
	{
		return id;
	}
	@Override
	public abstract void cleanupResources(OlapFileCleaner cleaner);
	public abstract String getFriendlyTypeName();

	public OlapBuilderInputType getFactDataType()
	{
		return factDataType;
	}

	@Override
	public abstract long sizeOf();
	public abstract long sizeOfFiles();

	protected void setHasNulls() {
		this.hasNulls =true;
	}

	@Override
	public void addNewValue( @Nullable T value)
	{
		// The flag is raised before the subclass appends its null representation.
		if (value==null)
		{
			hasNulls =true;
			addNewNullFact();
		}
		else
		{
			addNewNonNullFact(value);
		}
	}

	protected abstract void addNewNullFact();

	protected abstract void addNewNonNullFact(T value);

	public final boolean hasNulls() {
		return hasNulls;
	}

	public abstract boolean isNullFact(int rowId);

	/**
	 *
	 * This might seem stupid and redundant, a cleaner solution would be to have a Type in each column, but that
	 * would increase their size... In most of the cases, this method is mostly a cast, then calling the 'raw' version
	 * with a native type
	 */
	public abstract OlapScalarEntity getValuedForDrillthrough(int rowId);
	public abstract boolean shouldTransformToDistinctCount(DistinctCountOptimType distinctCountOptim);

	@Override
	public Object transformValueForCompare(Comparable value)
	{
		return value;
	}

	@Override
	public int compareToValueForCompare(Object value, int rowId)
	{
		// Null sorts before any value. Otherwise the result is the negated compareTo of the row
		// value against the argument, e.g. row 5 and argument 3 give -(1) = -1.
		final Comparable valueAsObject = getValueAsObject(rowId);
		if (value==null)
		{
			return valueAsObject==null? 0 : -1;
		}
		else
		{
			return valueAsObject==null? 1 : -valueAsObject.compareTo(value);
		}
	}

	public abstract void setValueAt( int rowId, @Nullable T value, OlapFactRowAggregationType factRowAggregationType);

	public abstract Aggregator createAggregator(OlapAggregationType aggregationType);
	protected Aggregator onAggregationTypeNotSupported(OlapAggregationType aggregationType)
	{
		// Always throws; the return type only lets subclasses write return
		// onAggregationTypeNotSupported(...) as a switch branch.
		throw new OlapEvaluationException((OlapErrorLocation)null, OlapErrorCode.AGGREGATE_TYPE_NOT_SUPPORTED, id.getColumnName(), aggregationType);
	}
	public abstract void aggregateRange( Aggregator aggregator, int startRowId, int endRowId);
	public abstract void aggregatePoint( Aggregator aggregator, int rowId);
	public abstract void aggregatePoints( Aggregator aggregator, int[] rowIds, int len);

	public void addAllDistincts( N_OlapContext context, N_DistinctCountUniques uniqueFacts)
	{
		// Cancellation ends the scan early by exception and is swallowed, leaving uniqueFacts
		// holding only what was collected so far.
		try
		{
			doAddAllDistincts(context, uniqueFacts);
		}
		catch (AddAllDistinctsCancelled e)
		{
			// done...
		}
	}

	/**
	 * Thrown only from the collecting aggregator's callbacks to leave aggregateRange as soon as
	 * the context is cancelling.
	 */
	public static class AddAllDistinctsCancelled extends RuntimeException
	{
		private static final long serialVersionUID = 6028008831067673041L;
	}

	private void doAddAllDistincts(N_OlapContext context, N_DistinctCountUniques uniqueFacts)
	{
		// Scans every row from 0 to size() through the subclass aggregateRange; each callback
		// checks cancellation before adding, and MDX-null entities are not collected.
		aggregateRange(new Aggregator() {
			@Override
			public void aggregate(Comparable value)
			{
				assertNotCancelled();
				uniqueFacts.addIfMissing(value);
			}
			@Override
			public void aggregate(double value)
			{
				assertNotCancelled();
				uniqueFacts.addIfMissing(value);
			}
			@Override
			public void aggregate(long value)
			{
				assertNotCancelled();
				uniqueFacts.addIfMissing(value);
			}
			@Override
			public void aggregate(OlapScalarEntity value)
			{
				assertNotCancelled();
				if (!value.isMdxNull())
				{
					uniqueFacts.addIfMissing((Comparable) value.asValue());
				}
			}
			private void assertNotCancelled()
			{
				if (context.isCancelling())
				{
					throw new AddAllDistinctsCancelled();
				}
			}

			@Override
			public OlapScalarEntity asScalarEntity()
			{
				throw new CdShouldNotBeHereProgrammingException();
			}
		}, 0, size());
	}

	/**
	 * Writes one row to `to` per source row so that row ids stay aligned: the row's value is
	 * replaced by its index in uniqueFacts, and a row that triggers no callback gets a null. If
	 * cancellation stops the loop, `to` ends up with fewer rows than this column.
	 */
	public void transformUniqueFacts( N_OlapContext context, N_DistinctCountUniques uniqueFacts, OlapScalarEntityFactColumn to)
	{
		class myAggregator extends Aggregator
		{
			/**
			 * Records whether the subclass called back for the current row; it is cleared after
			 * each row so the next row starts fresh.
			 */
			boolean set;
			@Override
			public void aggregate(Comparable value)
			{
				to.addNewNonNullFact(uniqueFacts.indexOf(value));
				set = true;
			}
			@Override
			public void aggregate(double value)
			{
				to.addNewNonNullFact(uniqueFacts.indexOf(value));
				set = true;
			}
			@Override
			public void aggregate(long value)
			{
				to.addNewNonNullFact(uniqueFacts.indexOf(value));
				set = true;
			}
			@Override
			public void aggregate(OlapScalarEntity value)
			{
				if (!value.isMdxNull())
				{
					to.addNewNonNullFact(uniqueFacts.indexOf(value.asValue()));
				}
				else
				{
					to.addNewValue(null);
				}
				set = true;
			}
			@Override
			public OlapScalarEntity asScalarEntity()
			{
				throw new CdShouldNotBeHereProgrammingException();
			}
		}
		final myAggregator aggregator = new myAggregator();
		final long rowCount = size();
		for( int row=0; row<rowCount && !context.isCancelling(); row++)
		{
			aggregatePoint( aggregator, row);
			if (!aggregator.set)
			{
				to.addNewValue(null);
			}
			aggregator.set = false;
		}
	}

	/**
	 * The kind selects the width of the integer column that will hold unique-value indexes; the
	 * copy of the id, the same factory and the same input type are given to the new column.
	 */
	public OlapScalarEntityFactColumn createColumnForDistinctCountTransform(N_DistinctCountTransformKind kind)
	{
		final IOlapFactColumnId distinctCountId = id.copyForDistinctCountTransform();
		switch (kind)
		{
			case SHORT:
			{
				return new OlapShortScalarEntityFactColumn( listFactory, distinctCountId, getFactDataType());
			}
			case INTEGER:
			{
				return new OlapIntegerScalarEntityFactColumn( listFactory, distinctCountId, getFactDataType());
			}
			case LONG:
			{
				return new OlapLongScalarEntityFactColumn( listFactory, distinctCountId, getFactDataType());
			}
			default:
			{
				throw new RuntimeException( "internal error: DISTINCT COUNT processing inconsistency ["+kind+"]");
			}
		}
	}


	/**
	 * Quick hack for "multi-node" debug to ensure data and then faster
	 */
	protected byte[] md5()
	{
		// Returns an empty array unless a subclass overrides it, so the debug check in restore
		// then compares two empty arrays.
		return new byte[0];
	}

	/**
	 * Nothing is written once the context is cancelling. Layout: int debug flag, then if debug an
	 * int length and the hash bytes, then an int null flag, then subclass data.
	 */
	public void save( N_BackupContext context, S_BackupOutputStream out) throws IOException {
		if (context.isCancelling())
		{
			return;
		}
		out.writeInt( out.isDebug() ? 1 : 0);

		if (out.isDebug())
		{
			byte[] hash = md5();
			out.writeInt(hash.length);
			out.writeBytes(hash);
		}
		out.writeInt( hasNulls ? 1 : 0);
		doSave(context, out);
	}

	protected abstract void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException;

	/**
	 * Must read fields in exactly the order save wrote them; the hash is recomputed only after
	 * doRestore, since it depends on the restored data, and a mismatch throws.
	 */
	public void restore( N_RestoreContext context, S_BackupInputStream in) throws IOException
	{
		if (context.isCancelling())
		{
			return;
		}

		boolean isDebug = in.readInt()!=0;
		byte[] hash;
		if (isDebug)
		{
			hash = new byte[ in.readInt()];
			in.readBytes(hash);
		}
		else
		{
			hash = null;
		}

		hasNulls = in.readInt()!=0;

		doRestore( context, in);

		if (hash!=null)
		{
			// double check md5
			byte[] restoredHash = this.md5();
			if (!Arrays.equals(hash, restoredHash))
			{
				throw new RuntimeException("internal error: index corrupted");
			}
		}
	}

	protected abstract void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException;

	/**
	 * Row-number and no-empty types get aggregators that do not depend on the column; every other
	 * type is delegated to the column itself.
	 */
	public static Aggregator createMultiColumnAggregator( OlapScalarEntityFactColumn column, OlapAggregationType aggregationType)
	{
		switch (aggregationType)
		{
			case VECTOR_ROW_NUMBER:
			{
				return new OlapFactColumnRowVectorAggregator();
			}
			case TABLE_ROW_NUMBER:
			{
				return new OlapFactColumnTableRowNumbersAggregator();
			}
			case NO_EMPTY:
			case NO_EMPTY_ROWS:
			{
				return new OlapFactColumnEmptyAggregator();
			}
			default:
			{
				return column.createAggregator(aggregationType);
			}
		}
	}
	/**
	 * The arrays are parallel: index ii pairs a column with its type, and aggregationTypes must be
	 * at least as long as columns.
	 */
	public static OlapFactMultiColumnAggregator createMultiColumnAggregator( OlapScalarEntityFactColumn[] columns, OlapAggregationType[] aggregationTypes)
	{
		Aggregator[] aggregators = new Aggregator[columns.length];
		for (int ii=0;ii<aggregators.length;ii++)
		{
			final OlapScalarEntityFactColumn column = columns[ii];
			final OlapAggregationType aggregationType = aggregationTypes[ii];
			aggregators[ii] = createMultiColumnAggregator(column, aggregationType);
		}
		return new OlapFactMultiColumnAggregator( aggregators);
	}


	/**
	 * Every value callback throws by default, so a subclass overrides only the value kinds it
	 * expects and an unexpected kind fails loudly; int is widened to the long callback and
	 * aggregateFactPage does nothing.
	 */
	public abstract static class Aggregator implements N_MeasureGroup.IFactAggregator
	{
		public void aggregateFactPage( N_FactPage page)
		{

		}
		public void aggregate(Comparable value)
		{
			throw new CdProgrammingException();
		}
		public void aggregate(double value)
		{
			throw new CdProgrammingException();
		}
		public void aggregate(long value)
		{
			throw new CdProgrammingException();
		}
		public void aggregate(int value)
		{
			aggregate((long)value);
		}
		/**
		 * An MDX-null result counts as 0; a numeric result is converted to double, and anything
		 * else throws.
		 */
		public double asDoubleValue()
		{
			OlapScalarEntity scalar = asScalarEntity();
			if (scalar.isMdxNull())
			{
				return 0;
			}
			Object value = scalar.asValue();
			if (value instanceof Number)
			{
				return ((Number)value).doubleValue();
			}
			else
			{
				throw new CdShouldNotBeHereProgrammingException(getClass().getSimpleName());
			}
		}
		public void aggregate(OlapScalarEntity value)
		{
			throw new CdProgrammingException();
		}
		public void aggregate(IOlapDoubleValueIterable values)
		{
			throw new CdProgrammingException();
		}

		public boolean useLongInDates()
		{
			return false;
		}
		@Override
		public abstract OlapScalarEntity asScalarEntity();
	}

	/**
	 * Default for columns that do not declare a tidy type; the raw-number subclass reports
	 * NUMERIC.
	 */
	public OlapScalarEntityTidyType getTidyEntityType()
	{
		return OlapScalarEntityTidyType.UNKNOWN;
	}

	/**
	 * These typed getters throw unless a subclass whose storage matches overrides them, as the
	 * packed int column does for getQuickInteger.
	 */
	public int getQuickInteger(int rowNumber)
	{
		throw new CdProgrammingException();
	}

	public long getQuickLong(int rowNumber)
	{
		throw new CdProgrammingException();
	}

	public float getQuickFloat(int rowNumber)
	{
		throw new CdProgrammingException();
	}

	public double getQuickDouble(int rowNumber)
	{
		throw new CdProgrammingException();
	}

	public int getQuickDateMillis( int rowNumber)
	{
		throw new CdProgrammingException();
	}
	public long getQuickDateTimeMillis( int rowNumber)
	{
		throw new CdProgrammingException();
	}
}
