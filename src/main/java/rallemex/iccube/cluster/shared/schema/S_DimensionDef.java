/*
 * Names a dimension and keeps its hierarchies in the order they are added.
 */
package rallemex.iccube.cluster.shared.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class S_DimensionDef {
	private final String name;
	private final List<S_HierarchyDef> hierarchies = new ArrayList<>();

	public S_DimensionDef(String name) {
		this.name = name;
	}

	public void addHierarchy(S_HierarchyDef hierarchy) {
		hierarchies.add(hierarchy);
	}

	public String getName() {
		return name;
	}

	public List<S_HierarchyDef> getHierarchies() {
		return hierarchies;
	}

	/**
	 * Returns the first hierarchy flagged as base in added order, or an empty Optional when none
	 * is flagged.
	 */
	public Optional<S_HierarchyDef> getBaseHierarchy() {
		return hierarchies.stream().filter(S_HierarchyDef::isBase).findFirst();
	}
}
