/*
 * One value of a dimension table, with id, rank and name, plus optional bucket bounds, relative
 * interval, day count and scenario details.
 */
package rallemex.iccube.riskpro;

import org.jetbrains.annotations.Nullable;

public class RPDimTableValue {
    String id;
    int rank;
    String name;
    @Nullable String bucketStart;
    @Nullable String bucketEnd;
    @Nullable String relativeInterval;
    @Nullable String dayCount;
    @Nullable RPDimTableValueScenarioDetails scenarioDetails;

    @Override
    public String toString() {
        return name;
    }
}
