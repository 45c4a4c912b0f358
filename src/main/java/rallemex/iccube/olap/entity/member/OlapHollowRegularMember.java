/*
 * Regular member on a level that has a hollow level. As children from the main hierarchy are
 * added, it records their shared ancestor at the hollow level as its base member, and it forwards
 * fact indexing to that member. It reports itself as both fact hollow and structurally fact
 * hollow.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapHollowRegularMember extends OlapNoBaseRegularMember {
    private static long SHALLOW_SIZE_OF = -1;

    /**
     * Set by addLinkToMainMember; null until the first child has been linked.
     */
    private OlapMember baseMember;

    protected OlapHollowRegularMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertiesValues) {
        super(context, level, parent, name, key, propertiesValues);
    }

    @Override
    protected long shallowSizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    protected boolean mightBeHollow() {
        return false;
    }

    @Override
    public OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
        super.addBaseHierarchyChild(context, mainHierChild);
        addLinkToMainMember(mainHierChild);
        return mainHierChild;
    }

    @Override
    public void addLinkToMainMember(OlapMember mainHierChild) {
        // The first link sets baseMember. Each later link must resolve to an equal ancestor, or
        // CdShouldNotBeHereProgrammingException is thrown.
        OlapMember matchingMember = mainHierChild.getAncestor(getLevel().getHollowLevel());
        if (baseMember != null) {
            if (!OlapMember.equal(matchingMember, baseMember)) {
                // every child must lead to the same ancestor at the hollow level
                throw new CdShouldNotBeHereProgrammingException();
            }
        }
        baseMember = matchingMember;
    }

    @Override
    @NotNull
    public OlapMember getFactIndexingMember() {
        // Precondition: at least one child has been linked, because baseMember is null until then.
        return baseMember.getFactIndexingMember();
    }

    @Override
    public boolean isFactHollow() {
        return true;
    }

    @Override
    public boolean isStructuralFactHollow() {
        return true;
    }

    /**
     * Left empty; for this class the hollow link is kept by addLinkToMainMember instead.
     */
    @Override
    void handleFactHollowOnAddChild(OlapBuilderContext context, OlapMember child) {
        // nothing to do
    }
}
