/*
 * Terminal member marking another member as filtered out. It wraps the underlying member, takes
 * its parent, name, key and key value from it, and reports isFilteredOut() as true.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.component.naming.OlapNameContext;

import org.jetbrains.annotations.Nullable;

public class OlapFilteredOutMember extends OlapTerminalMember {
    private static long SHALLOW_SIZE_OF = -1;

    private final OlapMember underlying;

    protected OlapFilteredOutMember(OlapMember underlying) {
        // Built with no context, name, key or property values; those values are read from the
        // underlying member through the getters below.
        super(null, underlying.getLevel(), underlying.getParent(), null, null);
        this.underlying = underlying;
    }

    @Override
    protected long shallowSizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    protected boolean useDataHandler() {
        return false;
    }

    /**
     * Ignored, so the parent always follows the underlying member.
     */
    @Override
    protected void setParent(OlapMember parent) {
        // nope
    }

    @Override
    @Nullable
    public OlapMember getParent() {
        return underlying.getParent();
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return underlying.getName(nameContext);
    }

    @Override
    public OlapMemberKey getKey() {
        return underlying.getKey();
    }

    @Override
    public Comparable getKeyValue() {
        return underlying.getKeyValue();
    }

    @Override
    protected boolean wantsAddToParent() {
        return false;
    }

    @Override
    public boolean isFilteredOut() {
        return true;
    }

    @Override
    public String toString() {
        // For example, an underlying member printing as X prints here as "X [filtered-out]".
        return underlying.toString() + " [filtered-out]";
    }
}
