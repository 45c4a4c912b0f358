package rallemex.iccube.authorization.permissions.filter.dimension;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.IOlapHierarchyFilter;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract implementation of {@link IOlapHierarchyFilter} that holds the hierarchy and its optional redefined default member. <br>
 * Those are immutable.
 */
public abstract class OlapRoleHierarchyFilter implements IOlapHierarchyFilter {
    private final OlapHierarchy hierarchy;

    /**
     * Redefined default member if any
     */
    @Nullable
    private final OlapMember defaultMember;

    /**
     * Both values are fixed at construction; a null default member means the hierarchy default is
     * kept.
     */
    public OlapRoleHierarchyFilter(OlapHierarchy hierarchy, @Nullable OlapMember defaultMember) {
        this.hierarchy = hierarchy;
        this.defaultMember = defaultMember;
    }

    @Override
    public OlapHierarchy getHierarchy() {
        return this.hierarchy;
    }

    @Override
    @Nullable
    public OlapMember getRedefinedDefaultMember() {
        return this.defaultMember;
    }

    /**
     * Guards against a member from another hierarchy, whose index would be looked up in the wrong
     * bitmap by subclasses.
     */
    public boolean isAcceptingMember(OlapMember member) {
        if (this.hierarchy != member.getHierarchy())
            throw new CdShouldNotBeHereProgrammingException();

        return this.isAccepting(member);
    }

    /**
     * Check whether the given {@link OlapMember} is accepted.
     *
     * @param member The member whose hierarchy is managed by this filter.
     * @return true if the member must be accepted, false if it must be denied.
     */
    @Override
    abstract public boolean isAccepting(OlapMember member);

    /**
     * Collects the whole selection into a list, starting from reset so a partly consumed iterator
     * is read from its first member.
     */
    protected static List<? extends OlapMember> toList(OlapIterator<? extends OlapMember> selection) {
        var tuples = new ArrayList<OlapMember>();

        selection.reset();

        var tuple = (OlapMember) null;
        // A null from next() marks the end of the iteration.
        while ((tuple = selection.next()) != null)
            tuples.add(tuple);

        return tuples;
    }
}
