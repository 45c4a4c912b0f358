/*
 * Assembles the full evaluation tuple for one cell. It starts from a raw tuple and fills each
 * hierarchy from sources taken in a fixed priority order: the raw tuple, the enclosing evaluation
 * frames, the slicer, the subselect hook, permission default calculated members, the default
 * measure, then permission default members. A bit set over tuple dimensionality indexes records
 * which hierarchies are already filled, so the first source to supply a hierarchy wins. The
 * collected members, their origins and the highest priority calculated member then decide whether
 * build returns a calculated-member, facts or filtered-out tuple. The lists and flags are filled
 * by build and never cleared.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tuple;

import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultCalcMembers;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapSubSelectCube;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFEvalTupleBuilder {

    private final GFContext context;
    private final OlapMdxStatementExecutionContext sContext;
    /**
     * When true and no calculated member was collected, build replaces the found measure with its
     * no-empty variant.
     */
    private final boolean noEmptyEvaluation;
    /**
     * Read once in the constructor, where it decides whether a set slicer and a visual subselect
     * are taken into account.
     */
    private final GFEvalTupleVisibility visibility;

    /**
     * The raw tuple and its origins are passed unchanged into every kind of tuple this builder
     * creates.
     */
    private final OlapMemberOrigin rawTupleOrigin;
    private final OlapMemberOrigin[] rawTupleOrigins;
    private final OlapTuple rawTuple;

    /**
     * Set only for a set slicer under DYNAMIC or DYNAMIC_SLICER visibility; permission default
     * members are not added for hierarchies it covers.
     */
    private final @Nullable OlapTupleDimensionality slicerAsSetDimensionality;
    /**
     * True only under DYNAMIC visibility with a visual subselect; it enables the tracking of
     * overwrittenHierarchies in addMember.
     */
    private final boolean hasVisualSubSelect;

    /**
     * The lists are parallel, so index i of allMembersOrigins is the origin of index i of
     * allMembers; the bit set marks every hierarchy that holds at least one collected member.
     */
    private final OlapBitSet allMembersHierarchies;
    private final List<OlapMemberOrigin> allMembersOrigins;
    private final List<OlapMember> allMembers;

    /**
     * Hierarchies filled by plain, non-measure members of CALC_MEMBER origin while a visual
     * subselect is active; it is created on the first such member.
     */
    private @Nullable OlapBitSet overwrittenHierarchies;
    /**
     * A non-null highestPriorityMember sends build down the calculated-member path and turns off
     * the no-empty swap and visual totals.
     */
    private @Nullable OlapMemberOrigin highestPriorityMemberOrigin;
    private @Nullable OlapCalculatedMember highestPriorityMember;
    /**
     * Set when a permission default resolves to a null member; build then returns a filtered-out
     * tuple unless the calculated-member path is taken first.
     */
    private boolean filteredOutDefaults;

    public GFEvalTupleBuilder(
        GFContext context, boolean noEmptyEvaluation, OlapMemberOrigin rawTupleOrigin,
        OlapMemberOrigin[] rawTupleOrigins, OlapTuple rawTuple
    ) {
        this.context = context;
        this.sContext = context.getStatementExecutionContext();
        this.noEmptyEvaluation = noEmptyEvaluation;

        this.visibility = context.getEvalTupleVisibility();

        this.rawTupleOrigin = rawTupleOrigin;
        this.rawTupleOrigins = rawTupleOrigins;
        this.rawTuple = rawTuple;

        // The switch sets only the set-slicer dimensionality and the visual subselect flag; an
        // unexpected visibility makes construction fail.
        switch (visibility) {
            case STATIC:
                slicerAsSetDimensionality = null;
                hasVisualSubSelect = false;
                break;

            case DYNAMIC: {
                final OlapResSlicer slicer = sContext.getSlicer();
                final OlapSubSelectCube subSelect = sContext.getSubSelectCube();

                slicerAsSetDimensionality = slicer != null && slicer.isSet() ? slicer.getTupleDimensionality() : null;
                hasVisualSubSelect = subSelect != null && subSelect.isVisual();
                break;
            }

            case DYNAMIC_SLICER: {
                final OlapResSlicer slicer = sContext.getSlicer();
                slicerAsSetDimensionality = slicer != null && slicer.isSet() ? slicer.getTupleDimensionality() : null;
                hasVisualSubSelect = false;
                break;
            }

            default: {
                throw new RuntimeException("internal error: unexpected tuple visibility [" + visibility + "]");
            }
        }

        allMembersHierarchies = new OlapBitSet();
        allMembers = new ArrayList<>();
        allMembersOrigins = new ArrayList<>();
    }

    /**
     * isForContextMembers forces a calculated-member tuple even when no calculated member was
     * collected.
     */
    public GFEvalTuple build(boolean isForContextMembers) {
        // A filtered-out raw tuple short-circuits before any member is collected.
        if (rawTuple.isFilteredOut()) {
            return buildFilteredOutEvalTuple();
        }

        // The order matters because each step fills only hierarchies that are still empty; for
        // example, a measure on the raw tuple keeps the slicer measure and the default measure
        // out.
        completeFromRawTuple();
        completeFromRawTupleStack();
        completeFromSlicer();
        completeFromSubselect(sContext.getSubSelectCube());
        completeFromDefaultsCalcMembers();
        completeFromDefaultsMeasure();
        completeFromDefaults();

        final OlapTupleDimensionality overwrittenHierarchiesD;

        // An overwritten-hierarchies dimensionality exists only when a visual subselect is active
        // and at least one hierarchy was marked in addMember.
        if (hasVisualSubSelect && overwrittenHierarchies != null && !overwrittenHierarchies.isEmpty()) {
            overwrittenHierarchiesD = new OlapTupleDimensionality(overwrittenHierarchies);
        } else {
            overwrittenHierarchiesD = null;
        }

        OlapMeasureMember measure = null;
        int measurePos = -1;

        // The first OlapMeasureMember in the list is taken as the measure, and its position is
        // kept so it can be replaced in place.
        for (int ii = 0; ii < allMembers.size(); ii++) {
            OlapMember member = allMembers.get(ii);

            if (member instanceof OlapMeasureMember) {
                measurePos = ii;
                measure = (OlapMeasureMember) member;
                break;
            }
        }

        if (noEmptyEvaluation && measure != null && highestPriorityMember == null) {
            OlapMeasureMember measureNE = measure.asNoEmptyMeasure();

            // The list is rewritten only when the no-empty variant differs, but measure always
            // becomes the variant.
            if (!OlapMember.equal(measureNE, measure) && measurePos != -1) {
                allMembers.set(measurePos, measureNE);
            }

            measure = measureNE;
        }

        List<S_RequestSubCubeRef> subCubes = context.getFactsSubCubes();
        S_VisualTotalsDef visualTotals = computeVisualMembers();

        if (highestPriorityMember != null || isForContextMembers) {
            return buildCalcMemberEvalTuple(measure, overwrittenHierarchiesD, subCubes, visualTotals);
        }

        // A null permission default, or no measure at all, leaves nothing to read from the facts.
        if (filteredOutDefaults || measure == null) {
            return buildFilteredOutEvalTuple();
        }

        return buildFactsEvalTuple(measure, overwrittenHierarchiesD, subCubes, visualTotals);
    }

    /**
     * Hook that runs after the slicer and before every default step; this class adds nothing here.
     */
    protected void completeFromSubselect(OlapSubSelectCube subSelectCube) {
    }

    /**
     * Keeps only the members that narrow the fact lookup: the measure is passed on its own, and
     * SLICER and DEFAULTS members are dropped. For example, [Year 2020 (AXIS), Sales (SLICER
     * measure), Country All (DEFAULTS)] yields allMembers_ = [Year 2020], whose own dimensionality
     * is used.
     */
    private GFEvalTuple buildFactsEvalTuple(
        OlapMeasureMember measure, OlapTupleDimensionality overwrittenHierarchies,
        List<S_RequestSubCubeRef> subCubes, S_VisualTotalsDef visualTotals
    ) {
        final OlapBitSet allMembersHierarchies_ = new OlapBitSet();
        final List<OlapMemberOrigin> allMembersOrigins_ = new ArrayList<>();
        final List<OlapMember> allMembers_ = new ArrayList<>();

        OlapMemberOrigin measureOrigin = null;

        final int size = allMembers.size();

        for (int ii = 0; ii < size; ii++) {
            OlapMemberOrigin origin = allMembersOrigins.get(ii);
            OlapMember member = allMembers.get(ii);

            // The loop does not stop, so measureOrigin ends up as the origin of the last measure
            // in the list.
            if (member.isMeasure()) {
                measureOrigin = origin;
            } else if (origin != OlapMemberOrigin.SLICER && origin != OlapMemberOrigin.DEFAULTS) {
                allMembersHierarchies_.set(member.getTupleDimensionalityIndex());
                allMembersOrigins_.add(origin);
                allMembers_.add(member);
            } else if (origin == OlapMemberOrigin.DEFAULTS && context.hasInstrExecListener()) {
                OlapInstrExecListener listener = context.getInstrExecListener();

                if (listener != null) {
                    listener.onDefaultMember(member);
                }
            }
        }

        if (measureOrigin == null) {
            throw new RuntimeException(
                "internal error: missing measure from all members [" + allMembers.toString() + "]"
            );
        }

        // Three cases apply: a blank dimensionality when no hierarchy is left, the member's own
        // dimensionality for a single member, and one built from the bits otherwise.
        final OlapTupleDimensionality allMembersHierarchiesD_;
        if (allMembersHierarchies_.isEmpty()) {
            allMembersHierarchiesD_ = OlapTupleDimensionalityFactory.createForBlankTuple();
        } else if (allMembers_.size() == 1) {
            allMembersHierarchiesD_ = allMembers_.get(0).getTupleDimensionality();
        } else {
            allMembersHierarchiesD_ = new OlapTupleDimensionality(allMembersHierarchies_);
        }

        return new GFFactsEvalTuple(
            this, visibility, rawTupleOrigin, rawTupleOrigins, rawTuple,
            measureOrigin, measure, allMembersHierarchiesD_, allMembersOrigins_, allMembers_,
            overwrittenHierarchies, subCubes, visualTotals
        );
    }

    /**
     * Unlike the facts variant, this keeps every collected member, including the measure and the
     * members from the slicer and defaults, and passes the builder's own lists and bit-derived
     * dimensionality as they are.
     */
    private GFEvalTuple buildCalcMemberEvalTuple(
        @Nullable OlapMeasureMember measure, @Nullable OlapTupleDimensionality overwrittenHierarchies,
        @Nullable List<S_RequestSubCubeRef> subCubes, @Nullable S_VisualTotalsDef visualTotals
    ) {
        final OlapTupleDimensionality allMembersHierarchiesD;

        if (allMembersHierarchies.isEmpty()) {
            allMembersHierarchiesD = OlapTupleDimensionalityFactory.createForBlankTuple();
        } else if (allMembers.size() == 1) {
            allMembersHierarchiesD = allMembers.get(0).getTupleDimensionality();
        } else {
            allMembersHierarchiesD = new OlapTupleDimensionality(allMembersHierarchies);
        }

        return new GFCalcMemberEvalTuple(
            this, visibility, rawTupleOrigin, rawTupleOrigins, rawTuple,
            highestPriorityMemberOrigin, highestPriorityMember, measure,
            allMembersHierarchiesD, allMembersOrigins, allMembers,
            overwrittenHierarchies, subCubes, visualTotals
        );
    }

    private GFEvalTuple buildFilteredOutEvalTuple() {
        return new GFFilteredOutEvalTuple(this, visibility, rawTupleOrigin, rawTupleOrigins, rawTuple);
    }

    /**
     * Completes the cells member as per explicit defined tuple.
     */
    private void completeFromTuple(OlapMemberOrigin origin, @Nullable OlapTuple tuple) {
        if (tuple == null) {
            return;
        }

        int count = tuple.getMemberCount();

        // For each hierarchy not yet filled, addMembers takes every member of that hierarchy in
        // the tuple at once; later members of the same hierarchy are then skipped by hasHierarchy.
        for (int ii = 0; ii < count; ii++) {
            OlapMember member = tuple.getMember(ii);
            OlapHierarchy memberHierarchy = member.getHierarchy();

            if (!hasHierarchy(memberHierarchy)) {
                addMembers(memberHierarchy, origin, tuple);
            }
        }
    }

    /**
     * Works like completeFromTuple, but each member's origin comes from the frame's origins list,
     * adjusted by hackOrigin for frames evaluated inside a calculated member.
     */
    private void completeFromTuple_(
        boolean inCalcMember, List<OlapMemberOrigin> origins, OlapTuple tuple
    ) {
        if (tuple == null) {
            return;
        }

        int count = tuple.getMemberCount();

        for (int ii = 0; ii < count; ii++) {
            OlapMember member = tuple.getMember(ii);
            OlapHierarchy memberHierarchy = member.getHierarchy();

            if (!hasHierarchy(memberHierarchy)) {
                addMembers(memberHierarchy, inCalcMember, origins, tuple);
            }
        }
    }

    private void completeFromRawTuple() {
        completeFromTuple(rawTupleOrigin, rawTuple);
    }

    private void completeFromRawTupleStack() {
        // Frames are applied after the raw tuple, so they fill only hierarchies the raw tuple left
        // empty; the order of the frames is set by processTupleEvaluationFrames.
        context.processTupleEvaluationFrames(
            frame -> {
                boolean inCalcMember = frame.isInCalcMemberEvaluation();
                List<OlapMemberOrigin> fOrigins = frame.origins();
                OlapTuple fTuple = frame.tuple();

                completeFromTuple_(inCalcMember, fOrigins, fTuple);
                return true;
            }
        );
    }

    private void completeFromSlicer() {
        final OlapMdxStatementExecutionContext sContext =
            context.getStatementExecutionContext();

        final OlapResSlicer slicer = sContext.getSlicer();

        if (slicer == null) {
            return;
        }

        // A single-tuple slicer adds its members one at a time, so a second member of an already
        // filled hierarchy is skipped; this differs from completeFromTuple, which takes all of
        // them.
        if (slicer.getTupleCount() == 1) {
            OlapTuple sTuple = slicer.getAnyTuple();
            int memberCount = sTuple.getMemberCount();

            for (int ii = 0; ii < memberCount; ii++) {
                OlapMember sMember = sTuple.getMember(ii);
                OlapHierarchy sMemberHierarchy = sMember.getHierarchy();

                if (!hasHierarchy(sMemberHierarchy)) {
                    addMember(OlapMemberOrigin.SLICER, sMember);
                }
            }

            return;
        }

        // With a multi-tuple slicer the hook may take over; in this class it returns false, so
        // only the slicer's measure is added below, and only when the measures hierarchy is still
        // empty.
        if (completeFromSetSlicer(slicer)) {
            return;
        }

        final OlapCube cube = sContext.getCube().getUnderlying();
        final OlapMeasuresDimension measuresD = cube.getMeasuresDimension();
        final OlapHierarchy measuresH = measuresD.getBaseHierarchy();

        if (!allMembersHierarchies.get(measuresH.getTupleDimensionalityIndex())) {
            final OlapMeasureMember measure = slicer.getMeasure(context);

            if (measure != null) {
                addMember(OlapMemberOrigin.SLICER, measure);
            }
        }
    }

    /**
     * Returns true when it has handled a set slicer itself, which skips the measure fallback in
     * completeFromSlicer.
     */
    protected boolean completeFromSetSlicer(OlapResSlicer slicer) {
        return false;
    }

    /**
     * A default calculated member on the measures hierarchy fills it before
     * completeFromDefaultsMeasure runs, which keeps the default measure out.
     */
    private void completeFromDefaultsCalcMembers() {
        final OlapRoleDefaultCalcMembers defaults =
            context.getDefaultAsCalcMembersFromPermissions();

        if (defaults == null || defaults.isNone()) {
            return;
        }

        final int count = defaults.size();

        for (int ii = 0; ii < count; ii++) {
            OlapCalculatedMember member = defaults.getMember(ii);
            OlapHierarchy hierarchy = member.getHierarchy();

            if (!hasHierarchy(hierarchy)) {
                addMember(OlapMemberOrigin.DEFAULTS, member);
            }
        }
    }

    /**
     * The default measure is looked up through the context's member filter; when it is null the
     * measures hierarchy stays empty unless a later step fills it.
     */
    private void completeFromDefaultsMeasure() {
        OlapCube cube = sContext.getCube().getUnderlying();
        OlapMeasuresDimension measuresD = cube.getMeasuresDimension();
        OlapHierarchy measuresH = measuresD.getBaseHierarchy();

        if (!hasHierarchy(measuresH)) {
            OlapMember defaultMeasure =
                measuresH.getNullableDefaultMember(context.getMemberFilter());

            if (defaultMeasure != null) {
                addMember(OlapMemberOrigin.DEFAULTS, defaultMeasure);
            }
        }
    }

    private void completeFromDefaults() {
        final OlapRoleDefaultMembers defaults;

        // The defaults depend on the measure's fact manager only when no calculated member was
        // collected; otherwise null is passed. The result is used without a null check, so it must
        // not be null.
        if (highestPriorityMember == null) {
            OlapMeasureMember measure = null;

            for (int ii = 0; ii < allMembers.size(); ii++) {
                OlapMember member = allMembers.get(ii);

                if (member instanceof OlapMeasureMember) {
                    measure = (OlapMeasureMember) member;
                    break;
                }
            }

            if (measure != null) {
                IOlapFactMeasureGroupManagerForEval measureGroup = measure.getFactManager();
                defaults = context.getDefaultsFromPermissions(measureGroup);
            } else {
                defaults = context.getDefaultsFromPermissions(null);
            }
        } else {
            defaults = context.getDefaultsFromPermissions(null);
        }

        if (defaults.isNone()) {
            return;
        }

        addDefaultMembers(defaults);
    }

    private void addDefaultMembers(OlapRoleDefaultMembers defaults) {
        final int size = defaults.size();

        for (int ii = 0; ii < size; ii++) {
            OlapHierarchy hierarchy = defaults.getHierarchy(ii);

            if (hasHierarchy(hierarchy)) {
                continue;
            }

            // Hierarchies covered by a set slicer get no default and are left open; a null default
            // member sets filteredOutDefaults instead of being added.
            if (slicerAsSetDimensionality == null || !slicerAsSetDimensionality.isIn(hierarchy)) {
                OlapMember member = defaults.getMember(ii);

                if (member == null) {
                    filteredOutDefaults = true;
                    continue;
                }

                addMember(OlapMemberOrigin.DEFAULTS, member);
            }
        }
    }

    private void addMembers(
        OlapHierarchy hierarchy, OlapMemberOrigin origin, OlapTuple tuple
    ) {
        int memberCount = tuple.getMemberCount();

        for (int ii = 0; ii < memberCount; ii++) {
            OlapMember member = tuple.getMember(ii);
            OlapHierarchy memberHierarchy = member.getHierarchy();

            if (memberHierarchy == hierarchy) {
                addMember(origin, member);
            }
        }
    }

    private void addMembers(
        OlapHierarchy hierarchy, boolean inCalcMember,
        List<OlapMemberOrigin> origins, OlapTuple tuple
    ) {
        int memberCount = tuple.getMemberCount();

        for (int ii = 0; ii < memberCount; ii++) {
            OlapMember member = tuple.getMember(ii);
            OlapHierarchy memberHierarchy = member.getHierarchy();

            if (memberHierarchy == hierarchy) {
                // origins is indexed by tuple position, so it must hold one entry for each member
                // of the tuple.
                OlapMemberOrigin origin_ = hackOrigin(inCalcMember, origins.get(ii));
                addMember(origin_, member);
            }
        }
    }

    /**
     * Inside a calculated member's evaluation, ROLLUP, I_TUPLE, LAMBDA_TUPLE and OTHER members are
     * relabelled CALC_MEMBER, which feeds overwritten-hierarchy tracking. AXIS, SLICER, DEFAULTS
     * and CALC_MEMBER pass through unchanged, and any other origin, such as SUBSELECT, throws.
     */
    private OlapMemberOrigin hackOrigin(boolean inCalcMember, OlapMemberOrigin origin) {
        switch (origin) {
            case AXIS:
            case SLICER:
            case DEFAULTS:
            case CALC_MEMBER:
                return origin;

            case ROLLUP:
            case I_TUPLE:
            case LAMBDA_TUPLE:
            case OTHER:
                return inCalcMember ? OlapMemberOrigin.CALC_MEMBER : origin;

            default: {
                throw new RuntimeException("internal error: unexpected member origin [" + origin + "]");
            }
        }
    }

    /**
     * Relies on list equality, so the cost grows with the number of collected members.
     */
    final boolean containsMember(OlapMember member) {
        return allMembers.contains(member);
    }

    /**
     * Appends to both lists and sets the hierarchy bit without checking whether the hierarchy is
     * already held; callers guard with hasHierarchy where a single source per hierarchy is wanted.
     */
    protected void addMember(OlapMemberOrigin origin, OlapMember member) {
        final int hierarchy = member.getTupleDimensionalityIndex();

        allMembersOrigins.add(origin);
        allMembers.add(member);
        allMembersHierarchies.set(hierarchy);

        if (hasVisualSubSelect && origin == OlapMemberOrigin.CALC_MEMBER) {
            if (!member.isMeasure() && !member.isCalculated()) {
                if (overwrittenHierarchies == null) {
                    overwrittenHierarchies = new OlapBitSet();
                }

                overwrittenHierarchies.set(hierarchy);
            }
        }

        // The first calculated member is taken directly; each later one is compared through
        // OlapCalculatedMember.highestPriorityMember, and the origin changes only when the
        // newcomer wins.
        if (member instanceof OlapCalculatedMember) {
            OlapCalculatedMember calcMember = (OlapCalculatedMember) member;

            if (highestPriorityMember == null) {
                highestPriorityMember = calcMember;
                highestPriorityMemberOrigin = origin;
            } else {
                highestPriorityMember = OlapCalculatedMember.highestPriorityMember(
                    context.getEvalContext(), highestPriorityMember, calcMember
                );

                if (OlapMember.equal(highestPriorityMember, member)) {
                    highestPriorityMemberOrigin = origin;
                }
            }
        }
    }

    protected boolean hasHierarchy(OlapHierarchy hierarchy) {
        boolean inMembers = allMembersHierarchies.get(hierarchy.getTupleDimensionalityIndex());
        return inMembers;
    }

    private @Nullable S_VisualTotalsDef computeVisualMembers() {
        // Visual totals apply only to plain measure cells while visual totals are active.
        if (highestPriorityMember != null) {
            return null;
        }

        if (!sContext.isVisualTotalsActive()) {
            return null;
        }

        final OlapBitSet vHierarchies = new OlapBitSet();
        List<List<OlapMember>> vMembers = null;

        final int size = allMembers.size();

        // Each member that has a non-empty visual list contributes that list and the hierarchy of
        // its first entry; for example, with [Year 2020, Country FR] where only FR maps to [FR,
        // DE], one list is collected and only Country's hierarchy bit is set.
        for (int ii = 0; ii < size; ii++) {
            OlapMember member = allMembers.get(ii);

            List<OlapMember> visuals = sContext.getVisualMembers(member);

            if (visuals != null && !visuals.isEmpty()) {
                if (vMembers == null) {
                    vMembers = new ArrayList<>();
                }

                vMembers.add(visuals);

                OlapMember vMember = visuals.get(0);
                vHierarchies.set(vMember.getTupleDimensionalityIndex());
            }
        }

        if (vMembers == null || vMembers.isEmpty()) {
            return null;
        }

        OlapTupleDimensionality vDimensionality = new OlapTupleDimensionality(vHierarchies);
        return new S_VisualTotalsDef(vDimensionality, vMembers);
    }

    /**
     * Returns a copy, so a caller can keep a snapshot that later addMember calls do not change.
     */
    protected OlapBitSet copyAllMembersHierarchies() {
        return new OlapBitSet(allMembersHierarchies);
    }

    /**
     * Default members of the same hierarchy are removed first. The member is then skipped if that
     * hierarchy is held by a member of another origin, such as CALC_MEMBER or ROLLUP; otherwise it
     * is added as SUBSELECT, even next to an AXIS or SLICER member of the same hierarchy. Removal
     * leaves the hierarchy's bit set.
     */
    void addSubSelectMember(OlapMember member) {
        removeDefaults(member);

        for (int i = 0; i < allMembers.size(); i++) {
            OlapMember olapMember = allMembers.get(i);

            OlapMemberOrigin memberOrigin = allMembersOrigins.get(i);

            if (
                    olapMember.getHierarchy() == member.getHierarchy() &&
                            memberOrigin != OlapMemberOrigin.AXIS &&
                            memberOrigin != OlapMemberOrigin.SLICER &&
                            memberOrigin != OlapMemberOrigin.SUBSELECT
            ) {
                return;
            }
        }

        addMember(OlapMemberOrigin.SUBSELECT, member);
    }

    private void removeDefaults(OlapMember member) {
        for (int i = 0; i < allMembers.size(); i++) {
            OlapMember olapMember = allMembers.get(i);
            OlapMemberOrigin memberOrigin = allMembersOrigins.get(i);

            // Each removal shifts later indexes, so the method recurses to rescan the lists from
            // the start.
            if (olapMember.getHierarchy() == member.getHierarchy() && memberOrigin == OlapMemberOrigin.DEFAULTS) {
                allMembers.remove(i);
                allMembersOrigins.remove(i);
                removeDefaults(member);
            }
        }
    }
}
