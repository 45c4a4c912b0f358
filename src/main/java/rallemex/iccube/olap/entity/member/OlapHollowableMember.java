/*
 * A member that can be "fact hollow": it can hold a second member that stands in for it when facts
 * are indexed, and getFactIndexingMember follows that chain until it reaches a member that defines
 * none. setFactIndexingMember records the link only when the hierarchy allows hollow members and
 * the member is not the All member. removeFactHollow undoes the link in three places: the builder
 * context, the field and the data handler entry at this member's index.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OlapHollowableMember extends OlapMember {
    /**
     * Null means this member is not fact hollow and indexes its own facts.
     */
    private OlapMember factIndexingMember;

    protected OlapHollowableMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name,
        @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues memberProperties) {
        super(context, level, parent, name, key, memberProperties);
    }

    protected OlapHollowableMember(IOlapMemoryLevelMember dataHandler, int dataHandlerIdx, int uniqueHierarchyMemberIndex) {
        super(dataHandler, dataHandlerIdx, uniqueHierarchyMemberIndex);
    }


    @Override
    public boolean isFactHollow() {
        return factIndexingMember != null;
    }

    @Nullable
    @Override
    public final OlapMember getDefinedFactIndexingMember() {
        // A stored member backed by a data handler is not returned as stored: its handler's
        // refreshForOnTheFly result is returned instead.
        if (factIndexingMember != null && factIndexingMember.useDataHandler()) {
            IOlapMemoryLevelMember fIDataHandler = factIndexingMember.dataHandler;
            return fIDataHandler.refreshForOnTheFly(factIndexingMember);
        }
        return factIndexingMember;
    }

    @Override
    public final void setDefinedIndexingMember(OlapMember member) {
        this.factIndexingMember = member;
    }

    @NotNull
    @Override
    public OlapMember getFactIndexingMember() {
        OlapMember factIndexingMember = getDefinedFactIndexingMember();
        // Resolves the chain recursively, e.g. A defines B and B defines C, C defines none: A and
        // B both resolve to C.
        return factIndexingMember == null ? this : factIndexingMember.getFactIndexingMember();
    }


    protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
        // Passing an All member is treated as a programming error.
        if (member.isAll()) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        // When the hierarchy does not allow hollow members, the call is silently ignored.
        if (mightBeFactHollow()) {
            setDefinedIndexingMember(member);
        }
    }

    void removeFactHollow(OlapBuilderContext context) {
        // Does nothing when no link is set or when no context is given.
        if (this.factIndexingMember != null && context != null) {
            // The context is notified while the old indexing member is still known, before the
            // field and the data handler entry are cleared.
            context.onRemoveHollow(this, this.factIndexingMember);
            this.factIndexingMember = null;
            dataHandler.removeFactIndexingMember(dataHandlerIdx);
        }
    }


    protected boolean mightBeFactHollow() {
        return getHierarchy().mightBeFactHollow() && !isAll();
    }
}
