/*
 * Keeps, per dimension, the list of no-base members linked to each base member. Links are
 * collected in a hash map of lists, then trimToSize turns each dimension's map into an array
 * indexed by the base member's unique hierarchy member index. The calls must come in this order:
 * every addLink first, then trimToSize, and only then lookups. Before trimToSize a lookup throws,
 * and after it the hash map is gone.
 */
package rallemex.iccube.builder;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public
class OlapBuilderBaseMemberToMemberMap {

    /**
     * Holds the links of one dimension, first in a growable map, then in a compact array once
     * adding is finished.
     */
    private static
    class LinkHolder {

        /**
         * Set to null by onFinishAdding, which marks the switch from adding to lookup.
         */
        private Map<OlapMember, ArrayList<OlapMember>> baseMemberToMemberMap = new HashMap<>();

        /**
         * Indexed by the base member's unique hierarchy member index; a null slot means no links.
         */
        private OlapMember[][] memberAsArray;

        public
        void addLink(
                OlapMember baseMember,
                OlapMember noBaseMember
        ) {
            ArrayList<OlapMember> noBaseMembers = baseMemberToMemberMap.get(baseMember);
            if (noBaseMembers == null) {
                noBaseMembers = new ArrayList<>();
                baseMemberToMemberMap.put(baseMember, noBaseMembers);
            }
            // Duplicates are kept, so adding the same pair twice lists the no-base member twice.
            noBaseMembers.add(noBaseMember);
        }

        @Nullable
        public
        OlapMember[] get(OlapMember baseMember) {
            // Lookups are allowed only after onFinishAdding has dropped the map.
            if (baseMemberToMemberMap != null) {
                throw new CdShouldNotBeHereProgrammingException();
            }
            if (memberAsArray != null) {
                // Returns the slot as stored, so a base member with no links gives null.
                OlapMember[] noBaseMembers = memberAsArray[baseMember.getUniqueHierarchyMemberIndex()];
                return noBaseMembers;
            }
            return null;
        }

        public
        void onFinishAdding() {
            if (baseMemberToMemberMap != null  &&  ! baseMemberToMemberMap.isEmpty()) {
                // Put inside a simple array
                OlapMember aBaseMember = baseMemberToMemberMap.keySet().iterator().next();
                // The size comes from the hierarchy of one arbitrary key. Every key's unique
                // member index must therefore fit below that hierarchy's current member index + 1.
                memberAsArray = new OlapMember[aBaseMember.getHierarchy().getCurrentMemberIndex() + 1][];
                for (Map.Entry<OlapMember, ArrayList<OlapMember>> entry : baseMemberToMemberMap.entrySet()) {
                    ArrayList<OlapMember> memberArrayList = entry.getValue();
                    memberAsArray[entry.getKey().getUniqueHierarchyMemberIndex()] = memberArrayList.toArray(new OlapMember[memberArrayList.size()]);
                    // Releases each list once it has been copied into the array.
                    entry.setValue(null);
                }
            }
            // Nulled even when empty, so an empty holder still switches to lookup mode and returns
            // null.
            baseMemberToMemberMap = null;
        }
    }

    ///////////////////////////////////////////


    private final Map<OlapDimension, LinkHolder> map = new HashMap<>();

    public
    void addLink(
            OlapMember baseMember,
            OlapMember noBaseMember
    ) {
        // Holders are grouped by the base member's dimension, and lookups use the same key.
        LinkHolder linkHolder = map.get(baseMember.getDimension());
        if (linkHolder == null) {
            linkHolder = new LinkHolder();
            map.put(baseMember.getDimension(), linkHolder);
        }
        linkHolder.addLink(baseMember, noBaseMember);
    }

    @Nullable
    public
    OlapMember[] lookupNoBaseMembers(OlapMember baseMember) {
        LinkHolder linkHolder = map.get(baseMember.getDimension());
        return linkHolder == null ? null : linkHolder.get(baseMember);
    }

    public
    void trimToSize() {
        for (LinkHolder linkHolder : map.values()) {
            // Finishes every dimension holder. Must run before lookupNoBaseMembers.
            linkHolder.onFinishAdding();
        }
    }

    public
    void clear() {
        map.clear();
    }
}
