/*
 * Holds metadata about a schema being loaded or already loaded: identity and factory, refresh
 * start and end times, last data update time, offline snapshot, mmap directory, restored backup
 * and backup status. Identity fields are final. Fields changed during or after a load are
 * volatile, so readers on other threads see the latest value without locking. The refresh start is
 * taken at construction and onSchemaLoaded stamps the end, after which load time and the end
 * strings become available. Times are rendered as UTC text.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaInformation {

    @Nullable private final String group;
    private final String name;
    private final File factoryFile;
    private final IOlapBuilderSchemaDefFactory factory;
    private final boolean incremental;
    private final @Nullable String offlineSnapshot;

    /**
     * Set from epoch milliseconds by setOfflineSnapshotTimestamp; when present at onSchemaLoaded
     * it becomes refreshTimeEnd_.
     */
    private volatile @Nullable Date offlineSnapshotTimestamp;

    private volatile @Nullable String writtenOfflineSnapshot;
    private volatile String requestUuid;
    private volatile Date refreshTimeStart;
    private volatile Date refreshTimeEnd;
    /**
     * Reported end time: the offline snapshot timestamp if one was set before onSchemaLoaded,
     * otherwise the same instant as refreshTimeEnd.
     */
    private volatile Date refreshTimeEnd_;

    /**
     * Null until setLastDataUpdatedTime is called; getLastDataUpdatedTimeX maps null to -1 and
     * getDataUpdateTimeEnd_UTC maps it to an empty string.
     */
    private volatile Date lastDataUpdatedTime;

    /**
     * Only ever set to true within this class; nothing here sets it back to false.
     */
    private volatile boolean deActivatedOnError;
    private volatile @Nullable File mmapDirectory;
    private volatile @Nullable String mmapDirectoryForStats;

    private volatile @Nullable String restoredBackupTimestamp;
    private volatile @Nullable Date restoredBackupTimestampD;

    @Nullable private volatile String backupStatus;
    @Nullable private volatile String backupError;

    public OlapSchemaInformation(
            String requestUuid,
            @Nullable String group,
            String name,
            File factoryFile,
            IOlapBuilderSchemaDefFactory factory,
            boolean incremental,
            @Nullable String offlineSnapshot
    ) {
        this.requestUuid = requestUuid;
        // The start is the construction instant, so load time counts from when this object was
        // created.
        this.refreshTimeStart = new Date();
        this.group = group;
        this.name = name;
        this.factoryFile = factoryFile;
        this.factory = factory;
        this.incremental = incremental;
        this.offlineSnapshot = offlineSnapshot;
    }

    public String getRequestUuid() {
        return this.requestUuid;
    }

    public Date getLastDataUpdatedTime() {
        return this.lastDataUpdatedTime;
    }

    public void setLastDataUpdatedTime( Date lastUpdateTime ) {
        this.lastDataUpdatedTime = lastUpdateTime;
    }

    public long getLastDataUpdatedTimeX() {
        Date timestamp = this.lastDataUpdatedTime;
        // A local copy reads the volatile field once, so the null check and getTime see the same
        // value.
        return timestamp != null ? timestamp.getTime() : -1;
    }

    public Date getRefreshTimeStart() {
        return refreshTimeStart;
    }

    public String getRefreshTimeStart_UTC() {
        return getRefreshTimeStart_UTC( this.refreshTimeStart );
    }

    /**
     * Static so a date from outside an instance can be formatted the same way; null gives an empty
     * string. A new formatter is built per call because SimpleDateFormat is not thread-safe.
     * Example: epoch 0 renders as 1970-01-01 00:00:00.
     */
    public static String getRefreshTimeStart_UTC( Date refreshTimeStart ) {
        if ( refreshTimeStart == null ) {
            return "";
        }
        final SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return df.format( refreshTimeStart );
    }

    @Nullable public Date getRefreshTimeEnd_() {
        return refreshTimeEnd_;
    }

    @Nullable public Date getRefreshTimeEnd() {
        return refreshTimeEnd;
    }

    @Nullable public Long getLoadTime() {
        // Null until onSchemaLoaded; e.g. a start at 1000 ms and an end at 4500 ms gives 3500.
        if ( this.refreshTimeEnd == null ) {
            return null;
        }
        return this.refreshTimeEnd.getTime() - this.refreshTimeStart.getTime();
    }

    public String getRefreshTimeEnd_UTC() {
        if ( this.refreshTimeEnd == null ) {
            return "";
        }
        final SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return df.format( this.refreshTimeEnd );
    }

    public String getDataUpdateTimeEnd_UTC() {
        if ( this.lastDataUpdatedTime == null ) {
            return "";
        }
        final SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return df.format( this.lastDataUpdatedTime );
    }

    /**
     * Marks the load as finished. Call setOfflineSnapshotTimestamp before this if the reported end
     * should be the snapshot time.
     */
    public void onSchemaLoaded() {
        this.refreshTimeEnd = new Date();
        if ( this.offlineSnapshotTimestamp != null ) {
            this.refreshTimeEnd_ = this.offlineSnapshotTimestamp;
        } else {
            this.refreshTimeEnd_ = this.refreshTimeEnd;
        }
    }

    /**
     * Copies only the request id and refresh start and end from another instance; refreshTimeEnd_,
     * the data update time and the snapshot fields are left as they were.
     */
    public void onSchemaLoaded( OlapSchemaInformation that ) {
        this.requestUuid = that.requestUuid;
        this.refreshTimeStart = that.refreshTimeStart;
        this.refreshTimeEnd = that.refreshTimeEnd;
    }

    public @Nullable String getOfflineSnapshot() {
        return this.offlineSnapshot;
    }

    public @Nullable Date getOfflineSnapshotTimestamp() {
        return this.offlineSnapshotTimestamp;
    }

    /**
     * Stores epoch milliseconds as a Date; it only affects refreshTimeEnd_ if called before
     * onSchemaLoaded.
     */
    public void setOfflineSnapshotTimestamp( long timestamp ) {
        this.offlineSnapshotTimestamp = new Date( timestamp );
    }

    public @Nullable String getWrittenOfflineSnapshot() {
        return writtenOfflineSnapshot;
    }

    public void setWrittenOfflineSnapshot( @Nullable String writtenOfflineSnapshot ) {
        this.writtenOfflineSnapshot = writtenOfflineSnapshot;
    }

    public @Nullable String getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus( @Nullable String backupStatus ) {
        this.backupStatus = backupStatus;
    }

    public @Nullable String getBackupError() {
        return backupError;
    }

    public void setBackupError( @Nullable String backupError ) {
        this.backupError = backupError;
    }

    public String getName() {
        return this.name;
    }

    @Nullable public String getGroup() {
        return this.group;
    }

    public File getFactoryFile() {
        return this.factoryFile;
    }

    public IOlapBuilderSchemaDefFactory getFactory() {
        return this.factory;
    }

    public boolean isIncremental() {
        return this.incremental;
    }

    public boolean isIncrLoadDeActivatedOnError() {
        return this.deActivatedOnError;
    }

    public void deActivateIncrLoadOnError() {
        this.deActivatedOnError = true;
    }

    /**
     * Delegates to the factory on each call instead of caching, so it reflects the factory's
     * current policy.
     */
    public OlapBuilderStoragePolicy getStoragePolicy() {
        return this.factory.getStoragePolicy();
    }

    @Nullable
    public File getMmapDirectory() {
        return mmapDirectory;
    }

    @Nullable public String getMmapDirectoryForStats() {
        return mmapDirectoryForStats;
    }

    /**
     * The directory and its stats label are replaced together; either may be null.
     */
    public void setMmapDirectory( @Nullable File mmapDirectory, @Nullable String mmapDirectoryForStats ) {
        this.mmapDirectory = mmapDirectory;
        this.mmapDirectoryForStats = mmapDirectoryForStats;
    }

    public void setRestoreTimestamp( String backupTimestamp ) {
        this.restoredBackupTimestamp = backupTimestamp;
        // The raw string is kept as given next to the Date derived from it by S_BackupHelper; that
        // Date field is nullable.
        this.restoredBackupTimestampD = S_BackupHelper.getTimestamp( backupTimestamp );
    }

    public @Nullable String getRestoredBackupTimestamp() {
        return restoredBackupTimestamp;
    }

    @Nullable public Date getRestoredBackupTimestampD() {
        return restoredBackupTimestampD;
    }

    @Override
    public String toString() {
        // Returns only the name, so concatenation and logging show the schema name.
        return this.name;
    }
}
