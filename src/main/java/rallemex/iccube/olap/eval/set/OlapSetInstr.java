/*
 * Represents an MDX set literal built from item instructions and decides at prepare time how to
 * build it. When every prepared item can quickly become a member, a tuple or a list set, the set
 * is built once during preparation as a fixed list or a union. Otherwise a dynamic prepared
 * instruction is returned over the prepared items. Quick member sets drop MDX null members and
 * check dimensionality between neighbours. Quick tuple and mixed sets keep only tuples that are OK
 * and exist under the member tuple filter.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.iccube.olap.eval.execinstr.OlapDynamicSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapListTupleSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapTupleSetPreparedInstr;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSetInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {
    private final OlapInstr[] items;

    public OlapSetInstr(OlapInstrLocationRange range, OlapInstr[] items) {
        super(range);
        this.items = items;
        for (var item : items) {
            item.setParent(this);
        }
    }

    @Override
    public String typeForError() {
        return "SET";
    }

    public OlapInstr[] getItems() {
        return items;
    }

    @Override
    public boolean isConstrainedEnabled() {
        return false;
    }

    /**
     * Children are visited only when the visitor returns true for this node, so a visitor can
     * prune the subtree.
     */
    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            for (var item : items) {
                item.accept(v);
            }
        }
    }

    /**
     * Classifies each prepared item in order as quick member, else quick tuple, else quick list
     * set. Once an item fits none of the three, quickActive turns false; later items are still
     * prepared but no longer classified. An empty literal {} becomes a prepared empty list set.
     */
    @Override
    public OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        if (items.length == 0) {
            return new OlapListTupleSetPreparedInstr(this, OlapSetFactory.empty());
        }
        var quickActive = true;
        var quickMemberCount = 0;
        var quickTupleCount = 0;
        var pItems = new OlapPreparedInstr[items.length];
        for (var ii = 0; ii < items.length; ii++) {
            var item = items[ii];
            var pItem = item.prepare(context);
            if (quickActive) {
                if (pItem.isQuickToMemberApplicable(context)) {
                    quickMemberCount++;
                } else if (pItem.isQuickToTupleApplicable(context)) {
                    quickTupleCount++;
                } else {
                    // Items that are only list-set capable keep the quick path but increment
                    // neither counter, which later forces the mixed union path.
                    quickActive = pItem.isQuickToListSetApplicable(context);
                }
            }
            pItems[ii] = pItem;
        }
        OlapPreparedInstr instr;
        if (quickActive) {
            instr = doPrepareAsQuickSet(context, pItems, quickMemberCount, quickTupleCount);
        } else {
            instr = doPrepareAsDynamicSet(context, pItems);
        }
        return instr;
    }

    private OlapPreparedInstr doPrepareAsDynamicSet(IOlapPrepareContext context, OlapPreparedInstr[] items) {
        return new OlapDynamicSetPreparedInstr(this, items);
    }

    /**
     * The route is chosen by comparing each counter with the item count. Example: three items
     * counted as two members and one tuple match neither count of 3, so the mixed union path is
     * used. Three member items give 3 == 3 and take the member-list path.
     */
    private OlapPreparedInstr doPrepareAsQuickSet(IOlapPrepareContext context, OlapPreparedInstr[] items, int quickMemberCount, int quickTupleCount) {
        if (quickMemberCount == items.length) {
            return doPrepareAsQuickMemberSet(context, items);
        } else if (quickTupleCount == items.length) {
            return doPrepareAsQuickTupleSet(context, items);
        } else {
            return doPrepareAsQuickSet(context, items);
        }
    }

    /**
     * Skips items whose quick member is null or the MDX null member, keeping item order. Each kept
     * member is asserted against the previously kept one for dimensionality, so a mismatch is
     * reported while preparing.
     */
    private OlapPreparedInstr doPrepareAsQuickMemberSet(IOlapPrepareContext context, OlapPreparedInstr[] items) {
        List<OlapMember> members = new ArrayList<>();
        OlapMember prevMember = null;
        for (var ii = 0; ii < items.length; ii++) {
            var item = items[ii];
            var member = item.toQuickNullableMember(context);
            if (member != null) {
                if (!member.isMdxNull()) {
                    if (prevMember != null) {
                        OlapTupleDimensionalityHelper.assertDimensionality(context, prevMember, member);
                    }
                    members.add(member);
                    prevMember = member;
                }
            }
        }
        OlapListTupleSet<OlapMember> asSet = OlapSetFactory.instance(members);
        return new OlapListTupleSetPreparedInstr(this, asSet);
    }

    /**
     * Drops tuples that are not OK or do not exist under the member tuple filter, then asserts
     * that the remaining tuples share one dimensionality before wrapping them as a list set.
     */
    private OlapPreparedInstr doPrepareAsQuickTupleSet(IOlapPrepareContext context, OlapPreparedInstr[] items) {
        List<OlapTuple> tuples = new ArrayList<>();
        for (var ii = 0; ii < items.length; ii++) {
            var item = items[ii];
            var tuple = item.toQuickTuple(context);
            if (isTupleValidForSet(context.getMemberTupleFilter(), tuple)) {
                tuples.add(tuple);
            }
        }
        OlapTupleDimensionalityHelper.assertDimensionality(context, tuples);
        OlapListTupleSet<OlapTuple> asSet = OlapSetFactory.instance(tuples);
        return new OlapListTupleSetPreparedInstr(this, asSet);
    }

    /**
     * Wraps each valid quick tuple as a singleton set and each list-capable item as its own set,
     * then unions them in item order through OlapIteratorFactory.union with true as the flag. An
     * item matching neither check raises an internal error.
     */
    private OlapPreparedInstr doPrepareAsQuickSet(IOlapPrepareContext context, OlapPreparedInstr[] items) {
        List<OlapTupleSet<? extends OlapTuple>> sets = new ArrayList<>();
        for (var ii = 0; ii < items.length; ii++) {
            var item = items[ii];
            if (item.isQuickToTupleApplicable(context)) {
                var tuple = item.toQuickTuple(context);
                if (isTupleValidForSet(context.getMemberTupleFilter(), tuple)) {
                    sets.add(OlapSetFactory.singleton(tuple));
                }
            } else if (item.isQuickToListSetApplicable(context)) {
                var set = item.toQuickListSet(context);
                sets.add(set);
            } else {
                throw new RuntimeException("internal error: inconsistent quick-set setup [" + item.getClass().getSimpleName() + "]");
            }
        }
        OlapIterator<? extends OlapTuple> union = OlapIteratorFactory.union(context, sets, true);
        OlapTupleSet<? extends OlapTuple> asSet = OlapSetFactory.instance(union);
        return new OlapTupleSetPreparedInstr(this, asSet);
    }

    /**
     * A tuple belongs in a set literal only when it is OK and exists under the given filter; a
     * null filter is passed to exists as is.
     */
    public static boolean isTupleValidForSet(@Nullable OlapTupleFilter filter, OlapTuple tuple) {
        return tuple.isOK() && tuple.exists(filter);
    }

    @Override
    public String toStringForDebugger() {
        return "Set";
    }
}
