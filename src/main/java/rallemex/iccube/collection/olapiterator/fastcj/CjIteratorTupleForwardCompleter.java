/*
 * Fills position j of a member combination with the base-level member that owns the attribute
 * member at position i, by a reverse lookup table. build fills that table from the base list j and
 * then checks it against the attribute list i. It returns null when a base member has no attribute
 * member, when two base members share one, or when an attribute member of list i has no base
 * member.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.utils.CdArrayUtils;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

import it.unimi.dsi.fastutil.ints.IntArrayList;

public class CjIteratorTupleForwardCompleter implements ICjIteratorTupleCompleter {

    public final int i;
    public final int j;
    /**
     * Indexed by an attribute member's data handler index; each value is the owning base member's
     * data handler index plus one, so 0 means no owner.
     */
    private final IntArrayList list;
    private final OlapLevel baseLevel;

    public CjIteratorTupleForwardCompleter(IntArrayList list, int i, int j, OlapLevel baseLevel) {
        this.list = list;
        this.i = i;
        this.j = j;
        this.baseLevel = baseLevel;
    }

    @Override
    public boolean complete(OlapMember[] currCombination) {
        OlapMember attrMember = currCombination[i];
        int baseIdx = list.getInt(attrMember.getDataHandlerIdx());
        // Subtracting one undoes the shift stored by build, e.g. base index 4 is stored as 5 and
        // read back as 4.
        OlapMember jMember = baseLevel.getDataHandler().getMember(baseIdx - 1);
        if (jMember == null) {
            return false;
        }
        currCombination[j] = jMember;
        return true;
    }

    @Override
    public String log() {
        return j + " (" + i + ")";
    }

    public static CjIteratorTupleForwardCompleter build(int i, int j, CjFastListBaseIterator attriI, CjFastListBaseIterator baseIterJ) {
        OlapHierarchy hierI = attriI.getOlapHierarchy();
        // m : idx d'un membre de i, valeur : idx d'un membre de base
        var list = new IntArrayList();
        for (int k = 0; k < baseIterJ.tupleList.size(); k++) {
            var baseMember = (OlapMember) baseIterJ.tupleList.get(k);
            var attributeMember = baseMember.getAttributeMember(hierI);
            if (attributeMember == null) {
                return null;
            }
            int aIdx = attributeMember.getDataHandlerIdx();
            CdArrayUtils.resizeIfNeeded(list, aIdx + 1);
            // A non-zero slot means another base member already maps to this attribute member, so
            // the mapping is not one-to-one and no completer is built.
            if (list.getInt(aIdx) != 0) {
                return null;
            }
            list.set(aIdx, baseMember.getDataHandlerIdx() + 1);
        }
        for (int k = 0; k < attriI.tupleList.size(); k++) {
            var attrMember = ((OlapMember) attriI.tupleList.get(k));
            // Every attribute member of list i needs an owner, since a 0 entry would make complete
            // look up index -1.
            if (attrMember.getDataHandlerIdx() >= list.size() || list.getInt(attrMember.getDataHandlerIdx()) == 0) {
                return null;
            }
        }
        list.trim();
        return new CjIteratorTupleForwardCompleter(list, i, j, baseIterJ.getOlapLevel());
    }
}
