/*
 * Tests whether tuples could form a full crossjoin by collecting the distinct members at each
 * position and comparing the product of those counts with the number of tuples. Example:
 * (a,x),(a,y),(b,x),(b,y) gives 2*2 = 4 for 4 tuples, so true; without (b,y) it is 4 against 3, so
 * false.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.HashSet;
import java.util.Set;

public abstract class OlapTupleSetHelper {

    public static boolean isCrossjoin( final Iterable<? extends OlapTuple> tuples ) {
        Set<OlapMember> members[] = null;
        int tuplesSize = 0;
        for( OlapTuple tuple : tuples ) {
            tuplesSize++;

            final int mcount = tuple.getMemberCount();
            // The first single-member tuple reached returns true at once, without looking at the
            // rest.
            if( mcount == 1 ) { //==> May be crossjoin
                return true;
            } else if( members == null ) {
                // The per-position member sets are sized from the first multi-member tuple.
                members = new Set[mcount];
                for( int idx = 0; idx < members.length; idx++ ) {
                    members[idx] = new HashSet<OlapMember>();
                }
            }

            for( int idx = 0; idx < mcount; idx++ ) {
                final OlapMember member = tuple.getMember( idx );
                members[idx].add( member );
            }
        }

        if( members == null ) {
            // No tuples at all counts as a crossjoin.
            return true;
        }

        int count = 1;
        for( Set<OlapMember> member : members ) {
            count *= member.size();
        }

        // Duplicate tuples raise tuplesSize but not the member sets, so (a,x),(a,x) gives 1
        // against 2 and returns false.
        return count == tuplesSize;
    }
}
