/*
 * Builds a statistics hierarchy whose members are not loaded from table rows: addToHierarchy
 * always throws. Each level registered through registerLevel gets a default stats member named by
 * the constructor argument. The created hierarchy is marked to accept category members.
 */
package rallemex.iccube.builder.model.builders.hierarchy;

import rallemex.common.collection.CdArrayList;
import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderStatsHierarchy;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapMultiLevelHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapDefaultStatsMember;
import rallemex.iccube.olap.entity.member.OlapMember;

public class OlapBuilderStatsHierarchyBuilder extends OlapBuilderHierarchyBuilder<OlapBuilderStatsHierarchy> {
    /**
     * Name of the default member added to each level registered through this builder.
     */
    private final String defaultMemberName;

    public OlapBuilderStatsHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, String defaultMemberName, OlapBuilderStatsHierarchy hierarchyDef) {
        super(context, olapDimension, hierarchyDef);
        this.defaultMemberName = defaultMemberName;
    }

    @Override
    public boolean hasColumnDefWithArray() {
        // No data columns are read, so none can hold arrays.
        return false;
    }

    @Override
    public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
        super.init(defaultHierarchy);
    }

    @Override
    protected void registerLevel(OlapMultiLevelHierarchy hierarchy, OlapLevel level) {
        // The level is registered with the base class first, and only then is one default stats
        // member added to it.
        super.registerLevel(hierarchy, level);

        OlapMember defaultMember = new OlapDefaultStatsMember(context, level, defaultMemberName);
        context.addMember(level, defaultMember);
    }

    @Override
    protected OlapMultiLevelHierarchy createHierarchy(boolean hasAllLevel, String allLevelName) {
        OlapMultiLevelHierarchy hierarchy = super.createHierarchy(hasAllLevel, allLevelName);
        hierarchy.setAcceptsCategoryMembers();
        return hierarchy;
    }

    /**
     * Rows must not reach this builder; a call here is treated as a programming error.
     */
    @Override
    public OlapMember addToHierarchy(IOlapBuilderTableRow data, CdArrayList<OlapMember> prevMemberCache) {
        throw new CdDoNotCallMeProgrammingException();
    }
}
