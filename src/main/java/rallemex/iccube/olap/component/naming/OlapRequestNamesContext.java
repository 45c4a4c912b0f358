/*
 * Name context for a single request. It leaves every dimension, hierarchy, level and member name
 * unchanged and never renames members. It reports every dimension, hierarchy and level as having a
 * new unique name, and reads captions in the locale it was built with.
 */
package rallemex.iccube.olap.component.naming;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyValues;

import java.util.Locale;

public final class OlapRequestNamesContext extends OlapNameContext {

    /**
     * Locale used for captions instead of the JVM default.
     */
    private final Locale locale;

    public OlapRequestNamesContext(Locale locale) {
        this.locale = locale;
    }

    @Override
    public boolean isRenamingMember(OlapLevel level) {
        return false;
    }

    @Override
    public String getDimensionName(OlapDimension dimension, String name) {
        return name;
    }

    @Override
    public String getHierarchyName(OlapHierarchy hierarchy, String name) {
        return name;
    }

    @Override
    public String getLevelName(OlapLevel level, String name) {
        return name;
    }

    @Override
    public String getMemberName(OlapMember member, String name) {
        return name;
    }

    /**
     * Returns true for every level, unlike the base class, which returns false. The dimension and
     * hierarchy overloads below do the same.
     */
    @Override
    public boolean hasNewUniqueName(OlapLevel level) {
        return true;
    }

    @Override
    public boolean hasNewUniqueName(OlapDimension dimension) {
        return true;
    }

    @Override
    public boolean hasNewUniqueName(OlapHierarchy hierarchy) {
        return true;
    }

    /**
     * The caption is taken in the request's locale, so two requests with different locales can see
     * different captions for the same member.
     */
    @Override
    public String getCaption(OlapMemberPropertyValues values) {
        return values.getCaption(locale);
    }
}
