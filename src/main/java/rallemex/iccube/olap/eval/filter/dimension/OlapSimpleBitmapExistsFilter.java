/*
 * Exists check on a tuple that uses member bitmaps and, optionally, same-hierarchy member lists.
 * The same-hierarchy test runs first when any entries are present. Then, for each Duo, the Duo's
 * bitmap is ANDed with the exist bitmaps of the tuple's members from that dimensionality. Any
 * empty intersection rejects the tuple, and a tuple is accepted only if every step passes.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.common.collection.CdSortedList;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.tor.IBitmapAndTor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapSimpleBitmapExistsFilter implements IOlapSimpleExistsFilter
{
    /**
     * Bitmap checks; all of them must give a non-empty intersection.
     */
    private final List<Duo>                                           existList;
    /**
     * Dimensionality index to the allowed filter members. Null when the map given was null or
     * empty, so that check is skipped.
     */
    @Nullable
    protected final Set<Map.Entry<Integer, CdSortedList<OlapMember>>> sameHierarchy;

    public OlapSimpleBitmapExistsFilter(List<Duo> existList,
                                        @Nullable Map<Integer, CdSortedList<OlapMember>> sameHierarchy)
    {
        this.existList = existList;
        this.sameHierarchy = sameHierarchy == null || sameHierarchy.isEmpty()
                             ? null
                             : sameHierarchy.entrySet();
    }
    
    @Override
    public boolean isAccepting(IOlapTuple tuple) 
    {
        // Runs first; if it fails, no bitmap work is done.
        if (sameHierarchy != null) {
            if (!doAcceptSameHierarchy(tuple))
                return false;
        }

        Duo duo;
        OlapBitmap bitmap;
        int dimDimensionalityIndex;
        IBitmapAndTor andTor;
        OlapMember member;

        for (int i = 0; i < existList.size(); i++) {
            duo = existList.get(i);

            bitmap = duo.bitmap;
            dimDimensionalityIndex = duo.dimDimensionality;
        
            // A new AND accumulator for each Duo, so results never leak between Duos.
            andTor = OlapBitmapAggregation.createOlapBitmapAndtor();
            andTor.addForAnd(bitmap);
        
            // Example: for a Duo with dimensionality 3 and tuple members from dimensions 1 and 3,
            // only the second member's bitmap joins the AND. If no member matches, only the Duo
            // bitmap is tested.
            for (int j = 0, memberCount = tuple.getMemberCount(); j < memberCount; j++) 
            {
                member = tuple.getMember(j);
                
                if (member.getDimension().getDimensionalityIndex() 
                      == 
                    dimDimensionalityIndex) 
                {
                    andTor.addForAnd(member.getBaseMemberBitmap4Exist());
                }
            }
            
            // An empty intersection means no base rows exist for this combination, so the tuple is
            // rejected.
            if (andTor.isEmpty()) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Each entry needs the tuple's member at that dimensionality to match at least one listed
     * member; one entry with no match rejects. An entry with an empty list therefore always
     * rejects.
     */
    protected boolean doAcceptSameHierarchy(IOlapTuple tuple) {
        CdSortedList<OlapMember> value;
        OlapMember tupleMember;
        OlapMember filterMember;
        boolean accepts;

        for (Map.Entry<Integer, CdSortedList<OlapMember>> entry : sameHierarchy) {
            value = entry.getValue();
            tupleMember = tuple.getMemberByDimensionality(entry.getKey());
            
            accepts = false;
            
            for (int i = 0; i < value.size(); i++) {
                filterMember = value.get(i);
                
                // Stops at the first match, since one is enough for this entry.
                if (matchForExistsSameHierarchy(filterMember, tupleMember)) {
                    accepts = true;
                    
                    break;
                }
            }
            
            if (!accepts) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calculated members on either side always match. Otherwise the two members must lie on the
     * same branch, as isSameBranch decides.
     */
    protected boolean matchForExistsSameHierarchy(OlapMember filterMember,
                                                  OlapMember tupleMember)
    {
        if (!tupleMember.isCalculated() && !filterMember.isCalculated()) {
            return filterMember.isSameBranch(tupleMember);
        }

        return true;
    }

    /**
     * Pairs a dimension's dimensionality index with the bitmap that tuple members of that
     * dimension are ANDed against.
     */
    public static class Duo {
        final int dimDimensionality;
        final OlapBitmap bitmap;

        public Duo(int dimDimensionality, OlapBitmap bitmap) {
            this.dimDimensionality = dimDimensionality;
            this.bitmap = bitmap;
        }
    }
}
