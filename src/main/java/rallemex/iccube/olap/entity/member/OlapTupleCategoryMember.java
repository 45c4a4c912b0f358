/*
 * A category member that stands for a single tuple. Its name joins the default names of the
 * tuple's members with hyphens. Its tuple iterator yields just that tuple, and it has no sub-cube.
 * Scope comes from the parent category member, and touch is forwarded to each member of the tuple.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

/**
 * Category member over a single tuple
 */
public class OlapTupleCategoryMember extends OlapAbstractCategoryMember {
    /**
     * Static size cache; -1 means not measured, and the first measurement is reused by every
     * instance.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final OlapTuple underlying;

    protected OlapTupleCategoryMember(@Nullable OlapEngineSessionContext session, @Nullable OlapEngineRequestContext request, OlapMember parent, OlapTuple underlying) {
        // The name is built by a static helper because it must be passed to the super constructor
        // before the field can be set.
        super(session, request, parent, getNewName(underlying));
        this.underlying = underlying;
    }

    @Override
    protected long shallowSizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    public OlapHierarchyScope getScope() {
        // Assumes the parent is a category member; any other parent throws ClassCastException.
        OlapAbstractCategoryMember parent = (OlapAbstractCategoryMember) getParent();
        return parent.getScope();
    }

    private static String getNewName(OlapTuple underlying) {
        StringBuilder builder = new StringBuilder();

        // E.g. members named "2024" and "Paris" give "2024-Paris"; a tuple with no members gives
        // "".
        for (int i = 0; i < underlying.getMemberCount(); i++) {
            OlapMember member = underlying.getMember(i);

            if (0 != i) {
                builder.append("-");
            }

            builder.append(member.getName(OlapNameContext.DEFAULT_VALUES));
        }

        return builder.toString();
    }

    @Override
    public OlapIterator<? extends OlapTuple> getTupleIterator() {
        // Each call returns a new single-element iterator over the same tuple.
        return OlapIteratorFactory.singleton(underlying);
    }

    @Override
    public @Nullable OlapSubCubeEntity getSubCube() {
        return null;
    }

    @Override
    public void touch() {
        // Touches each member of the tuple in order.
        int memberCount = underlying.getMemberCount();

        for (int ii = 0; ii < memberCount; ii++) {
            OlapMember member = underlying.getMember(ii);
            member.touch();
        }
    }
}
