/*
 * Builds a new category hierarchy holding one level with a single default member. Under schema
 * scope its index comes from the schema's own counter; otherwise it uses the offset the caller
 * passes. The hierarchy is marked as accepting category members, and its level names come from a
 * factory built from the level name pattern in the properties.
 */
package rallemex.iccube.olap.eval.catmember;

import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyCategoryLevelNameFactory;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.hierarchy.OlapMultiLevelHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapAllCategoryMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.schema.OlapSchema;

public abstract class OlapCreateCategoryHierarchyHelper {

    /**
     * Creates a new category hierarchy for the designated dimension.
     */
    public static OlapHierarchy createCategoryHierarchy(OlapHierarchyScope scope, int hierarchyIdx, OlapDimension schemaDimension,
            String hierarchyName, OlapCategoryHierarchyProperties properties) {
        boolean isDefault = false;
        boolean hasAllLevel = false;
        String allLevelName = null;
        boolean aggrFactOnAncestor = true;
        boolean parentChild = false;
        OlapHierarchy hierarchy;
        // Under SCHEMA scope the passed hierarchyIdx is not used.
        if (scope == OlapHierarchyScope.SCHEMA) {
            OlapSchema schema = schemaDimension.getSchema();
            // schema-scoped hierarchies take the schema's next hierarchy index
            int tupleDimensionalityIndex = schema.getNextHierarchyIndexAndIncrement();
            hierarchy =
                    new OlapMultiLevelHierarchy(schemaDimension, scope, tupleDimensionalityIndex, hierarchyName, properties.getDescription(), false,
                            true, false, allLevelName, true, false, null, null, properties.getHierarchyFolderName());
        } else {
            hierarchy =
                    new OlapMultiLevelHierarchy(schemaDimension, scope, hierarchyIdx, hierarchyName, properties.getDescription(), false, true, false,
                            allLevelName, true, false, null, null, properties.getHierarchyFolderName());
        }
        // The factory is built on the hierarchy and attached to it before it produces the first
        // level name.
        OlapHierarchyCategoryLevelNameFactory levelNameFactory = new OlapHierarchyCategoryLevelNameFactory(hierarchy, properties.getLevelNamePattern());
        hierarchy.setAcceptsCategoryMembers();
        hierarchy.setLevelNameFactory(levelNameFactory);
        // Index 0 names the single top level created here.
        String levelName = levelNameFactory.createLevelName(0);
        // The level is created at depth 0 with no parent and the NONE member ordering.
        OlapLevel level = new OlapLevel(null, hierarchy, levelName, null, 0, null, true, OlapMemberOrderByType.NONE, null, null, false, false, true, false,
                true, false, false, false, null, false, null, null);
        hierarchy.addLevel(level);
        // The default member is named from the properties and is the only member this method adds
        // to the level.
        OlapMember defaultMember = new OlapAllCategoryMember(level, properties.getDefaultMemberName());
        level.addMember(defaultMember, false);
        return hierarchy;
    }

}
