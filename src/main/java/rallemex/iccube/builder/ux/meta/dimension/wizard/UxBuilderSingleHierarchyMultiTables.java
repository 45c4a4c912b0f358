/*
 * Builds the same one-level, one-hierarchy dimension as the single-table form, but the table field
 * holds a list of ids. Its DATA_VIEW property overrides getCollectionType rather than getType, to
 * match the list-typed field. toDimension names the level, the hierarchy and the dimension all
 * after name_dhl. The hierarchy is marked default, has an All level with default names and uses
 * MEMBER_AND_ANCESTORS fact aggregation.
 */
package rallemex.iccube.builder.ux.meta.dimension.wizard;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.enums.OlapFactHierarchyAggregationType;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxBuilderSingleHierarchyMultiTables {
    public static final CdProperty NAME_DHL
        = new CdReadWriteProperty(UxBuilderSingleHierarchyMultiTables.class, "name_dhl");
    public static final CdProperty DATA_VIEW = new CdReadWriteProperty(UxBuilderSingleHierarchyMultiTables.class, "dataTableId") {
        @Override
        public Class<?> getCollectionType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };
    public static final CdProperty KEY_COLS = new CdReadWriteProperty(UxBuilderSingleHierarchyMultiTables.class, "keyColsRef");
    public static final CdProperty NAME_COL = new CdReadWriteProperty(UxBuilderSingleHierarchyMultiTables.class, "nameColRef");
    public static final CdProperty ORDER_KIND = new CdReadWriteProperty(UxBuilderSingleHierarchyMultiTables.class, "orderKind");
    public static final CdProperty ORDER_MEMBERSBY_TYPE = new CdReadWriteProperty(UxBuilderSingleHierarchyMultiTables.class, "orderMembersByType");
    public static final CdProperty ORDER_MEMBERS_COLUMN = new CdReadWriteProperty(UxBuilderSingleHierarchyMultiTables.class, "orderMembersColumnRef");
    /**
     * Stays NONE unless the form sets another ordering type.
     */
    private OlapMemberOrderByType orderMembersByType = OlapMemberOrderByType.NONE;
    private String name_dhl;
    /**
     * Several ids may be chosen, but toDimension passes only the first one into the dimension.
     */
    private List<String> dataTableId;
    private List<OlapBuilderDataColumnRef> keyColsRef;
    private OlapBuilderDataColumnRef nameColRef;
    private OlapMemberOrderKind orderKind;
    /**
     * May stay null; it is handed to the level as it stands.
     */
    @Nullable
    private OlapBuilderDataColumnRef orderMembersColumnRef;


    public OlapBuilderMultiLevelDimension toDimension() {
        OlapBuilderHierarchyLevel level = new OlapBuilderHierarchyLevel();
        level.setName(this.name_dhl);
        level.setKeyColsRef(this.keyColsRef);
        level.setNameColRef(this.nameColRef);
        level.setOrderKind(this.orderKind);
        level.setOrderMembersByType(this.orderMembersByType);
        level.setOrderMembersColumnRef(this.orderMembersColumnRef);

        OlapBuilderMultiLevelHierarchy hierarchy = new OlapBuilderMultiLevelHierarchy();
        hierarchy.setName(this.name_dhl);
        hierarchy.setDefault(true);
        hierarchy.setHasAllLevel(true);
        hierarchy.setAllLevelName(OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME);
        hierarchy.setAllMemberName(OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME);
        hierarchy.setFactAggregationType(OlapFactHierarchyAggregationType.MEMBER_AND_ANCESTORS);
        hierarchy.addLevel(level);

        OlapBuilderMultiLevelDimension dimension = new OlapBuilderMultiLevelDimension();
        dimension.setName(this.name_dhl);
        // get(0) needs at least one id. An empty list throws IndexOutOfBoundsException and a null
        // list throws NullPointerException. Example: ids [A, B] give a dimension on table A only.
        dimension.setDataTableId(this.dataTableId.get(0));
        dimension.addHierarchy(hierarchy);

        return dimension;
    }
}
