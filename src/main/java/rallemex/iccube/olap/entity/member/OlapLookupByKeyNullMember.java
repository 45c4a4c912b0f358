/*
 * A terminal member that stands for a lookup by key that found nothing: it belongs to a hierarchy
 * but has no level, parent, key value or data handler of its own. It reports itself as MDX null,
 * and its name and text are the level name with "-null" appended.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Beware : OlapLookupByKeyNullMember instances are never linked to their parent</p>
 */
public class OlapLookupByKeyNullMember extends OlapTerminalMember {

    /**
     * Cached for all instances and computed on the first shallowSizeOf call; -1 means not computed
     * yet.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final OlapHierarchy hierarchy;

    protected OlapLookupByKeyNullMember(OlapHierarchy hierarchy) {
        // Level, parent, name, key and properties are all passed as null.
        super(null, null, null, null, null);
        this.hierarchy = hierarchy;
        // The unique index is taken here, once the hierarchy is set.
        setUniqueHierarchyIndex(hierarchy.getNextUniqueMemberIndex());
    }

    /**
     * The hierarchy is not set yet while the superclass constructor runs.
     */
    @Override
    protected int getNextHierarchyMemberIndex() {
        return -1;
    }

    @Override
    protected long shallowSizeOf() {
        // Measures one instance and reuses that size for every instance.
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    protected boolean useDataHandler() {
        // Member data is served by the overrides below rather than by a data handler.
        return false;
    }

    /**
     * The parent is ignored, so getParent stays null even when a caller assigns one.
     */
    @Override
    protected void setParent(OlapMember parent) {
    }

    @Nullable
    @Override
    public OlapMember getParent() {
        return null;
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        // The result is the level name followed by "-null", e.g. a level named "City" gives
        // "City-null".
        return getLevelNameX() + "-null";
    }

    @Override
    public OlapMemberKey getKey() {
        // Uses the shared no-value key in place of a real key.
        return OlapNoValueMemberKey.INSTANCE;
    }

    @Override
    public Comparable getKeyValue() {
        return OlapNoValueMemberKey.INSTANCE;
    }

    @Override
    protected boolean wantsAddToParent() {
        // Keeps the member out of any parent's children.
        return false;
    }

    @Override
    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    @Override
    public boolean isMdxNull() {
        return true;
    }

    @Override
    public String toString() {
        return getLevelNameX() + "-null";
    }
}
