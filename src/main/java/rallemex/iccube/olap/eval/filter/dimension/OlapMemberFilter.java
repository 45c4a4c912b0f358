/*
 * Contract for filters that decide which members, levels and member properties are visible, and
 * that may replace a hierarchy's default member. Filters can be combined into a chain through
 * addToMemberChain and used as iterator filters.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.common.OlapIdentity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface OlapMemberFilter extends OlapIdentity
{
    IOlapIteratorFilter<OlapMember> asOlapMemberIteratorFilter();

    boolean isAccepting(OlapMember member);

    boolean isAccepting(OlapLevel level);

    /**
     * Delegates to the name-based overload, so implementations usually override only that one.
     */
    default boolean isAccepting(OlapUserDefinedMemberProperty property, OlapLevel level) {
        return isAccepting(property.getName(), level);
    }

    /**
     * By default every property is accepted on every level.
     */
    default boolean isAccepting(String propertyName, OlapLevel level) {
        return true;
    }

    /**
     * Returns null when this filter keeps the hierarchy's own default member.
     */
    @Nullable
    OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy);

    /**
     * Adds this filter's parts to the list; chain implementations add their parts instead of
     * themselves.
     */
    void addToMemberChain(List<OlapMemberFilter> chain);

    /**
     * False by default, so a filter counts as "not filtering" a hierarchy only if it overrides
     * this.
     */
    default boolean isNotFiltering(OlapHierarchy hierarchy) {
        return false;
    }
}
