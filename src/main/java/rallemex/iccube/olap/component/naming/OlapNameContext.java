/*
 * Defines the hooks through which names, unique-name changes and member captions of dimensions,
 * hierarchies, levels and members are resolved. The base versions return the supplied name
 * unchanged, report no new unique name and read captions in the JVM default locale. Subclasses
 * override these; only member renaming must always be decided by them.
 */
package rallemex.iccube.olap.component.naming;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyValues;

import java.util.Locale;

public abstract class OlapNameContext {

    public static OlapNameContext DEFAULT_VALUES = new OlapNameContext() {
        @Override
        public boolean isRenamingMember(OlapLevel level) {
            return false;
        }
    };

    /**
     * The caller passes the name it already holds, so returning it unchanged means "no rename".
     */
    public String getDimensionName(OlapDimension dimension, String name) {
        return name;
    }

    public boolean hasNewUniqueName(OlapDimension dimension) {
        return false;
    }

    public String getHierarchyName(OlapHierarchy hierarchy, String name) {
        return name;
    }

    public boolean hasNewUniqueName(OlapHierarchy hierarchy) {
        return false;
    }

    public String getLevelName(OlapLevel level, String name) {
        return name;
    }

    public boolean hasNewUniqueName(OlapLevel level) {
        return false;
    }

    public String getMemberName(OlapMember member, String name) {
        return name;
    }

    /**
     * Uses the JVM default locale rather than any request locale.
     */
    public String getCaption(OlapMemberPropertyValues values) {
        return values.getCaption(Locale.getDefault());
    }

    public abstract boolean isRenamingMember(OlapLevel level);
}
