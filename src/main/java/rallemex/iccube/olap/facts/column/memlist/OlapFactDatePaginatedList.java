/*
 * Stores a column of nullable LocalDate values in pages by passing almost every call to a helper
 * that wraps an OlapFactIntPaginatedList built with the given bits. Reads, writes, appends,
 * aggregation, lookup, backup and restore go straight to the helper, and the buffer counts are
 * read from the wrapped list reached through getLocalMillis(). Rows are appended with add and
 * changed with setQuick, because setNew always throws. Memory use is this object's cached shallow
 * size plus the helper's estimate.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactDateList;
import rallemex.iccube.olap.facts.column.memlist.date.OlapFactDatePaginatedListHelper;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public class OlapFactDatePaginatedList extends OlapFactPaginatedList implements IOlapFactDateList {
    /**
     * Shallow size of one instance, shared by every instance of the class; -1 means not measured
     * yet, and the first sizeOf call stores the value for all later calls.
     */
    private static long SHALLOW_SIZE_OF = -1;
    private final OlapFactDatePaginatedListHelper underlying;

    public OlapFactDatePaginatedList(int bits) {
        // The bits given here size the pages of the int list that the helper owns;
        // getBufferItemCount and getBufferCount read them back through getLocalMillis().
        this.underlying = new OlapFactDatePaginatedListHelper(new OlapFactIntPaginatedList(bits));
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        underlying.cleanupResources(cleaner);
    }

    @Override
    public int getBufferItemCount() {
        return underlying.getLocalMillis().getBufferItemCount();
    }

    @Override
    public int getBufferCount() {
        return underlying.getLocalMillis().getBufferCount();
    }

    @Override
    public long sizeOf() {
        // The shallow size is measured once per class and then reused, and the helper adds its own
        // estimate, which covers the storage this wrapper does not hold directly.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += underlying.sizeOf();
        return size;
    }

    @Override
    public long sizeOfFiles() {
        // Always 0: this list reports no file-backed bytes.
        return 0;
    }

    @Override
    public int size() {
        return underlying.size();
    }

    @Override
    public boolean isEmpty() {
        return underlying.isEmpty();
    }

    @Override
    @Nullable
    public LocalDate getQuick(int rowId) {
        return underlying.getQuick(rowId);
    }

    @Override
    public void setQuick(int rowId, @Nullable LocalDate value) {
        underlying.setQuick(rowId, value);
    }

    @Override
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int rowId, @Nullable LocalDate value) {
        // Any call throws, so writing rows by offset from several threads is not available on this
        // list; fill it with add and update it with setQuick instead.
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void add(@Nullable LocalDate val) {
        underlying.add(val);
    }

    @Override
    public void trimToSize() {
        underlying.trimToSize();
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        underlying.aggregatePoints(aggregator, rowIds, len);
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        underlying.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        underlying.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public int lookup(Comparable lookupValue, int start) {
        return underlying.lookup(lookupValue, start);
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        underlying.save(context, out);
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        underlying.restore(context, in);
    }

    @Override
    public int getQuickDateMillis(int rowId) {
        // Returns the helper's int value for the row instead of building a LocalDate object.
        return underlying.getQuickDateMillis(rowId);
    }
}
