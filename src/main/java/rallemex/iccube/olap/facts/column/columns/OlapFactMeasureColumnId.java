/*
 * Identifies a measure column by cube, measure group and measure name, optionally keeping the
 * measure definition it came from. A distinct-count copy carries the same names with a flag set,
 * and that flag shows up in the error and log strings so the two columns can be told apart.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.cluster.shared.schema.S_MeasureDef;

import org.jetbrains.annotations.Nullable;

public class OlapFactMeasureColumnId extends OlapFactMeasureColumnWithMeasureGroup {
    private final String measureName;
    @Nullable
    private final S_MeasureDef measureDef;
    /**
     * Set only through the protected constructor; the public constructors leave it false.
     */
    private boolean distinctCount;

    public OlapFactMeasureColumnId(String cubeName, String measureGroupName, String measureName) {
        this(cubeName, measureGroupName, measureName, false);
    }

    /**
     * Takes the name from the definition and keeps the definition itself, which the other
     * constructors leave null.
     */
    public OlapFactMeasureColumnId(String cubeName, String measureGroupName, S_MeasureDef measureDef) {
        super(cubeName, measureGroupName);
        this.measureName = measureDef.getName();
        this.measureDef = measureDef;
        this.distinctCount = false;
    }

    /**
     * Drops any measure definition, so distinct-count copies always return null from
     * getMeasureDef.
     */
    protected OlapFactMeasureColumnId(String cubeName, String measureGroupName, String measureName, boolean distinctCount) {
        super(cubeName, measureGroupName);
        this.measureName = measureName;
        this.distinctCount = distinctCount;
        this.measureDef = null;
    }

    /**
     * The copy has the flag set and no measure definition, even when this id had one.
     */
    @Override
    public OlapFactMeasureColumnId copyForDistinctCountTransform() {
        return new OlapFactMeasureColumnId(this.cubeName, this.measureGroupName, this.measureName, true);
    }

    public String getMeasureName() {
        return measureName;
    }

    @Nullable
    @Override
    public S_MeasureDef getMeasureDef() {
        return measureDef;
    }

    @Override
    public boolean isDistinctCount() {
        return distinctCount;
    }

    @Override
    public String getColumnName() {
        return measureName;
    }

    @Override
    public String toStringForError() {
        // For example, cube Sales, group Facts and measure Amount give "[cube:Sales]
        // [measureGroup:Facts] [measure:Amount]", with " [distinctCount]" added for the copy.
        return "[cube:" + cubeName + "] [measureGroup:" + measureGroupName + "] [measure:" + measureName + "]" + (distinctCount ? " [distinctCount]" : "");
    }

    @Override
    public String toStringForLogs() {
        return toStringForError();
    }

    @Override
    public String toString() {
        return toStringForError();
    }
}
