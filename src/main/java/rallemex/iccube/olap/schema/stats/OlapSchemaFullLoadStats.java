/*
 * Gathers statistics for a full schema load. It holds one OlapSchemaFactsBuilderStats per facts
 * table, created through createStats and kept in a shared list, plus RAM sizes captured when facts
 * processing completes. The configuration string, built from the load thread and queue settings,
 * is passed to every facts stats object. print writes a short elapsed-time table over all facts,
 * then each facts table's detailed report.
 */
package rallemex.iccube.olap.schema.stats;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

public class OlapSchemaFullLoadStats {
    private final String configuration;
    private final List<OlapSchemaFactsBuilderStats> factsStats = new ArrayList<>();

    /**
     * Written by onFactsProcessingCompleted and read by the getters; volatile makes the written
     * values visible to other threads.
     */
    private volatile long memberMapperRamSize;
    private volatile long bridgeRamSize;
    private volatile long lookupTableRamSize;

    public OlapSchemaFullLoadStats(OlapProperties props) {
        this.configuration = setupConfiguration(props);
    }

    /**
     * For example, 2 reading threads, 4 processing threads and a queue size of 1000 give "RT:2
     * PT:4 PQ:1000".
     */
    public static String setupConfiguration(OlapProperties props) {
        return "RT:" + props.getLoadReadingThreadCount() + " PT:" + props.getLoadProcessingThreadCount() + " PQ:" + props.getLoadProcessingQueueSize();
    }

    public void onFactsProcessingStarted() {
    }

    public void onFactsProcessingCompleted(OlapBuilderContext context, OlapSchema schema) {
        memberMapperRamSize = context.memberMapperRamSize();
        bridgeRamSize       = schema.bridgeSizeOf();
        lookupTableRamSize  = schema.lookupTableSizeOf();
    }

    public String getConfiguration() {
        return configuration;
    }

    public long getMemberMapperRamSize() {
        return memberMapperRamSize;
    }

    public long getBridgeRamSize() {
        return bridgeRamSize;
    }

    public long getLookupTableRamSize() {
        return lookupTableRamSize;
    }

    public OlapSchemaFactsBuilderStats createStats(OlapRegularCube cube, OlapBuilderFacts facts) {
        OlapSchemaFactsBuilderStats stats = new OlapSchemaFactsBuilderStats(configuration, cube, facts);
        // Adding locks the list itself, so concurrent createStats calls do not corrupt it.
        synchronized (factsStats) {
            factsStats.add(stats);
        }
        return stats;
    }

    public void print(StringBuilder sb) {
        OlapStatsFields fieldsF = new OlapStatsFields();
        for (OlapSchemaFactsBuilderStats factsStat : factsStats) {
            fieldsF.addFields("F: " + factsStat.getName(), factsStat.formatElapsedTime());
        }
        OlapSchemaStats.println(sb, "");
        OlapSchemaStats.println(sb, fieldsF.toString());

        for (OlapSchemaFactsBuilderStats factsStat : factsStats) {
            OlapSchemaStats.println(sb, "");
            OlapSchemaStats.println(sb, "F : " + factsStat.getName());
            factsStat.print(sb);
        }
    }
}
