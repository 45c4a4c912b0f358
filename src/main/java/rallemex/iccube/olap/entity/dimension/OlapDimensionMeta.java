/*
 * Holds a dimension together with lists of measure group names and captions, keeping the list
 * references exactly as passed to the constructor.
 */
package rallemex.iccube.olap.entity.dimension;

import java.util.List;

public class OlapDimensionMeta
{
    public final OlapDimension dimension;
    public final List<String> measureGroupNames;
    public final List<String> measureGroupCaptions;

    public OlapDimensionMeta(OlapDimension dimension, List<String> measureGroupNames, List<String> measureGroupCaptions)
    {
        this.dimension = dimension;
        this.measureGroupNames = measureGroupNames;
        this.measureGroupCaptions = measureGroupCaptions;
    }
}
