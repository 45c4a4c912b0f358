/*
 * Bundles schema information with optional timing stats, a total RAM size and two fact bitmap
 * counters in one holder with public final fields. The counters are new objects made in the
 * constructor rather than passed in, so callers fill or read them after construction.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsBitmapCount;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsSizeOf;
import rallemex.iccube.olap.schema.stats.OlapSchemaTimingStats;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaInformationForTests {

    public final OlapSchemaInformation info;
    /**
     * Nullable, so tests must handle a holder built without timing stats.
     */
    public final @Nullable OlapSchemaTimingStats timings;
    public final long totalRamSize;
    public final N_FactPageBitmapGutsBitmapCount factsBitmapsCount;
    public final N_FactPageBitmapGutsSizeOf factsBitmapsSizeOf;

    public OlapSchemaInformationForTests(
            OlapSchemaInformation info,
            @Nullable OlapSchemaTimingStats timings,
            long totalRamSize
    ) {
        this.factsBitmapsCount = new N_FactPageBitmapGutsBitmapCount();
        this.factsBitmapsSizeOf = new N_FactPageBitmapGutsSizeOf();
        this.info = info;
        this.timings = timings;
        this.totalRamSize = totalRamSize;
    }
}
