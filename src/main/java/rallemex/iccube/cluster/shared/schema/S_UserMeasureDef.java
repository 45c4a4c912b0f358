package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.enums.OlapAggregationType;

import java.util.List;

/**
 * Measure defined by the user over other measures. It reads no fact column of its own and has no
 * data type of its own: the fact pages work on the referenced measures.
 */
public class S_UserMeasureDef extends S_MeasureDef {
    private final List<S_MeasureDef> refMeasureDefs;
    private final boolean emptyIsZero;

    public S_UserMeasureDef(String name, OlapAggregationType hierarchyAggregationType, List<S_MeasureDef> refMeasureDefs,
                            boolean emptyIsZero, boolean emptyIsZeroAsDouble) {
        // No fact column is read, hence NOT_USED and a null data type. The emptyIsZeroAsDouble
        // flag still goes to the parent definition.
        super(name, S_MeasureIndex.NOT_USED, null, hierarchyAggregationType, emptyIsZeroAsDouble);
        // Holds the caller's list itself, so later changes the caller makes to that list show
        // here.
        this.refMeasureDefs = refMeasureDefs;
        this.emptyIsZero = emptyIsZero;
    }

    public List<S_MeasureDef> getRefMeasureDefs() {
        return refMeasureDefs;
    }

    /**
     * Taken from the user measure itself, as there is no builder definition to read it from.
     */
    @Override
    public boolean isEmptyIsZero() {
        return emptyIsZero;
    }
}
