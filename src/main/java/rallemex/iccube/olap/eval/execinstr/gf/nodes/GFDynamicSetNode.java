/*
 * Builds a set at evaluation time from a list of item nodes. Each item is executed in order and
 * null results are dropped. The surviving entities are then classified into one of three cases. If
 * all are members, a member set is built with a dimensionality check between neighbours. If all
 * are tuples, a tuple set is built after the member tuple filter. Otherwise tuples become
 * singleton sets and are unioned with the set items. forEachNode walks this node and then every
 * item, so traversals reach the whole subtree.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.set.OlapSetInstr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFDynamicSetNode extends GFSetNode {

    /**
     * Item nodes, executed in this order on each evaluation.
     */
    private final GFNode[] items;

    public GFDynamicSetNode(boolean markedForValueEvaluation, OlapInstr instr, GFNode[] items) {
        super(markedForValueEvaluation, instr);
        this.items = items;
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        // Returns null, so no fixed dimensionality is declared for this node.
        return null;
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        for (GFNode item : items) {
            item.forEachNode(consumer);
        }
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        List<OlapEntity> entities = new ArrayList<>();
        for (int ii = 0; ii < items.length; ii++) {
            GFNode item = items[ii];
            OlapEntity entity = item.execute(context, evaluator);
            // Null results are skipped. Three items whose second is null yield two entities, and
            // if all items are null the list is empty and createSet returns the empty set.
            if (!entity.isMdxNull()) {
                entities.add(entity);
            }
        }

        OlapTupleSet<? extends OlapTuple> asSet = createSet(context.getPrepareContext(), entities);
        return asSet;
    }

    private OlapTupleSet<? extends OlapTuple> createSet(IOlapPrepareContext context, List<OlapEntity> entities) {
        if (entities.isEmpty()) {
            return OlapSetFactory.empty();
        }

        int memberCount = 0;
        int tupleCount = 0;
        // An entity counts as a member when it is an OlapMember, or when it converts to a member
        // without being an OlapTuple. Tuple conversion is tried next, and set-convertible entities
        // increment neither counter. An entity that fits none of the three kinds ends the build
        // with a type-mismatch error.
        for (OlapEntity entity : entities) {
            if ((entity instanceof OlapMember) ||
                (entity.isToMemberApplicable(context) && !(entity instanceof OlapTuple))) {
                memberCount++;
            } else if (entity.isToTupleApplicable(context)) {
                tupleCount++;
            } else if (!entity.isToSetApplicable(context)) {
                return (OlapTupleSet) onTypeMismatchError(context, "member/tuple/set", entity.getFriendlyTypeName());
            }
        }

        // Three members give memberCount 3 and a member set. Two members and one tuple give 2 and
        // 1, matching neither size, so the mixed path is taken. Any set item also forces the mixed
        // path.
        if (memberCount == entities.size()) {
            return doCreateMemberSet(context, entities);
        } else if (tupleCount == entities.size()) {
            return doCreateTupleSet(context, entities);
        } else {
            return doCreateSet(context, entities);
        }
    }

    private static OlapTupleSet<OlapMember> doCreateMemberSet(IOlapPrepareContext context, List<OlapEntity> entities) {
        List<OlapMember> members = new ArrayList<>();
        OlapMember prevMember = null;
        for (OlapEntity entity : entities) {
            // Entities whose member is null are dropped, and prevMember stays on the last kept
            // member, so the neighbour check skips over them.
            OlapMember member = entity.toNullableMember(context);
            if (member == null) {
                continue;
            }

            // Each kept member is compared with the one kept before it, so n members give n-1
            // checks.
            if (prevMember != null) {
                OlapTupleDimensionalityHelper.assertDimensionality(context, prevMember, member);
            }

            members.add(member);
            prevMember = member;
        }
        return OlapSetFactory.instance(members);
    }

    private static OlapListTupleSet<OlapTuple> doCreateTupleSet(IOlapPrepareContext context, List<OlapEntity> entities) {
        List<OlapTuple> tuples = new ArrayList<>();
        for (OlapEntity entity : entities) {
            OlapTuple tuple = entity.toTuple(context);
            // Tuples rejected by the prepare context's member tuple filter are dropped before the
            // dimensionality check; the member path applies no such filter.
            if (OlapSetInstr.isTupleValidForSet(context.getMemberTupleFilter(), tuple)) {
                tuples.add(tuple);
            }
        }

        // Dimensionality is checked over the whole filtered list in one call.
        OlapTupleDimensionalityHelper.assertDimensionality(context, tuples);
        return OlapSetFactory.instance(tuples);
    }

    private static OlapTupleSet<? extends OlapTuple> doCreateSet(IOlapPrepareContext context,
                                                                 List<OlapEntity> entities) {
        List<OlapTupleSet<? extends OlapTuple>> sets = new ArrayList<>();
        for (OlapEntity entity : entities) {
            // Tuple conversion is tried before set conversion, so an entity that allows both is
            // added as a filtered singleton.
            if (entity.isToTupleApplicable(context)) {
                OlapTuple tuple = entity.toTuple(context);
                if (OlapSetInstr.isTupleValidForSet(context.getMemberTupleFilter(), tuple)) {
                    sets.add(OlapSetFactory.singleton(tuple));
                }
            } else if (entity.isToSetApplicable(context)) {
                OlapTupleSet<? extends OlapTuple> set = entity.toSet(context);
                sets.add(set);
            }
        }

        // The collected sets are merged by OlapIteratorFactory.union with its flag set to true,
        // and the resulting iterator is wrapped as a set.
        OlapIterator<? extends OlapTuple> union = OlapIteratorFactory.union(context, sets, true);
        return OlapSetFactory.instance(union);
    }

    @Override
    public String toStringForDebugger() {
        // Debugger text does not list the items.
        return "{...}";
    }
}
