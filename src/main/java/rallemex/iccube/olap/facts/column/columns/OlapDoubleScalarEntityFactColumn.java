/*
 * Stores one double fact per row in a list built by the list factory and exposes it as a scalar
 * fact column, with nulls held in place as negative infinity. Builder calls append or overwrite
 * rows through the add/set hooks, and query code reads values back or pushes aggregators over
 * single rows, row sets or ranges straight into the list. Each incoming non-null value is checked
 * against the null marker, so a real negative infinity can never be stored and later mistaken for
 * a null. Save, restore, sizing and cleanup are passed on to the same list.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnAvgLeavesAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnCountExAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnDistinctCountDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnMaxDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnMinDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumSquareDoubleAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorSortedAggregator;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumVectorUniqueAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapDoubleScalarEntityFactColumn
        extends OlapRawTypeScalarEntityFactColumn
        implements OlapDoubleWritableFactColumn {

    /**
     * Negative infinity stands for a missing fact, so null checks are plain comparisons against
     * this value and no separate null bitmap is kept here.
     */
    public final static double NULL_MARKER = Double.NEGATIVE_INFINITY;

    /**
     * Owns every row value of the column; the row id is the index into this list.
     */
    private final IOlapFactDoubleList facts;

    /**
     * The list is created with this column passed in, after the superclass has stored the factory,
     * id and input type.
     */
    public OlapDoubleScalarEntityFactColumn(
            IOlapFactListFactory listFactory,
            IOlapFactColumnId id,
            OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);
        this.facts = listFactory.createDoubleList(this);
    }

    /**
     * Builds a column with the same factory, id and data type as another column but over the
     * supplied list, so callers can swap in a different storage list.
     */
    protected OlapDoubleScalarEntityFactColumn(OlapRawTypeScalarEntityFactColumn column, IOlapFactDoubleList facts) {
        super(column.listFactory, column.id, column.factDataType);
        this.facts = facts;
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName() {
        return "double";
    }

    @Override
    public int size() {
        return facts.size();
    }

    @Nullable
    @Override
    public Comparable getValueAsObject(int rowId) {
        // A row holding the marker reads back as null; any other value is boxed to a Double.
        double value = facts.getQuick(rowId);
        if (Double.NEGATIVE_INFINITY == value) {
            return null;
        }
        return value;
    }

    @Override
    public double getQuickDouble(int rowId) {
        return facts.getQuick(rowId);
    }

    /**
     * A row counts as null only when it holds exactly negative infinity.
     */
    @Override
    public boolean isNullFact(int rowId) {
        return Double.NEGATIVE_INFINITY == facts.getQuick(rowId);
    }

    public double getRawFact(int rowId) {
        return facts.getQuick(rowId);
    }

    @Override
    public void setQuickRawFact(int rowId, double value) {
        facts.setQuick(rowId, value);
    }

    /**
     * The marker occupies the row so that later rows keep their positions.
     */
    @Override
    protected void addNewNullFact() {
        facts.add(NULL_MARKER);
    }

    /**
     * The value is widened through Number, so any numeric box is accepted; a value equal to the
     * marker throws instead of being stored.
     */
    @Override
    protected void addNewNonNullFact(Object value) {
        Number fact = (Number) value;
        double val = fact.doubleValue();
        assertNotNullMarker(val);
        facts.add(val);
    }

    /**
     * A null value records that the column has nulls and writes the marker; a non-null value is
     * converted and checked like an appended one.
     */
    @Override
    protected void setRawFact(int rowId, @Nullable Object value) {
        if (value != null) {
            Number fact = (Number) value;
            double val = fact.doubleValue();
            assertNotNullMarker(val);
            facts.setQuick(rowId, val);
        } else {
            setHasNulls();
            facts.setQuick(rowId, NULL_MARKER);
        }
    }

    /**
     * Folds a second value for an existing row by adding it to what is stored. For example, a
     * stored 2.5 and an incoming 1.0 leave 3.5.
     */
    @Override
    protected void doAggregateFact(int rowId, Object value) {
        Number fact = (Number) value;
        double val = fact.doubleValue();
        assertNotNullMarker(val);
        facts.setQuick(rowId, val + facts.getQuick(rowId));
    }

    @Override
    public void trimToSize() {
        facts.trimToSize();
    }

    /**
     * Maps each supported aggregation to a fresh aggregator; SUM_HIGH_PRECISION gets the
     * high-precision variant of the sum aggregator.
     */
    @Override
    public Aggregator createAggregator(OlapAggregationType aggregationType) {
        switch (aggregationType) {
            case SUM_HIGH_PRECISION:
                return OlapFactColumnSumDoubleAggregator.createHP();

            case SUM:
                return OlapFactColumnSumDoubleAggregator.create();

            case MIN:
                return new OlapFactColumnMinDoubleAggregator();

            case MAX:
                return new OlapFactColumnMaxDoubleAggregator();

            case AVG_LEAVES:
                return new OlapFactColumnAvgLeavesAggregator();

            case DISTINCT_COUNT:
                return new OlapFactColumnDistinctCountDoubleAggregator();

            case SUM_SQUARE:
                return new OlapFactColumnSumSquareDoubleAggregator();

            case VECTOR:
                return new OlapFactColumnSumVectorAggregator();

            case VECTOR_SORTED:
                return new OlapFactColumnSumVectorSortedAggregator();

            case VECTOR_UNIQUE:
                return new OlapFactColumnSumVectorUniqueAggregator();

            case COUNT:
                return new OlapFactColumnCountExAggregator();

            // Any aggregation type not listed falls to the superclass handler.
            default:
                return onAggregationTypeNotSupported(aggregationType);
        }
    }

    @Override
    public void aggregateRange(Aggregator aggregator, int startRowId, int endRowId) {
        facts.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregatePoint(Aggregator aggregator, int rowId) {
        facts.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregatePoints(Aggregator aggregator, int[] rowIds, int len) {
        facts.aggregatePoints(aggregator, rowIds, len);
    }

    /**
     * Null rows drill through as the empty entity rather than as a number.
     */
    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        if (isNullFact(rowId)) {
            return OlapEmptyEntity.INSTANCE;
        }
        double rawValue = getRawFact(rowId);
        return new OlapNumericEntity(rawValue);
    }

    @Override
    public long sizeOf() {
        return facts.sizeOf();
    }

    @Override
    public long sizeOfFiles() {
        return facts.sizeOfFiles();
    }

    /**
     * Rejects a value equal to the marker, naming the column in the error.
     */
    private void assertNotNullMarker(double val) {
        if (val == NULL_MARKER) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_ADDING_NULL_MARKER,
                    id.toStringForError(),
                    NULL_MARKER);
        }
    }

    /**
     * A key that is not a Double returns -1 without searching; a Double equal to the marker
     * throws, so nulls cannot be looked up this way.
     */
    @Override
    public int lookup(Comparable lookupValue, int start) {
        if (lookupValue instanceof Double) {
            double value = (Double) lookupValue;
            assertNotNullMarker(value);
            return facts.lookup(value, start);
        } else {
            return -1;
        }
    }

    /**
     * The sort list holds row ids in sorted order; the search runs over positions in that list and
     * returns a position, not a row id. For example, with rows sorted to values 1.0, 3.0, 5.0 and
     * key 4.0, mid 1 gives low 2, mid 2 gives high 1, and the result is -(2+1) = -3.
     */
    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator) {
        if (compKey instanceof Double) {
            double value = (Double) compKey;
            int low = 0;
            int high = sortList.size() - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int misKeySortedIdx = sortList.getInt(mid);
                double midVal = getRawFact(misKeySortedIdx);
                // Double.compare gives a total order, so NaN and signed zeros compare consistently
                // rather than failing as == would.
                long comp = Double.compare(value, midVal);
                // Equal doubles are tie-broken on other columns of the same row, letting a
                // multi-column key resolve to one position.
                if (comp == 0 && extraComparator != null) {
                    comp = extraComparator.compareOtherColumns(misKeySortedIdx);
                }
                if (comp > 0) {
                    low = mid + 1;
                } else if (comp < 0) {
                    high = mid - 1;
                } else {
                    return mid; // key found
                }
            }
            // The insertion point is encoded as a negative number so that zero stays a valid found
            // position.
            return -(low + 1);  // key not found.
        } else {
            // Signals that the key is not a Double, kept apart from -1 and the other not-found
            // results.
            return Integer.MIN_VALUE;
        }
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        facts.restore(context, in);
    }
}
