/*
 * Immutable record of elapsed milliseconds for three loading phases and an overall total; totalMS
 * is stored as given rather than derived from the phases.
 */
package rallemex.iccube.olap.schema.stats;

/**
 * <p>Coarse grain timing statistics for loading dimensions, many-to-many and facts.</p>
 */
public class OlapSchemaTimingStats {

    public final long dimensionMS;
    public final long many2manyMS;
    public final long factsMS;
    public final long totalMS;


    public OlapSchemaTimingStats(final long dimensionMS, final long many2manyMS, final long factsMS, final long totalMS) {
        this.dimensionMS = dimensionMS;
        this.many2manyMS = many2manyMS;
        this.factsMS = factsMS;
        this.totalMS = totalMS;
    }

}
