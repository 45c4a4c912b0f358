/*
 * Declares the parentChildDimension XML element as a tabular-data dimension whose only hierarchy
 * type is OlapBuilderParentChildHierarchy, creating new empty hierarchies of that same type.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.collection.CdSingleItemList;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "parentChildDimension")
public class OlapBuilderParentChildDimension
		extends OlapBuilderTabularDataBasedDimension<OlapBuilderParentChildHierarchy> {
	@Override
	public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies() {
		return new CdSingleItemList<>(OlapBuilderParentChildHierarchy.class);
	}

	@Override
	public IOlapBuilderHierarchyDef createEmptyHierarchy() {
		return new OlapBuilderParentChildHierarchy();
	}
}
