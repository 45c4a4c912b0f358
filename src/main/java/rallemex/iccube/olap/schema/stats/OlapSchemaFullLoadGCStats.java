package rallemex.iccube.olap.schema.stats;

import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks JVM memory samples during a full load. All access goes through LOCK.
 */
public class OlapSchemaFullLoadGCStats {
    private static final String FACTS_PROCESSING = "ic3 Facts Proc. Started";

    private final Object         LOCK   = new Object();
    private final List<GCEvent>  events = new ArrayList<>();
    private       @Nullable GCEvent lastEvent;

    /**
     * Always remembers the latest sample. It is appended to the list only when the list is empty
     * or totalM differs from the last listed event.
     */
    public void onGCActivity(String name, long elapsedMS, long freeM, long totalM, long maxM) {
        synchronized (LOCK) {
            // when totalM stays the same but other things change (like freeM and maxM), it is boring (don't add it)...
            // however we keep track of the last event (and display it even if not registered in events);
            // when total memory has changed, save the event (and mark it as the last one);
            // this way we can see activity between GC calls and variations of total memory

            lastEvent = new GCEvent(name, elapsedMS, freeM, totalM, maxM);
            if (events.isEmpty()) {
                events.add(lastEvent);
            } else {
                GCEvent event = events.getLast();
                // Compared against the last listed event, which may be the facts-start marker with
                // totalM 0. The first sample after that marker is therefore always recorded unless
                // its total is 0.
                if (totalM != event.totalM) {
                    events.add(lastEvent);
                }
            }
        }
    }

    public void onFactsProcessingStarted() {
        synchronized (LOCK) {
            // Marker row with all values zero, so the printed table shows where facts processing
            // began.
            events.add(new GCEvent(FACTS_PROCESSING, 0, 0, 0, 0));
        }
    }

    public void print(StringBuilder sb) {
        synchronized (LOCK) {
            OlapStatsFields fieldsF = new OlapStatsFields();
            fieldsF.addFields("Name", "Free", "Total", "Max", "Elapsed");
            fieldsF.addFields("----", "----", "-----", "---", "-------");
            for (GCEvent event : events) {
                fieldsF.addFields(event.name, CdSizeUtils.format(event.freeM), CdSizeUtils.format(event.totalM), CdSizeUtils.format(event.maxM), CdTimeUtils.formatMillis(event.elapsedMS));
            }
            // lastEvent is printed again even when it is already the last listed event, so that
            // row can appear twice.
            if (lastEvent != null) {
                fieldsF.addFields(lastEvent.name, CdSizeUtils.format(lastEvent.freeM), CdSizeUtils.format(lastEvent.totalM), CdSizeUtils.format(lastEvent.maxM), CdTimeUtils.formatMillis(lastEvent.elapsedMS));
            }
            OlapSchemaStats.println(sb, "");
            OlapSchemaStats.println(sb, fieldsF.toString());
        }
    }

    private static class GCEvent {
        private final String name;
        private final long   elapsedMS;
        private final long   freeM;
        private final long   totalM;
        private final long   maxM;

        public GCEvent(String name, long elapsedMS, long freeM, long totalM, long maxM) {
            this.name      = name;
            this.elapsedMS = elapsedMS;
            this.freeM     = freeM;
            this.totalM    = totalM;
            this.maxM      = maxM;
        }
    }
}
