/*
 * Base for columns whose rows each hold an array of values rather than one scalar. A subclass
 * supplies the storage list through createFacts, and reads, null checks, aggregation,
 * drill-through and backup all delegate to that list. Only SUM, SUM_HIGH_PRECISION and AVG_LEAVES
 * are supported, all through a double vector sum aggregator. Rewriting a row through setValueAt,
 * lookup and binary search all throw, so vector rows can only be appended.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleVectorAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.list.IOlapFactVectorList;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public abstract class OlapVectorScalarEntityFactColumn<FACTS extends IOlapFactVectorList, T> extends OlapScalarEntityFactColumn<T> {
    private final FACTS facts;

    protected OlapVectorScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType factDataType) {
        super(listFactory, id, factDataType);

        // createFacts runs inside this constructor, before any subclass constructor body, so
        // implementations must not depend on subclass fields; the short-vector subclass uses only
        // the factory argument.
        this.facts = this.createFacts(listFactory);
    }

    protected abstract FACTS createFacts(IOlapFactListFactory listFactory);

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        this.facts.cleanupResources(cleaner);
    }

    @Override
    public void trimToSize() {
        this.facts.trimToSize();
    }

    @Override
    public int size() {
        return this.facts.size();
    }

    @Override
    public long sizeOf() {
        return this.facts.sizeOf();
    }

    @Override
    public long sizeOfFiles() {
        return this.facts.sizeOfFiles();
    }

    @Override
    public int getSortOrder() {
        return 0;
    }

    @Override
    public boolean shouldTransformToDistinctCount(DistinctCountOptimType distinctCountOptim) {
        // Vector columns are never turned into distinct counts, whatever optimisation setting is
        // passed.
        return false;
    }

    @Override
    public final void setValueAt(int rowId, Object value, OlapFactRowAggregationType factRowAggregationType) {
        // Rows cannot be replaced or row-aggregated after they are added; every call fails with an
        // error naming the column type and id.
        throw new CdRuntimeException(null, new OlapError(OlapErrorCode.NO_AGGREGATION_FOR_COLUMN_TYPE, this.getFriendlyTypeName(), this.id.toStringForError()));
    }

    @Nullable
    @Override
    public Comparable getValueAsObject(int rowId) {
        return this.facts.getComparable(rowId);
    }

    @Override
    public boolean isNullFact(int rowId) {
        return this.facts.isNull(rowId);
    }

    @Override
    protected void addNewNullFact() {
        // A null row is stored as a null list entry, which the list's isNull later reports for
        // that row.
        this.facts.add(null);
    }

    @Override
    protected void addNewNonNullFact(Object value) {
        // Non-null input must already be a CdComparableArray; any other type fails the cast.
        CdComparableArray values = (CdComparableArray) value;
        this.facts.add(values);
    }

    @Override
    public int lookup(Comparable lookupValue, int start) {
        // Both search methods fail on every call, so callers must never route vector columns to
        // lookup or binarySearch.
        throw new RuntimeException("internal error: inconsistent lookup method usage");
    }

    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator) {
        throw new RuntimeException("internal error: inconsistent search method usage");
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        // The drill-through value is produced by running a SUM aggregator over this single row and
        // taking its scalar entity, not by reading the stored array directly.
        Aggregator aggregator = this.createAggregator(OlapAggregationType.SUM);
        this.aggregatePoint(aggregator, rowId);
        OlapScalarEntity value = aggregator.asScalarEntity();
        return value;
    }

    @Override
    public Aggregator createAggregator(OlapAggregationType aggregationType) {
        switch (aggregationType) {
            case SUM:
            case SUM_HIGH_PRECISION:
                // The flag selects averaging: false for both sum types, which share one path, and
                // true for AVG_LEAVES.
                return new OlapFactColumnSumDoubleVectorAggregator(false);
            case AVG_LEAVES:
                return new OlapFactColumnSumDoubleVectorAggregator(true);
            default:
                return this.onAggregationTypeNotSupported(aggregationType);
        }
    }

    @Override
    public void aggregateRange(Aggregator aggregator, int startRowId, int endRowId) {
        this.facts.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregatePoint(Aggregator aggregator, int rowId) {
        this.facts.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregatePoints(Aggregator aggregator, int[] rowIds, int len) {
        this.facts.aggregatePoints(aggregator, rowIds, len);
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Save and restore go entirely through the list, so the stream layout is the list's own.
        this.facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        this.facts.restore(context, in);
    }
}
