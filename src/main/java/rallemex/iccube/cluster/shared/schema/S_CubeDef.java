/*
 * Defines a cube inside a schema definition and holds its measure groups keyed by their reference.
 * The constructor attaches itself to its reference. Measure groups are found by name or by measure
 * name through linear scans that throw on no match, or by reference, trying the object attached to
 * the ref before the map. Incremental-load state and distinct-count settings come from the owning
 * schema definition.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.builder.type.DistinctCountOptimType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class S_CubeDef {
	private final S_SchemaDef schemaDef;
	private final S_CubeRef ref;
	private final String name;
	private final Map<S_MeasureGroupRef, S_MeasureGroupDef> measureGroups = new HashMap<>();

	public S_CubeDef(S_SchemaDef schemaDef, S_CubeRef ref, String name) {
		this.schemaDef = schemaDef;
		this.ref = ref;
		// Ties the reference to this definition so it can be resolved back to it.
		this.ref.setReferenced(this);
		this.name = name;
	}

	public S_CubeRef getRef() {
		return ref;
	}

	public String getName() {
		return name;
	}

	public String getSchemaName() {
		return schemaDef.getName();
	}

	public S_SchemaDef getSchemaDef() {
		return schemaDef;
	}

	public boolean isIncrLoadActive() {
		return schemaDef.isIncrLoadActive();
	}

	public DistinctCountOptimType getDistinctCountOptimType() {
		return schemaDef.getDistinctCountOptimType();
	}

	public Collection<S_MeasureGroupDef> getAllMeasureGroups() {
		return measureGroups.values();
	}

	public void addMeasureGroup(S_MeasureGroupDef measureGroup) {
		// A group whose ref equals an existing key replaces the earlier one.
		measureGroups.put(measureGroup.getRef(), measureGroup);
	}

	public S_MeasureGroupDef getMeasureGroup(String measureGroupName) {
		// Visits groups in HashMap order, so if two groups share a name, which one is returned is
		// not fixed.
		for (S_MeasureGroupDef mgdef : measureGroups.values()) {
			if (mgdef.getName().equals(measureGroupName)) {
				return mgdef;
			}
		}
		throw new RuntimeException(
				"internal error: [" + schemaDef.getName() + "] [" + getName() + "] missing measure group [" + measureGroupName + "]");
	}

	public S_MeasureDef getMeasure(String measureName) {
		// Returns the measure from the first group, in map order, whose lookupMeasure finds that
		// name.
		for (S_MeasureGroupDef mgdef : measureGroups.values()) {
			S_MeasureDef mdef = mgdef.lookupMeasure(measureName);
			if (mdef != null) {
				return mdef;
			}
		}
		throw new RuntimeException(
				"internal error: [" + schemaDef.getName() + "] [" + getName() + "] missing measure [" + measureName + "]");
	}

	public S_MeasureGroupDef getMeasureGroup(S_MeasureGroupRef ref) {
		S_MeasureGroupDef mgdef = lookupMeasureGroup(ref);
		if (mgdef != null) {
			return mgdef;
		} else {
			throw new RuntimeException(
					"internal error: [" + schemaDef.getName() + "] [" + getName() + "] missing measure [" + ref + "]");
		}
	}

	@Nullable
	public S_MeasureGroupDef lookupMeasureGroup(S_MeasureGroupRef ref) {
		// Fast path through the object attached to the ref; the cast expects it to be a measure
		// group definition.
		Object referenced = ref.getReferenced();
		if (referenced != null) {
			return (S_MeasureGroupDef) referenced;
		}

		S_MeasureGroupDef mgdef = measureGroups.get(ref);
		if (mgdef != null) {
			return mgdef;
		}

		// Null lets getMeasureGroup throw while other callers can test for absence.
		return null;
	}
}
