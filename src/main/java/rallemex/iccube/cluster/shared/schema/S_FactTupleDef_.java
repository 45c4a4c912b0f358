/*
 * Captures, from an OLAP tuple, the fact-indexing members that its members map to. These are split
 * into standard and category members and stored as flat lists of index triples: the tuple member's
 * hierarchy index, the fact member's hierarchy index and the fact member's unique index.
 * Categories also keep their scope and cache id, in step with their triples. forEach later plays
 * these triples back to a visitor, without holding on to the tuple itself.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class S_FactTupleDef_  implements S_FactTupleDef {
    public final String[] __debug_NAME;
    private final S_TupleDimensionalityDef dimensionality;
    private final boolean invalid;
    private final boolean filteredOut;
    private final List<Integer> standardIndices;
    private final List<OlapHierarchyScope> categoryScopes;
    private final List<Long> categoryCacheIds;
    private final List<Integer> categoryIndices;
    private final boolean isMeasure;

    /**
     * The two sets make sure each fact-indexing member is recorded only once, even when several
     * tuple members map to the same one. A member that is neither standard nor category is not
     * recorded.
     */
    public S_FactTupleDef_(IOlapMembers tuple) {
            invalid  = tuple.isInvalid();
            filteredOut  = tuple.isFilteredOut();
            Set<OlapMember> fStandards = new HashSet<>();
            Set<OlapMember> fCategories = new HashSet<>();
            standardIndices = new ArrayList<>();
            isMeasure = tuple.isMeasure();
            categoryScopes = new ArrayList<>();
            categoryCacheIds = new ArrayList<>();
            categoryIndices = new ArrayList<>();
            for(int ii=0; ii<tuple.getMemberCount(); ii++) {
                OlapMember member = tuple.getMember(ii);
                OlapMember fMember = member.getFactIndexingMember();
                S_MemberDefType fMemberType = S_MemberDefType.memberType(fMember);
                if(fMemberType.isStandard()) {
                    if(!fStandards.contains(fMember)) {
                        fStandards.add(fMember);
                        // The triple's first entry comes from the tuple member's own hierarchy,
                        // and the other two come from its fact-indexing member, which can be in a
                        // different hierarchy.
                        standardIndices.add(member.getHierarchy().getTupleDimensionalityIndex());
                        standardIndices.add(fMember.getHierarchy().getTupleDimensionalityIndex());
                        standardIndices.add(fMember.getUniqueHierarchyMemberIndex());
                    }
                } else if (fMemberType.isCategory()) {
                    if(!fCategories.contains(fMember)) {
                        fCategories.add(fMember);
                        // The scope and cache id go in at the same position as the category's
                        // triple, which is what forEach depends on.
                        categoryScopes.add(((OlapAbstractCategoryMember) fMember).getScope());
                        categoryCacheIds.add(((OlapAbstractCategoryMember) fMember).getCacheId());
                        categoryIndices.add(member.getHierarchy().getTupleDimensionalityIndex());
                        categoryIndices.add(fMember.getHierarchy().getTupleDimensionalityIndex());
                        categoryIndices.add(fMember.getUniqueHierarchyMemberIndex());
                    }
                }
            }
        // Always empty here.
        __debug_NAME = new String [] {};
        dimensionality = new S_TupleDimensionalityDef(tuple.getTupleDimensionality());
    }
    @Override
    public boolean isInvalid() {
        return invalid;
    }
    @Override
    public boolean isFilteredOut() {
            return filteredOut;
        }

    @Override
    public S_TupleDimensionality getClusterTupleDimensionality() {
        return dimensionality.getTupleDimensionality();
    }

    /**
     * This is the number of distinct fact members, categories and standard members together.
     */
    @Override
    public int getMemberCount() {
        // Worked example: 2 categories and 1 standard member give 6 + 3 = 9 indices, and 9 / 3 = 3
        // members.
        return (categoryIndices.size() + standardIndices.size()) / 3;
    }
    @Override
    public void forEach(S_FactMemberDefIndices indices) {
        // Categories are visited first, each with its scope and cache id, and then standard
        // members with a null info.
        int categoryCount = categoryIndices.size();
        // three indices per category, but one scope and cache id per category
        for(int ii=0; ii<categoryCount; ) {
            // ii is always at the start of a triple here, so ii / 3 gives the category's position:
            // ii = 3 reads scope 1.
            OlapHierarchyScope scope = categoryScopes.get(ii / 3);
            long cacheId = categoryCacheIds.get(ii / 3);
            int iHierarchyIndex = categoryIndices.get(ii++);
            int hierarchyIndex = categoryIndices.get(ii++);
            int memberIndex = categoryIndices.get(ii++);
            S_FactMemberInfo info = new S_FactMemberInfo(scope, cacheId);
            indices.apply(S_MemberDefType.CATEGORY, iHierarchyIndex, hierarchyIndex, memberIndex, info);
        }
        int standardCount = standardIndices.size();
        for(int ii=0; ii<standardCount; ) {
            int iHierarchyIndex = standardIndices.get(ii++);
            int hierarchyIndex = standardIndices.get(ii++);
            int memberIndex = standardIndices.get(ii++);
            indices.apply(S_MemberDefType.STANDARD, iHierarchyIndex, hierarchyIndex, memberIndex, null);
        }
    }
    @Override
    public boolean isMeasure() {
        return isMeasure;
    }
}
