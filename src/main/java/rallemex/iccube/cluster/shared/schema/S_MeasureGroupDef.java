/*
 * Describes one measure group: its cube name, facts name, measure group name, partitioning type,
 * base hierarchies and an ordered list of measures. The constructor binds the given ref to this
 * object. Measures are added with addMeasure and found by name with a linear scan. getMeasure and
 * resolveMeasure throw a RuntimeException where lookupMeasure would return null.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.enums.OlapPartitioningType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class S_MeasureGroupDef {
    private final S_MeasureGroupRef ref;
    private final Set<S_HierarchyDef> baseHierarchiesWithReverseIndex;
    private final String cubeName;
    private final String factsName;
    private final String measureGroupName;
    private final OlapPartitioningType partitionType;
    private final List<S_MeasureDef> measures = new ArrayList<>();

    public S_MeasureGroupDef(S_MeasureGroupRef ref, String cubeName, String factsName, String measureGroupName,
                             OlapPartitioningType partitionType,
                             Set<S_HierarchyDef> baseHierarchiesWithReverseIndex) {
        this.ref = ref;
        this.baseHierarchiesWithReverseIndex = baseHierarchiesWithReverseIndex;
        // Binding the ref here lets holders of the ref reach this group.
        this.ref.setReferenced(this);
        this.cubeName = cubeName;
        this.factsName = factsName;
        this.measureGroupName = measureGroupName;
        this.partitionType = partitionType;
    }

    public S_MeasureGroupRef getRef() {
        return ref;
    }

    public String getCubeName() {
        return cubeName;
    }

    /**
     * Returns factsName, not measureGroupName; the error messages below use this value too.
     */
    public String getName() {
        return factsName;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }

    public OlapPartitioningType getPartitionType() {
        return partitionType;
    }

    public void addMeasure(S_MeasureDef measure) {
        this.measures.add(measure);
    }

    public List<S_MeasureDef> getMeasures() {
        // Returns the backing list itself, so changes made by callers affect later lookups.
        return measures;
    }

    public S_MeasureDef getMeasure(String measureName) {
        S_MeasureDef measure = lookupMeasure(measureName);
        if (measure != null) {
            return measure;
        }

        throw new RuntimeException("internal error: [" + getName() + "] missing measure [" + measureName + "]");
    }

    @Nullable
    public S_MeasureDef lookupMeasure(String name) {
        // On duplicate names the earliest added measure wins; when nothing matches, the result is
        // null.
        for (S_MeasureDef measure : measures) {
            if (measure.getName().equals(name)) {
                return measure;
            }
        }

        return null;
    }

    public S_MeasureDef resolveMeasure(S_MeasureRef measureRef) {
        // Only reads the ref's target and does not check that the measure belongs to this group;
        // the group name appears only in the error message.
        S_MeasureDef measureDef = measureRef.getReferenced();
        if (measureDef == null) {
            throw new RuntimeException("internal error: [" + getName() + "] missing measure [" + measureRef + "]");
        }

        return measureDef;
    }

    public Set<S_HierarchyDef> getBaseHierarchiesWithReverseIndex() {
        return baseHierarchiesWithReverseIndex;
    }
}
