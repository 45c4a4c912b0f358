/*
 * Gives fact-table code a debug flag, lookup of context members, member iteration by dimension,
 * hierarchy and level, cached scalars by key, and column and measure indices by name. It also
 * provides the fact columns, two aggregators and quick-null values for int, long, double and
 * float.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.olap.entity.member.IOlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.aggregator.ISumAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import org.jetbrains.annotations.Nullable;

public interface IFactTableContext {
    boolean isDebug();

    @Nullable
    IOlapMember getContextMember(String memberName);

    void forEachMember(String dimensionName, String hierarchyName, String levelName, MemberAction action);

    /**
     * Leaves out the hierarchy and level names by passing null for both to the three-name form,
     * which must accept null for them.
     */
    default void forEachMember(String dimensionName, MemberAction action) {
        forEachMember(dimensionName, null, null, action);
    }

    /**
     * Leaves out only the level name, passing null for it to the three-name form.
     */
    default void forEachMember(String dimensionName, String hierarchyName, MemberAction action) {
        forEachMember(dimensionName, hierarchyName, null, action);
    }

    /**
     * May return null when nothing is cached under the key, so callers must check the result.
     */
    @Nullable
    OlapScalarEntity getFromCache(String cacheKey);

    int getFromColumnName(String columnName);

    int getFromMeasureName(String measureName);

    boolean columnNameExists(String name);

    boolean measureNameExists(String name);

    OlapScalarEntityFactColumn[] getAllColumns();

    OlapScalarEntityFactColumn getColumn(Integer key);

    ISumAggregator hpAggregator(); // TODO: faut faire mieux

    ISumAggregator defaultAggregator(); // TODO: faut faire mieux

    int getQuickNullInteger();

    long getQuickNullLong();

    double getQuickNullDouble();

    float getQuickNullFloat();

    @FunctionalInterface
    interface MemberAction {
        void onMember(IOlapMember member);
    }
}
