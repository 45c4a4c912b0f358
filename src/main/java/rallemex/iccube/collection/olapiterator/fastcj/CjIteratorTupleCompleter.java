/*
 * Fills position j of a member combination with the attribute member, in hierarchy hierJ, of the
 * member at position i.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

public class CjIteratorTupleCompleter implements ICjIteratorTupleCompleter {

    public final int i;
    public final int j;
    private final OlapHierarchy hierI;
    private final OlapHierarchy hierJ;


    public CjIteratorTupleCompleter(int i, int j, OlapHierarchy hierI, OlapHierarchy hierJ) {
        this.i = i;
        this.j = j;
        this.hierI = hierI;
        this.hierJ = hierJ;
    }

    /**
     * @return true if ok
     */
    @Override
    public boolean complete(OlapMember[] currCombination) {
        // If the member at i has no attribute member in hierJ, false is returned and position j is
        // left unchanged.
        var baseMember = currCombination[i];
        var jMember = baseMember.getAttributeMember(hierJ);
        if (jMember == null) {
            baseMember.getAttributeMember(hierJ);
            return false;
        }
        currCombination[j] = jMember;
        return true;
    }

    @Override
    public String log() {
        // For example i = 2 and j = 5 gives "5 (2)".
        return j + " (" + i + ")";
    }
}
