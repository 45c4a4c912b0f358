/*
 * Multi-level builder for a dimension's default hierarchy. All member building is inherited, and
 * the constructor refuses any definition not marked as default.
 */
package rallemex.iccube.builder.model.builders.hierarchy;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

/**
 * Default multilevel hierarchy builder.
 */
public class OlapBuilderDefaultMultiLevelHierarchyBuilder extends OlapBuilderBaseMultilevelHierarchyBuilder<IOlapBuilderHierarchyDef> {

    public OlapBuilderDefaultMultiLevelHierarchyBuilder(OlapBuilderContext context,
                                                        OlapDimension olapDimension,
                                                        OlapBuilderMultiLevelHierarchy hierarchyDef) {
        super(context, olapDimension, hierarchyDef);
        // Passing a non-default definition is treated as a programming error and fails at
        // construction.
        if (!hierarchyDef.isDefault()) {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }
}
