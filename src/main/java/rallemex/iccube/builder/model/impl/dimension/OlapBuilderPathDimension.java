/*
 * Declares the pathDimension XML element as a tabular-data dimension whose only hierarchy type is
 * OlapBuilderPathHierarchy, creating new empty hierarchies of that same type.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.collection.CdSingleItemList;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderPathHierarchy;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "pathDimension")
public class OlapBuilderPathDimension
		extends OlapBuilderTabularDataBasedDimension<OlapBuilderPathHierarchy> {
	@Override
	public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies() {
		return new CdSingleItemList<>(OlapBuilderPathHierarchy.class);
	}

	@Override
	public IOlapBuilderHierarchyDef createEmptyHierarchy() {
		return new OlapBuilderPathHierarchy();
	}
}
