/*
 * Describes which fact rows a query covers as a tree of AND, OR and NOT nodes, whose leaves are
 * member definitions and whose branches are nested sub-cubes. Trees are built through the
 * constructors and addSubCube, then pruned with asNonEmpty. createBitmapTor walks the tree depth
 * first and turns each node into a bitmap builder of its operation. The members found on each
 * node's list, and on the lists of nested sub-cubes, give the set of hierarchies the cube touches,
 * which getTupleDimensionality computes once and then caches.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdArrays;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapFactory;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTorAnd;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTorNot;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTorOr;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class S_FactSubCube {
    public static enum Operation {
        AND, OR, NOT
    }
    /**
     * Operation that combines this node's member bitmaps and sub-cube bitmaps.
     */
    private final Operation op;
    private final ArrayList<S_FactSubCube> subCubes;
    private final ArrayList<S_MemberDef> members;
    /**
     * Cached hierarchy set. It stays null until getTupleDimensionality first needs it, and it is
     * not final so it can be filled in later.
     */
    private S_BitSetTupleDimensionality tupleDimensionality;
    /**
     * The copy points at the same subCubes and members lists as the source, so adding to one also
     * changes the other.
     */
    protected S_FactSubCube(S_FactSubCube or) {
        this.op = or.op;
        this.subCubes = or.subCubes;
        this.members = or.members;
        this.tupleDimensionality = or.tupleDimensionality;
    }
    public S_FactSubCube(Operation op) {
        this.op = op;
        subCubes = new ArrayList<>();
        members = new ArrayList<>();
    }
    /**
     * A null varargs array gives an empty cube. Members that are not for facts are dropped, just
     * as in addMember.
     */
    public S_FactSubCube(Operation op, S_MemberDef ... members) {
        this.op = op;
        subCubes = new ArrayList<>();
        this.members = new ArrayList<>();
        if(members != null) {
            for(int ii=0; ii<members.length; ii++) {
                S_MemberDef member = members[ii];
                // Members that are not for facts are skipped.
                if(!member.isForFactsSubCube())
                    continue;
                else
                    this.members.add(member);
            }
        }
    }
    public S_FactSubCube(Operation op, S_FactSubCube ... subCubes) {
        this.op = op;
        this.subCubes = new ArrayList<>();
        members = new ArrayList<>();
        if(subCubes != null) {
            for(int ii=0; ii<subCubes.length; ii++) {
                S_FactSubCube subCube = subCubes[ii];
                this.subCubes.add(subCube);
            }
        }
    }
    /**
     * The given lists are kept as they are, not copied, so later adds write into the caller's
     * lists.
     */
    public S_FactSubCube(Operation op, ArrayList<S_FactSubCube> subCubes, ArrayList<S_MemberDef> members) {
        this.op = op;
        this.subCubes = subCubes;
        this.members = members;
    }
    @Nullable
    public S_FactSubCube asNonEmpty() {
        ArrayList<S_FactSubCube> asNonEmptySubCubes = new ArrayList<>();
        for(S_FactSubCube subCube : subCubes) {
            S_FactSubCube asNonEmpty = subCube.asNonEmpty();
            if(asNonEmpty != null)
                asNonEmptySubCubes.add(asNonEmpty);
        }
        if(asNonEmptySubCubes.isEmpty() && members.isEmpty())
            return null;
        else {
            return new S_FactSubCube(op,asNonEmptySubCubes, members);
        }
    }
    /**
     * Maps an operation to a new, empty bitmap builder sized for numberOfRows rows. The default
     * branch is reached only if an operation is added without a matching case here.
     */
    private static OlapBitmapTor.Builder createBitmapTor(Operation op, int numberOfRows) {
        OlapBitmapTor.Builder builder;
        switch(op) {
            case AND:
                builder = new OlapBitmapTorAnd(numberOfRows);
                break;
            case OR:
                builder = new OlapBitmapTorOr(numberOfRows);
                break;
            case NOT:
                builder = new OlapBitmapTorNot(numberOfRows);
                break;
            default:
                throw new RuntimeException("internal error: unexpected operation [" + op + "]");
        }
        return builder;
    }
    /**
     * Only members meant for the fact sub-cube are kept. Any other member is ignored without an
     * error.
     */
    public void addMember(S_MemberDef member) {
        if(!member.isForFactsSubCube())
            return;
        members.add(member);
    }

    /**
     * Keeps the tree shallow. A child with the same operation has its members and children merged
     * into this node, so AND(a) added to AND(b) gives AND(b,a).
     */
    public void addSubCube(S_FactSubCube subCube) {
        if(op == subCube.op) {
            members.addAll(subCube.members);
            subCubes.addAll(subCube.subCubes);
        }
        else if(subCube.op != Operation.NOT && subCube.subCubes.isEmpty() && subCube.members.size() == 1) {
            members.add(subCube.members.get(0));
        }
        else if(subCube.op != Operation.NOT && subCube.members.isEmpty() && subCube.subCubes.size() == 1) {
            subCubes.add(subCube.subCubes.get(0));
        }
        else {
            subCubes.add(subCube);
        }
    }
    /**
     * Builds one bitmap per member, under this node's operation, and adds one bitmap per child by
     * recursion. Members that filterTupleDim already holds are skipped. A member whose bitmap is
     * null adds nothing to the builder.
     */
    public OlapBitmapTor createBitmapTor(@Nullable N_MdxRequestContext context, N_FactBitmapContainer bitmapContainer, @Nullable S_TupleDimensionality filterTupleDim) {
        int numberOfRows = bitmapContainer.getNumberOfRows();
        OlapBitmapTor.Builder builder = createBitmapTor(op, numberOfRows);
        // Cancellation is checked only when mm is a multiple of 1000, starting at mm = 0, so a
        // long member list stops within 1000 steps of a cancel request.
        for(int mm = 0; mm < members.size() && !(mm % 1000 == 0 && context != null && context.isCancelling()); mm++) {
            S_MemberDef memberDef = members.get(mm);
            if(memberDef.isForFactsSubCube() && (filterTupleDim == null || !filterTupleDim.isIn(memberDef))) {
                S_MemberDefType type = memberDef.getFactType();
                if(type == S_MemberDefType.ALL) {
                    builder.add(OlapFactsBitmapFactory.facts_createBitmapAllOnes(numberOfRows));
                }
                else if(type == S_MemberDefType.CATEGORY) {
                    // Category bitmaps are built and looked up through the request context, so a
                    // category member needs a non-null context.
                    if(context == null) {
                        throw new RuntimeException("internal error: missing context for category [" + memberDef + "] (hint: category in permissions)");
                    }
                    S_FactMemberInfo info = memberDef.getInfo();
                    if(info == null)
                        throw new RuntimeException("internal error: missing info for category [" + memberDef + "]");
                    OlapHierarchyScope scope = info.scope;
                    long cacheId = info.cacheId;
                    OlapFactsBitmap cBitmap = context.getOrCreateCategoryBitmap(bitmapContainer, scope, memberDef.getFactHierIdx(), memberDef.getFactMemberIdx(), cacheId);
                    if(cBitmap != null)
                        builder.add(cBitmap);
                }
                else {
                    // Other member types read their prebuilt bitmap from the container.
                    OlapFactsBitmap bitmap = bitmapContainer.getForRead(memberDef);
                    if(bitmap != null)
                        builder.add(bitmap);
                }
            }
        }
        // When a cancel is seen after the member loop, the result is an empty builder of the same
        // operation, and the sub-cubes are not visited.
        if(context != null && context.isCancelling())
            return createBitmapTor(op, numberOfRows).asTor();
        else {
            for(int i=0; i<subCubes.size(); i++) {
                S_FactSubCube subCube = subCubes.get(i);
                builder.add(subCube.createBitmapTor(context, bitmapContainer, filterTupleDim));
            }
            return builder.asTor();
        }
    }
    /**
     * Built lazily on the first call and reused on later calls. The check of the field is made
     * outside the synchronized create method.
     */
    public S_TupleDimensionality getTupleDimensionality() {
        if(tupleDimensionality == null) {
            tupleDimensionality = createTupleDimensionality();
        }
        return tupleDimensionality;
    }
    /**
     * Sets one bit for the hierarchy index of each member, in this node and in every nested
     * sub-cube.
     */
    private synchronized S_BitSetTupleDimensionality createTupleDimensionality() {
        S_BitSetTupleDimensionality bitSet = new S_BitSetTupleDimensionality();
        forEachMember(clusterMemberDef -> bitSet.set(clusterMemberDef.getHierIdx()));
        return bitSet;
    }
    /**
     * Visits the sub-cubes first, depth first, and then this node's own members.
     */
    private void forEachMember(CdAction<S_MemberDef> action) {
        for(int i=0; i < subCubes.size(); i++) {
            S_FactSubCube clusterFactSubCube = subCubes.get(i);
            clusterFactSubCube.forEachMember(action);
        }
        for(int i=0; i<members.size(); i++) {
            action.apply(members.get(i));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so an instance of a subclass never equals an
        // S_FactSubCube.
        if (o == null || getClass() != o.getClass()) return false;
        S_FactSubCube that = (S_FactSubCube) o;
        return op == that.op
                && CdArrays.equals(this.members, that.members)
                && CdArrays.equals(this.subCubes, that.subCubes);
    }

    @Override
    public int hashCode() {
        int result = op.hashCode();
        result = 31 * result + subCubes.hashCode();
        result = 31 * result + members.hashCode();
        return result;
    }
}
