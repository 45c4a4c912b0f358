/*
 * Exposes a string column through the paged-list interface while keeping storage, lookup,
 * comparison, hashing and search in a helper object that this list owns. Aggregation reads a row's
 * string, wraps it as a scalar entity (the empty entity for null) and passes it to the aggregator
 * one row at a time. Page metrics and sizeOfFiles report 0, and setNew, save and restore throw
 * instead of acting.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.facts.column.columns.IOlapFactExtraComparator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactCharStringList;
import rallemex.iccube.olap.facts.column.memlist.utf8.OlapFactCharStringPaginatedListHelper;

import org.jetbrains.annotations.Nullable;

public class OlapFactCharStringPaginatedList extends OlapFactPaginatedList implements IOlapFactCharStringList {
    /**
     * Shallow instance size, computed on the first sizeOf and shared by all instances; -1 means
     * not yet computed.
     */
    private static long SHALLOW_SIZE_OF = -1L;

    /**
     * Holds the row values; size, reads, writes, add and trimToSize all go to it, so its row count
     * is this list's size.
     */
    private final OlapFactCharStringPaginatedListHelper underlying = new OlapFactCharStringPaginatedListHelper();

    public OlapFactCharStringPaginatedList() {
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
    }

    /**
     * No fixed pages are exposed, so both page metrics report 0.
     */
    @Override
    public int getBufferItemCount() {
        return 0;
    }

    @Override
    public int getBufferCount() {
        return 0;
    }

    @Override
    public long sizeOf() {
        // Adds the helper's own estimate to this object's shallow size.
        long size = -1L != SHALLOW_SIZE_OF ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

        size += underlying.sizeOf();

        return size;
    }

    @Override
    public long sizeOfFiles() {
        return 0L;
    }

    @Override
    public int size() {
        return underlying.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Nullable
    @Override
    public String getQuick(int rowId) {
        return underlying.getValueAsObject(rowId);
    }

    @Override
    public void setQuick(int rowId, @Nullable String value) {
        underlying.setValueAsObject(rowId, value);
    }

    /**
     * setNew is not supported by this list; every call throws.
     */
    @Override
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int rowId, String value) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void add(@Nullable String val) {
        underlying.addNewValue(val);
    }

    @Override
    public void trimToSize() {
        underlying.trimToSize();
    }

    /**
     * Goes row by row through aggregatePoint so each value gets the same null handling.
     */
    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        for (int row = 0; row < len; row++) {
            aggregatePoint(aggregator, rowIds[row]);
        }
    }

    /**
     * A null row reaches the aggregator as OlapEmptyEntity.INSTANCE; any other value arrives as
     * the entity built by createScalarEntity.
     */
    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        String value = getQuick(rowId);

        OlapScalarEntity scalar;
        if (value == null) {
            scalar = OlapEmptyEntity.INSTANCE;
        } else {
            scalar = createScalarEntity(value);
        }

        aggregator.aggregate(scalar);
    }

    /**
     * endRowId is exclusive; an empty or reversed range aggregates nothing.
     */
    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        for (int rowId = startRowId; rowId < endRowId; rowId++) {
            aggregatePoint(aggregator, rowId);
        }
    }

    /**
     * Wraps a non-null value; subclasses can override it to build another scalar type.
     */
    protected OlapScalarEntity createScalarEntity(String value) {
        return new OlapStringEntity<>(value);
    }

    @Override
    public int lookup(Comparable lookupValue, int start) {
        return underlying.lookup(lookupValue, start);
    }

    @Override
    public char[] getChars(String value) {
        return underlying.getChars(value);
    }

    /**
     * Comparison of a char array, such as one from getChars, with the stored row is done by the
     * helper.
     */
    @Override
    public int compareToChars(char[] value, int rowId) {
        return underlying.compareToValueForCompare(value, rowId);
    }

    @Override
    public int hashCode(int rowId) {
        return underlying.hashCode(rowId);
    }

    @Override
    public int binarySearch(CdPaginatedIntList sortList, String value, @Nullable IOlapFactExtraComparator extraComparator) {
        return underlying.binarySearch(sortList, value, extraComparator);
    }

    @Override
    public int binarySearchIgnoreCase(CdPaginatedIntList sortList, String value) {
        return underlying.binarySearchIgnoreCase(sortList, value);
    }

    @Override
    public boolean equalsIgnoreCase(int rowId, String name) {
        return underlying.equalsIgnoreCase(rowId, name);
    }

    /**
     * Backup and restore are not supported for this list; both throw unconditionally.
     */
    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) {
        throw new RuntimeException("internal error: char-string list backup not supported");
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) {
        throw new RuntimeException("internal error: char-string list backup not supported");
    }
}
