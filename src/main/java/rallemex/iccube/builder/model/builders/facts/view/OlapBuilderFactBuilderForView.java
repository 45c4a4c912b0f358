/*
 * Collects incoming table rows into batches of up to 1000: one batch per partition key, plus one
 * for rows without a partition. Each full batch is handed to the fact builder. onNewRow adds the
 * row under LOCK, and when its batch reaches the limit it detaches the batch, so the builder is
 * called after LOCK is released. onTableProcessingCompleted flushes every partly filled batch, so
 * it must follow the last onNewRow of a table.
 */
package rallemex.iccube.builder.model.builders.facts.view;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

/**
 * groups rows per partition into batches of facts
 * before passing them to the fact builder
 *
 */
public class OlapBuilderFactBuilderForView
{
    /**
     * Row count at which a batch is detached; each add checks the size, so a full batch is sent
     * with exactly this many rows.
     */
    private static final int             MAX_SIZE = 1000;
    /**
     * Guards noPartitionBatch and batches; every builder call in this class happens outside it.
     */
    private final        ReentrantLock   LOCK     = new ReentrantLock();
    private final        OlapBuilderFactBuilder builder;
    @Nullable
    private              Batch           noPartitionBatch;
    /**
     * One open batch per partition key; a key's entry is removed when its batch is sent, so the
     * next row for that key opens a new batch.
     */
    private              Map<IOlapBuilderTablePartitionKey, Batch> batches = new HashMap<>();

    public OlapBuilderFactBuilderForView( OlapBuilderFactBuilder builder)
    {
        this.builder = builder;
    }

    public void onNewRow( OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List< IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow row )
    {
        Batch toProcess;
        if ( partitionKey == null )
        {
            toProcess = onNewRowWithoutPartition(context, originalTable, tabularData,columns,rowNb, row );
        } else
        {
            toProcess = onNewRowWithPartition(context, originalTable, tabularData, columns, partitionKey, rowNb, row );
        }
        // Runs outside LOCK, so builder.onNewRows calls from different threads are not serialised
        // here; a null result means no batch filled up.
        fireBatch( context,toProcess );
    }

    @Nullable
    private Batch onNewRowWithoutPartition( OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable,IOlapBuilderTabularDataDef tabularData, List< IOlapBuilderDataColumnDef> columns,int rowNb, IOlapBuilderTableRow row )
    {
        Batch toProcess;
        LOCK.lock();
        try
        {
            if ( noPartitionBatch == null )
            {
                // The batch keeps the tables, columns and rowNb of the row that opened it; e.g. if
                // rows 0 to 999 arrive in order, they form one batch sent with rowNb 0, and row
                // 1000 opens the next batch.
                noPartitionBatch = new Batch( null, originalTable, tabularData, columns,rowNb );
            }
            noPartitionBatch.rows.add( row );
            toProcess = null;
            if ( noPartitionBatch.rows.size() >= MAX_SIZE )
            {
                // Detaching under LOCK means only one caller receives the full batch, and the next
                // row starts a fresh one.
                toProcess        = noPartitionBatch;
                noPartitionBatch = null;
            }
        } finally
        {
            LOCK.unlock();
        }
        return toProcess;
    }

    @Nullable
    private Batch onNewRowWithPartition( OlapBuilderContext context,IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List< IOlapBuilderDataColumnDef> columns,IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow row )
    {
        Batch toProcess;
        LOCK.lock();
        try
        {
            // Rows of the same partition are grouped through the key's equals and hashCode.
            Batch batch = batches.get( partitionKey );
            if ( batch == null )
            {
                batch = new Batch(  partitionKey, originalTable, tabularData, columns, rowNb );
                batches.put( partitionKey, batch );
            }
            batch.rows.add( row );
            toProcess = null;
            if ( batch.rows.size() >= MAX_SIZE )
            {
                toProcess = batch;
                batches.remove( partitionKey );
            }
        } finally
        {
            LOCK.unlock();
        }
        return toProcess;
    }


    // à appeler à la fin d'un processing de table
    public void onTableProcessingCompleted( OlapBuilderContext context )
    {
        // noGroup
        Batch toProcess;

        LOCK.lock();
        try
        {
            // The field is read and cleared, so the next row starts a new batch.
            toProcess = noPartitionBatch;
            noPartitionBatch = null;
        } finally
        {
            LOCK.unlock();
        }
        // A null value means no rows were pending; fireBatch ignores it.
        fireBatch( context,toProcess );
        //partition
        Collection< Batch > toProcesses;

        LOCK.lock();
        try
        {
            // The batches are copied and the map cleared under LOCK; the copy is iterated after LOCK is released.
            toProcesses = new ArrayList<>( batches.values() );
            batches.clear();

        } finally
        {
            LOCK.unlock();
        }
        // Batches are sent in HashMap iteration order, which is unspecified.
        for ( Batch batch : toProcesses )
        {
            fireBatch( context,batch );
        }
    }

    private void fireBatch( OlapBuilderContext context, @Nullable Batch batch )
    {
        // Skips both a null batch and an empty one, so callers can pass whatever they detached
        // without checking it.
        if ( batch != null && !batch.rows.isEmpty() )
        {
            builder.onNewRows( context, batch.originalTable,batch.tabularData,batch.columns, batch.partitionKey, batch.rowNb, batch.rows );
        }
    }



    /**
     * Holds the rows of one pending batch together with the table context the builder needs; rows
     * is filled only under LOCK until the batch is detached.
     */
    static class Batch
    {
        final IOlapBuilderTabularDataDef originalTable;
        final int                        rowNb;
        final IOlapBuilderTabularDataDef tabularData;
        final List< IOlapBuilderDataColumnDef > columns;
        @Nullable
        final IOlapBuilderTablePartitionKey     partitionKey;
        final List< IOlapBuilderTableRow > rows = new ArrayList<>();

        public Batch( @Nullable IOlapBuilderTablePartitionKey partitionKey, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List< IOlapBuilderDataColumnDef > columns, int rowNb )
        {
            this.originalTable = originalTable;
            this.tabularData = tabularData;
            this.columns = columns;
            this.partitionKey = partitionKey;
            this.rowNb = rowNb;
        }
    }
}
