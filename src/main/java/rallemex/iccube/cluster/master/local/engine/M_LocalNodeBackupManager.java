package rallemex.iccube.cluster.master.local.engine;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.cluster.master.backup.restore.M_RestorePartition;
import rallemex.iccube.cluster.master.backup.save.M_BackupContext;
import rallemex.iccube.cluster.node.backup.N_BackupManager;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.schema.N_Schema;
import rallemex.iccube.cluster.shared.backup.S_BackupMode;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.IOException;
import java.io.Serializable;

/**
 * Node-side backup for a master-local node: the database context is the master's backup (or
 * restore) context, whose facts directory holds one file pair per fact page.
 */
public class M_LocalNodeBackupManager implements N_BackupManager
{
    /**
     * A failure puts the backup on error; the build itself goes on.
     */
    @Override
    public void saveFacts( Object dbContext, N_MeasureGroup measureGroup )
    {
        // Throws ClassCastException if the context is not the master's backup context.
        final M_BackupContext context = (M_BackupContext) dbContext;
        // Once the backup is on error, later measure groups are skipped rather than written into a
        // failed backup.
        if ( context.isOnError() )
        {
            return;
        }
        try
        {
            measureGroup.savePartitionsContent( context, context.getConfiguration(), context.getFactsDir() );
        }
        catch ( IOException | RuntimeException ex )
        {
            // RuntimeException is caught as well, so no save failure reaches the caller. The
            // message goes both to the log and to the context.
            OlapLoggers.BACKUP.error( "[backup] could not save the facts of [" + measureGroup.getName() + "] [" + context.getInfoForError() + "]", ex );
            context.setOnError( "could not save the facts of [" + measureGroup.getName() + "] [" + context.getInfoForError() + "]", ex );
        }
    }

    /**
     * Restores the content of the partitions being restored into the fact pages created for them:
     * those of the schema for a full load, those of the loaded measure groups for a partitions
     * or measure groups load.
     */
    @Override
    public void restoreFacts( Object dbContext, N_Schema schema )
    {
        final M_RestoreContext context = (M_RestoreContext) dbContext;
        final S_BackupMode mode = context.getMode();
        // Both partial modes look up measure groups among those being loaded. Any other mode is a
        // full load.
        final boolean loadPartitions = mode == S_BackupMode.LOAD_PARTITIONS || mode == S_BackupMode.LOAD_MEASURE_GROUPS;
        for ( M_RestorePartition partition : context.getRestoringPartitions() )
        {
            // Cancellation is checked only between partitions, so a partition already started is
            // restored to the end.
            if ( context.isCancelling() )
            {
                return;
            }
            final N_MeasureGroup measureGroup = loadPartitions
                ? schema.getMeasureGroupForLoadPartitionsRestore( partition.getCubeName(), partition.getMeasureGroupNameF() )
                : schema.getMeasureGroupForFullLoadRestore( partition.getCubeName(), partition.getMeasureGroupNameF() );
            try
            {
                final int rowCount = measureGroup.restorePartitionContent( context, context.getConfiguration(), context.getFactsDir(), partition.getID(), partition.getNameForStats() );
                OlapLoggers.BACKUP_X.info( "[backup] restored partition [" + partition.getNameForStats() + "] [" + partition.getID() + "] [rows:" + rowCount + "] for schema [" + schema.getName() + "]" );
            }
            catch ( IOException ex )
            {
                // Unlike saving, a restore failure aborts the loop and the remaining partitions
                // are not restored. An IOException becomes a builder IO error, and a
                // RuntimeException propagates as is.
                throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, new Serializable[]{ "could not restore the facts of partition [" + partition.getNameForStats() + "] for schema [" + schema.getName() + "]", ex } );
            }
        }
    }
}
