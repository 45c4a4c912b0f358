/*
 * Builds a flat hierarchy in which each row gives one terminal member placed directly under the
 * all member. init resolves the data level from the last level definition. Each row's value from
 * the name column of the first level definition is then looked up by key in that level's key-only
 * data handler. When it is absent, a terminal member keyed by that value is created and
 * registered. The hierarchy is created so that it accepts category members.
 */
package rallemex.iccube.builder.model.builders.hierarchy;

import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdCollections;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderFlatHierarchy;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapMultiLevelHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.memory.OlapKeyOnlyMemoryLevelMember;

import static rallemex.iccube.olap.entity.member.OlapMemberKey.create;

public class OlapBuilderFlatHierarchyBuilder extends OlapBuilderHierarchyBuilder<OlapBuilderFlatHierarchy> {
    private final String defaultMemberName;
    private       OlapLevel dataLevel;

    public OlapBuilderFlatHierarchyBuilder(OlapBuilderContext context,
                                           OlapDimension olapDimension,
                                           String defaultMemberName,
                                           OlapBuilderFlatHierarchy hierarchyDef) {
        super(context, olapDimension, hierarchyDef);
        this.defaultMemberName = defaultMemberName;
    }

    @Override
	public boolean hasColumnDefWithArray() {
        // A flat hierarchy always reports no array columns, whatever its column types are.
        return false;
    }

    @Override
    public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
        super.init(defaultHierarchy);
        // The last level definition gives the level that receives every member built here. It must
        // be resolved before addToHierarchy runs.
        IOlapBuilderHierarchyLevelDef level = CdCollections.last(hierarchyDef.getLevels());
        dataLevel = context.getLevelByName(olapHierarchy, level.getName());
    }

    @Override
    protected OlapMultiLevelHierarchy createHierarchy(boolean hasAllLevel, String allLevelName) {
        OlapMultiLevelHierarchy hierarchy = super.createHierarchy(hasAllLevel, allLevelName);
        hierarchy.setAcceptsCategoryMembers();
        return hierarchy;
    }

    @Override
    public OlapMember addToHierarchy(IOlapBuilderTableRow data, CdArrayList<OlapMember> prevMemberCache) {
        OlapMember allMember = olapHierarchy.getAllMember();
        IOlapBuilderHierarchyLevelDef levelDef = hierarchyDef.getLevels().get(0);
        IOlapBuilderDataColumnDef levelColumnName = levelDef.getNameColumn();
        Comparable memberValue = data.getJavaNativeDataValue(levelColumnName);
        // Assumes the data level stores key-only members, so a lookup by the raw value is enough
        // to find an existing member.
        OlapKeyOnlyMemoryLevelMember dataHandler = (OlapKeyOnlyMemoryLevelMember) dataLevel.getDataHandler();
        OlapMember member = dataHandler.lookupMemberByKeyValue(memberValue);
        if (member == null) {
            // The value is the member key, typed by the hierarchy's name column. The parent is the
            // all member, and the name and property arguments are null.
            OlapMemberKey key = create(hierarchyDef.getNameColumnDef().getType(), memberValue);
            member = OlapMemberFactory.createOlapTerminalMember(context, dataLevel, allMember, null, key, null);
            registerMember(dataLevel, member);
        }
        // Returns the member found or created for the row, the same instance for every row with an
        // equal value.
        return member;
    }
}
