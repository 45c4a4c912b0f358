/*
 * Collects form values for a one-level hierarchy over a single table and turns them into a
 * dimension definition. Each CdProperty constant names one private field of this class.
 * toDimension copies those fields into a level, wraps the level in a hierarchy and wraps that in a
 * dimension.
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

public class UxBuilderSingleHierarchy {
    public static final CdProperty NAME_DHL
        = new CdReadWriteProperty(UxBuilderSingleHierarchy.class, "name_dhl");
    public static final CdProperty DATA_VIEW = new CdReadWriteProperty(UxBuilderSingleHierarchy.class, "dataTableId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };
    public static final CdProperty KEY_COLS = new CdReadWriteProperty(UxBuilderSingleHierarchy.class, "keyColsRef");
    public static final CdProperty NAME_COL = new CdReadWriteProperty(UxBuilderSingleHierarchy.class, "nameColRef");
    public static final CdProperty ORDER_KIND = new CdReadWriteProperty(UxBuilderSingleHierarchy.class, "orderKind");
    public static final CdProperty ORDER_MEMBERSBY_TYPE = new CdReadWriteProperty(UxBuilderSingleHierarchy.class, "orderMembersByType");
    public static final CdProperty ORDER_MEMBERS_COLUMN = new CdReadWriteProperty(UxBuilderSingleHierarchy.class, "orderMembersColumnRef");
    private String name_dhl;
    private String dataTableId;
    private List<OlapBuilderDataColumnRef> keyColsRef;
    private OlapBuilderDataColumnRef nameColRef;
    private OlapMemberOrderKind orderKind;
    /**
     * Stays NONE unless the form sets another ordering type.
     */
    private OlapMemberOrderByType orderMembersByType = OlapMemberOrderByType.NONE;
    /**
     * May stay null; it is handed to the level as it stands.
     */
    @Nullable
    private OlapBuilderDataColumnRef orderMembersColumnRef;

    /**
     * All three objects take name_dhl as their name. Example: name_dhl "Country" gives dimension
     * Country holding hierarchy Country with one level Country. The hierarchy is marked default
     * and has an All level, using the base hierarchy's default All level and member names. Its
     * fact aggregation type is MEMBER_AND_ANCESTORS. The key column list, name column and ordering
     * settings go to the level as the form holds them.
     */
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
        // The single table id names the data source of the whole dimension.
        dimension.setDataTableId(this.dataTableId);
        dimension.addHierarchy(hierarchy);

        return dimension;
    }
}
