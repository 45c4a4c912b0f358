/*
 * Collects the members resolved for one data-view link. For RANGE_FROM_TO links a HashSet drops
 * duplicates; for other links an ArrayList keeps insertion order and duplicates.
 */
package rallemex.iccube.builder.model.builders.facts.cache;

import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

public class N_FactPageMembers {
    public static final int MAX_SIZE = 8192;
    private final Collection<OlapMember> members;

    public N_FactPageMembers(final IOlapBuilderDataViewLinksDef link) {
        final boolean rangeFromTo = link.getType() == OlapBuilderDataViewLinksType.RANGE_FROM_TO;
        this.members = rangeFromTo ? new HashSet<>() : new ArrayList<>();
    }

    public int size() {
        return members.size();
    }

    /**
     * The check is inclusive, so addMember still accepts an add at size 8192. The collection can
     * therefore reach 8193 members, after which isValid is false and every later add is ignored.
     */
    public boolean isValid() {
        return members.size() <= MAX_SIZE;
    }

    public void addMember(final OlapMember member) {
        if (isValid()) {
            members.add(member);
        }
    }

    public void forEachMember(final Consumer<OlapMember> action) {
        members.forEach(action);
    }
}
