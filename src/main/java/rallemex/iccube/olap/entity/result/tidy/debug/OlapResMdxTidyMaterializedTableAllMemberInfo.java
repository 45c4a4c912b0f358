/*
 * Takes a snapshot of one all-member of a members column at a given index. The static create
 * method gathers the locale, naming context, visual-totals manager, calculated-member manager and
 * schema-permissions dimension filter from the result. It asks the column for each value at that
 * index and passes the results to the constructor. The column supplies every field except the
 * level. The level comes from the member's own level through the level info factory.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderMembersColumn;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsManager;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableAllMemberInfo {

    /**
     * Position of the all-member within the column. create passes the same value to every column
     * lookup.
     */
    public final int                                     index;
    public final String                                  name;
    public final String                                  caption;
    public final String                                  uniqueName;
    public final int                                     childrenCount;
    /**
     * The key may be null, as may the format string below, when the column supplies none.
     */
    @Nullable
    public final Object                                  key;
    public final OlapResMdxTidyMaterializedTableMembersInfoLevel  level;
    @Nullable
    public final String                               formatString;

    public OlapResMdxTidyMaterializedTableAllMemberInfo(final int index,
                                                        final String name, final String caption, final String uniqueName, final int childrenCount,
                                                        @Nullable final Object key, final OlapResMdxTidyMaterializedTableMembersInfoLevel level,
                                                        @Nullable final String formatString) {
        this.index = index;
        this.name = name;
        this.caption = caption;
        this.uniqueName = uniqueName;
        this.childrenCount = childrenCount;
        this.key = key;
        this.level = level;
        this.formatString = formatString;
    }

    public static OlapResMdxTidyMaterializedTableAllMemberInfo create(final OlapResMdxTidyTable result,
                                                                      final OlapResMdxTidyBuilderMembersColumn column,
                                                                      final int allMemberIndex) {
        // The member object is fetched only to reach its level. All other values come from the
        // column by index.
        final OlapMember all = column.getAllMember(allMemberIndex);
        final Locale locale = result.getLocale();
        final OlapNameContext nameContext = result.getNameContext();
        final OlapMemberPropertyEvalContext mContext = result.getMemberPropertyEvalContext();
        // The visual-totals manager comes from the member-property evaluation context, not
        // directly from the result.
        final OlapVisualTotalsManager visualTotalManager = mContext.getVisualTotalManager();
        final OlapCalculatedMemberManager calcMemberManager = result.getCalcMemberManager();
        final OlapMemberFilter filter = result.getSchemaPermissionsDimensionFilter();

        final String name = column.getName(nameContext, allMemberIndex);
        // The caption lookup also receives the locale and the visual-totals manager, unlike the
        // name and unique-name lookups.
        final String caption = column.getCaption(locale, nameContext, visualTotalManager, allMemberIndex);
        final String uniqueName = column.getUniqueName(nameContext, allMemberIndex);
        // The child count depends on the calculated-member manager and on the schema-permissions
        // dimension filter taken from the result.
        final int childrenCount = column.getChildrenCount(calcMemberManager, filter, allMemberIndex);
        final Object key = column.getKey(allMemberIndex);
        // The false flag is forwarded as given to the level info factory, which decides what it
        // means.
        final OlapResMdxTidyMaterializedTableMembersInfoLevel level = OlapResMdxTidyMaterializedTableMembersInfoLevel
                .create(result, all.getLevel(), false);
        final String formatString = column.getFormatString(allMemberIndex);

        return new OlapResMdxTidyMaterializedTableAllMemberInfo(allMemberIndex, name, caption, uniqueName, childrenCount, key, level, formatString);
    }


}
