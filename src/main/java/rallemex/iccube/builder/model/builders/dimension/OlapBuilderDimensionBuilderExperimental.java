/*
 * Adds dimension rows in batches of 10000. Each batch is first added to the base hierarchy on the
 * calling thread; then every other hierarchy builder processes the same batch as a separate task
 * on a six-thread pool, while the caller waits on a latch before it starts the next batch.
 * onTableCompleted flushes the last, partial batch. Progress and timings are logged at error
 * level.
 */
package rallemex.iccube.builder.model.builders.dimension;

import rallemex.common.collection.CdArrayList;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class OlapBuilderDimensionBuilderExperimental<T extends IOlapBuilderHierarchyDef> {
    private static final int BATCH_SIZE = 10000;

    private final ExecutorService executors;
    /**
     * Index of the base builder, which is excluded from the parallel tasks.
     */
    private final int defaultHierarchyBuilderIndex;
    private final List<IOlapBuilderDimensionListener> hierarchyBuilders;
    /**
     * Null until the first row arrives; replaced by a new list after each processed batch.
     */
    private List<IOlapBuilderTableRow> dataBatch;
    /**
     * Running count of rows, used only in log messages.
     */
    private int rowNB = 0;


    public OlapBuilderDimensionBuilderExperimental(int defaultHierarchyBuilderIndex, List<IOlapBuilderDimensionListener> hierarchyBuilders) {
        this.executors = Executors.newFixedThreadPool(6);
        this.defaultHierarchyBuilderIndex = defaultHierarchyBuilderIndex;
        this.hierarchyBuilders = hierarchyBuilders;
    }

    //==================================================================================================================
    void onTableCompleted(OlapBuilderContext context) {
        // Flushes the rows that did not fill a whole batch; it does nothing if no row ever
        // arrived.
        if (dataBatch != null) {
            processBatch(context);
        }
    }

    void onNewRow(OlapBuilderContext context, IOlapBuilderTableRow row) {
        rowNB++;

        if (dataBatch == null) {
            dataBatch = new ArrayList<>(BATCH_SIZE);
        }

        // When the batch is full, it is processed first and the incoming row then starts the next
        // batch. For example, row 10001 triggers processing of rows 1 to 10000.
        if (dataBatch.size() < BATCH_SIZE) {
            dataBatch.add(row);
        } else {
            processBatch(context);
            dataBatch.add(row);
        }
    }

    private void processBatch(OlapBuilderContext context) {
        OlapLoggers.GENERAL.error("executing - base member - batch from row: " + rowNB);
        // get the base hierarchy first
        IOlapBuilderDimensionListener baseHierarchyBuilder = hierarchyBuilders.get(defaultHierarchyBuilderIndex);

        // add base member
        int count = dataBatch.size();
        long startMS = System.currentTimeMillis();
        // Each batch gets a new member cache for the base hierarchy.
        CdArrayList<OlapMember> cache = new CdArrayList<>();
        for (int dd = 0; dd < count; dd++) {
            IOlapBuilderTableRow data = dataBatch.get(dd);

            baseHierarchyBuilder.addToHierarchy(data, cache);
        }
        OlapLoggers.GENERAL.error("executing - base member - : " + CdTimeUtils.formatMillis(System.currentTimeMillis() - startMS));

        OlapLoggers.GENERAL.error("executing batch from row: " + rowNB);
        int size = hierarchyBuilders.size();
        // One count per non-base builder, which matches the number of tasks submitted below. With
        // a single builder the count is 0, so await returns at once.
        CountDownLatch sync = new CountDownLatch(size - 1);
        for (int hh = 0; hh < size; hh++) {
            if (hh != defaultHierarchyBuilderIndex) {
                IOlapBuilderDimensionListener hierarchyBuilder = hierarchyBuilders.get(hh);
                executors.submit(new Task(context, sync, hierarchyBuilder, dataBatch));
            }
        }

        // Waiting keeps base members ahead of the next batch and stops the list from being
        // replaced while tasks still read it. An interrupt restores the interrupt flag and is
        // rethrown unchecked.
        try {
            sync.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        OlapLoggers.GENERAL.error("executing batch: done");
        // A new list is created instead of clearing the old one, which the finished tasks still
        // reference.
        dataBatch = new ArrayList<>(BATCH_SIZE);
    }

    //==================================================================================================================
    // Members
    //==================================================================================================================
    static class Task implements Runnable {
        private final OlapBuilderContext context;
        private final CountDownLatch sync;
        private final IOlapBuilderDimensionListener hierarchyBuilder;
        private final List<IOlapBuilderTableRow> dataBatch;

        public Task(OlapBuilderContext context, CountDownLatch sync, IOlapBuilderDimensionListener hierarchyBuilder, List<IOlapBuilderTableRow> dataBatch) {
            this.context = context;
            this.sync = sync;
            this.hierarchyBuilder = hierarchyBuilder;
            this.dataBatch = dataBatch;
        }

        @Override
        public void run() {
            long startMS = System.currentTimeMillis();
            try {
                // Checked once per task, so a cancellation stops a builder only before it starts
                // on a batch.
                context.assertNotCancelling("add-member");

                int count = dataBatch.size();
                CdArrayList<OlapMember> cache = new CdArrayList<>();
                for (int dd = 0; dd < count; dd++) {
                    IOlapBuilderTableRow data = dataBatch.get(dd);

                    hierarchyBuilder.addToHierarchy(data, cache);
                }
            } finally {
                // Counted down in finally, so the waiting thread is released even when
                // cancellation or an error ends the task; the timing line is logged only on
                // success.
                sync.countDown();
            }

            OlapLoggers.GENERAL.error("executing batch: hierarchy done: " + hierarchyBuilder.getHierarchyName() + "  " + CdTimeUtils.formatMillis(System.currentTimeMillis() - startMS));
        }
    }
}
