/*
 * Builds the cell processor for a SELECT, using a fast NON EMPTY path on each NON EMPTY axis where
 * it can and falling back to the regular factory otherwise. The static create first records every
 * axis iterator and tuple dimensionality, then finds the single axis holding [Measures], then sets
 * up each axis in turn. A NON EMPTY axis must pass a chain of checks: a unique measures axis, not
 * measures-only, no possible calc members, a derivable non-empty behavior, and no aggregation with
 * a rollup hierarchy. Only then is its iterator replaced by a fast crossjoin iterator driven by
 * that behavior. The behavior is derived by evaluating a fake cell whose cube and tuple evaluators
 * are overridden to capture behaviors instead of computing values. Per-axis calc-member answers
 * are cached in a shared array that every check reads.
 */
package rallemex.iccube.olap.eval.facts.cells.processor;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactory;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.fastcj.OlapFastCrossjoinIterator;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFCalcMemberEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFCellTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFCellsTupleEvaluator;
import rallemex.iccube.olap.eval.select.context.OlapCellEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableObject;
import org.jetbrains.annotations.Nullable;

/**
 * Single-use helper: the static create builds one instance, and its array fields are filled during
 * that one build.
 */
public class OlapCellProcessorNonEmptyFactory {
    private final OlapSelectStatementExecutionContext context;
    private final boolean isEvalOrdinalOnly;

    /**
     * Per-axis NON EMPTY flags, indexed like axisSets.
     */
    private final boolean[] hasNonEmpties;
    /**
     * Passed unchanged to the cells evaluation context used for the fake cell.
     */
    private final boolean hasNonEmpty;

    private final OlapTupleSet<OlapTuple>[] axisSets;
    /**
     * Filled for every axis by create(boolean) before any other method reads them; entries stay
     * null until then.
     */
    private final OlapIterator<OlapTuple>[] axisTupleIterators;
    private final OlapTupleDimensionality[] axisTupleDimensionalities;
    /**
     * Boxed so that null can mean "not yet asked"; see mightHaveCalcMembers(int).
     */
    private final Boolean[] mightHaveCalcMembers;

    private OlapCellProcessorNonEmptyFactory(OlapSelectStatementExecutionContext context, boolean isEvalOrdinalOnly, boolean[] hasNonEmpties, boolean hasNonEmpty, OlapTupleSet<OlapTuple>[] axisSets) {
        this.context = context;
        this.isEvalOrdinalOnly = isEvalOrdinalOnly;
        this.hasNonEmpties = hasNonEmpties;
        this.hasNonEmpty = hasNonEmpty;
        this.axisSets = axisSets;
        // Sized to the axis count here but left empty; they are only populated once every axis
        // dimensionality is known.
        this.axisTupleIterators = new OlapIterator[axisSets.length];
        this.axisTupleDimensionalities = new OlapTupleDimensionality[axisSets.length];
        this.mightHaveCalcMembers = new Boolean[axisSets.length];
    }

    //---------------------------------------------------------------------
    // API
    //---------------------------------------------------------------------
    public static IOlapCellProcessor create(OlapSelectStatementExecutionContext context, boolean forTidyEvaluation, boolean isEvalOrdinalOnly, OlapTupleSet<OlapTuple>[] axisSets, boolean[] hasNonEmpties, boolean hasNonEmpty) {
        // Returns the fast processor when every axis has a known dimensionality, else a processor
        // from the regular factory built from the same inputs.
        var factory = new OlapCellProcessorNonEmptyFactory(context, isEvalOrdinalOnly, hasNonEmpties, hasNonEmpty, axisSets);
        var processor = factory.create(forTidyEvaluation);
        if (processor != null) {
            return processor;
        }
        // Reached only when create(boolean) returned null, that is when some axis dimensionality
        // is unknown.
        return OlapCellProcessorRegularFactory.create(context, forTidyEvaluation, isEvalOrdinalOnly, axisSets, hasNonEmpties, true);
    }

    /**
     * Returns null when any axis dimensionality is unknown; otherwise builds one OlapCellAxis per
     * axis, each with or without the fast path.
     */
    private IOlapCellProcessor create(boolean forTidyEvaluation) {
        // all iterators must be known
        for (int ii = 0 ; ii < axisSets.length ; ii++) {
            var axisTupleIterator = axisSets[ii].getIterator(false);
            var axisTupleDimensionality = axisTupleIterator.getTupleDimensionality();
            // One unknown axis disables the fast path for all axes, since both the measures-axis
            // search and the fake cell need every axis dimensionality.
            if (axisTupleDimensionality == null) {
                OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + ii + ") unknown dimensionality : fast NON EMPTY fully disabled");
                return null;
            }
            this.axisTupleIterators[ii] = axisTupleIterator;
            this.axisTupleDimensionalities[ii] = axisTupleDimensionality;
        }

        // Computed once and shared by all axes: an axis index, -1 for none, or -2 for more than
        // one.
        var axisWithMeasures = axisWithMeasures();

        var axes = new OlapCellAxis[axisSets.length];
        for (int ii = 0 ; ii < axes.length ; ii++) {
            axes[ii] = setupAxis(axisWithMeasures, ii);
        }
        // The fast processor is always created with the NON EMPTY flag set to true.
        return IOlapCellProcessor.create(context, forTidyEvaluation, isEvalOrdinalOnly, axes, true);
    }

    /**
     * Returns the index of the only axis whose dimensionality includes the measures hierarchy, -1
     * if none does, or -2 if two or more do. Example: axis 0 on [Measures] and axis 1 on products
     * gives 0; if axis 1 also contains [Measures], the loop returns -2 when it reaches axis 1.
     */
    private int axisWithMeasures() {
        Integer axisWithMeasures = null;
        var measuresHierarchy = context.getMeasuresHierarchy();
        for (int ii = 0 ; ii < axisSets.length ; ii++) {
            var axisTupleDimensionality = axisTupleDimensionalities[ii];
            if (axisTupleDimensionality.isIn(measuresHierarchy)) {
                if (axisWithMeasures != null) {
                    // A second measures axis stops the scan at once; later axes are not checked.
                    return -2;
                }
                axisWithMeasures = ii;
            }
        }
        if (axisWithMeasures == null) {
            return -1;
        }
        return axisWithMeasures;
    }

    private OlapCellAxis setupAxis(int axisWithMeasures, int axis) {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] setup axis " + axis + " [ axis-with-measures: " + axisWithMeasures + " ]");

        // An axis without NON EMPTY keeps its plain iterator, and both its NON EMPTY and fast
        // flags stay false.
        if (!hasNonEmpties[axis]) {
            // nothing more to do
            return new OlapCellAxis(axis, false, axisTupleIterators[axis], false, axisTupleDimensionalities[axis]);
        }

        return setupNonEmptyAxis(axisWithMeasures, axis);
    }

    /**
     * Every disabling branch keeps the NON EMPTY flag true but passes false as the fourth argument
     * and the plain iterator, so the axis stays NON EMPTY without the fast path. Only the last
     * return supplies true with the optimized iterator.
     */
    private OlapCellAxis setupNonEmptyAxis(int axisWithMeasures, int axis) {
        var axisTupleIterator = axisTupleIterators[axis];
        var axisTupleDimensionality = axisTupleDimensionalities[axis];

        // With two measures axes no single measure list can be taken, so every NON EMPTY axis is
        // disabled here.
        if (axisWithMeasures == -2) {
            // could not compute : too much measures axis: invalidate all
            //-----------------------------------------------------------------
            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : non-empty-behaviors duplicated [Measures] (" + axisWithMeasures + ") (" + axis + ")");
            return new OlapCellAxis(axis, true, axisTupleIterator, false, axisTupleDimensionality);
        }

        // Cardinality 1 on the measures axis is taken as "only [Measures]", per the branch
        // comment. Example: {[Measures].[A],[Measures].[B]} stops here, while a crossjoin of
        // [Measures] with another hierarchy continues.
        if (axisWithMeasures == axis && axisTupleIterator.getTupleDimensionality() != null && axisTupleIterator.getTupleDimensionality().cardinality() == 1) {
            // disable if only contains [Measures]
            //-----------------------------------------------------------------
            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : contains [Measures]");
            return new OlapCellAxis(axis, true, axisTupleIterator, false, axisTupleDimensionality);
        }

        // Checks only this axis; the other axes are checked inside setupNonEmptyBehavior.
        if (mightHaveCalcMembers(axis)) {
            // disable if the axis might have a calc. member
            //-----------------------------------------------------------------
            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : might have a calculated member");
            return new OlapCellAxis(axis, true, axisTupleIterator, false, axisTupleDimensionality);
        }

        // Null means the measure list, another axis's possible calc members or the fake evaluation
        // ruled the behavior out.
        var nonEmptyBehaviors = setupNonEmptyBehavior(axisWithMeasures, axis);
        if (nonEmptyBehaviors == null) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : non-empty-behaviors could not be setup");
            return new OlapCellAxis(axis, true, axisTupleIterator, false, axisTupleDimensionality);
        }
        // The logger and prefix are handed over so the check can log its own reasons.
        if (nonEmptyBehaviors.hasAggregationWithRollupHierarchy(OlapLoggers.MDX_EVALUATION, "[mdx] ")) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : non-empty-behaviors w/ aggregation w/ rollup hierarchy");
            return new OlapCellAxis(axis, true, axisTupleIterator, false, axisTupleDimensionality);
        }


        var crossjoinContext = new OlapFastCrossjoinContext(context, context.asExceptionContext(), nonEmptyBehaviors);
        // The axis iterator decides whether it can build a fast crossjoin for this behavior, and
        // returns null when it cannot.
        var optimizedForNonEmpty = axisTupleIterator.fastCrossjoinForNonEmptyProcessing(crossjoinContext);
        if (optimizedForNonEmpty == null) {
            // Without a fast crossjoin, the fallback is taken only once slicer and sub-select are
            // evaluated; otherwise the axis is disabled.
            if (!context.hasEvaluatedSlicerAndSubSelect()) {
                OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : fast crossjoin could not be setup");
                return new OlapCellAxis(axis, true, axisTupleIterator, false, axisTupleDimensionality);
            }

            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY on none crossjoin axis (" + axis + ")");

            // Wraps the single axis iterator as a one-element list so the behavior still drives
            // iteration.
            optimizedForNonEmpty = new OlapFastCrossjoinIterator(crossjoinContext, List.of(axisTupleIterator), -1);
        }

        OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY setup for axis (" + axis + ")");
        return new OlapCellAxis(axis, true, optimizedForNonEmpty, true, axisTupleDimensionality);

    }

    /**
     * Lazy per-axis cache: the iterator is asked at most once per axis, although setupNonEmptyAxis
     * and both behavior-setup methods call this for several axes.
     */
    private boolean mightHaveCalcMembers(int axis) {
        if (mightHaveCalcMembers[axis] == null) {
            mightHaveCalcMembers[axis] = axisTupleIterators[axis].mightHaveCalcMember();
        }
        return mightHaveCalcMembers[axis];
    }

    /**
     * Returns null to disable the fast path for this axis, or the behavior to drive it. It first
     * takes the measure list, then rejects possible calc members on the remaining axes, then runs
     * the fake evaluation.
     */
    @Nullable
    private S_NonEmptyBehavior setupNonEmptyBehavior(int axisWithMeasures, int axis) {
        //
        // 1 - retrieve [Measure] list from the [Measures] axis
        // 2 - eval. cell on fake members + filter
        //
        var measureFromAxes = setupMeasuresFromAxisWithMeasures(axisWithMeasures, axis);
        // Null means the measure list could not be used; an empty list means there is no measures
        // axis, and it does not stop setup.
        if (measureFromAxes == null) {
            return null;
        }

        // check all axes which are using other iterators (the [Measures] axis and axis which have it's iterator)
        //---------------------------------------------------------------------
        for (int ii = 0 ; ii < axisSets.length ; ii++) {
            // The measures axis and the axis being set up are skipped: the first is covered by the
            // measure-list checks, the second by setupNonEmptyAxis.
            if (ii == axisWithMeasures) {
                continue;
            }
            if (ii == axis) {
                continue;
            }

            if (mightHaveCalcMembers(ii)) {
                OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : non-empty-behaviors might have a calc. member");
                return null;
            }
        }

        return setupNonEmptyBehavior(axisWithMeasures, axis, measureFromAxes);
    }

    /**
     * Never called with -2, because setupNonEmptyAxis returns for -2 before reaching behavior
     * setup. With -1 the empty list signals that the fake evaluation must find the measure itself.
     */
    @Nullable
    private List<OlapMember> setupMeasuresFromAxisWithMeasures(int axisWithMeasures, int axis) {
        if (axisWithMeasures == -1) {
            return Collections.emptyList();
        }

        var measuresHierarchy = context.getMeasuresHierarchy();
        var measures = axisTupleIterators[axisWithMeasures].tryExtractMeasures(measuresHierarchy);
        //noinspection ConstantValue
        if (measures == null || measures.isEmpty()) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : non-empty-behaviors [Measures] axis("  + axisWithMeasures + ") not determined");
            return null;
        }

        if (hasCalcMeasure(axis, measures)) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : non-empty-behaviors [Measures] axis("  + axisWithMeasures + ") contains a calc. member");
            return null;
        }

        return measures;
    }

    /**
     * Returns true, meaning unusable, on the first calculated member that is not a measure. It
     * also returns true on a calc measure whose behavior cannot be created, and on a second
     * calc-measure occurrence. Non-calculated members are skipped. Example: [Sales] plus one calc
     * [Margin] gives false; two calc measures give true. Because cm is only tested for null, the
     * same calc measure in two tuples also counts as a second one.
     */
    private boolean hasCalcMeasure(int axis, List<? extends OlapTuple> tuples) {
        OlapMember cm = null;
        for (var tuple : tuples) {
            for (int ii = 0 ; ii < tuple.getMemberCount() ; ii++) {
                var member = tuple.getMember(ii);
                if (!member.isCalculated()) {
                    continue;
                }
                if (!member.isMeasure()) {
                    // not a [Measures] calculated member
                    //-------------------------------------------------------------
                    return true;
                }

                // also check that the calc. can be used as a measure
                //----------------------------------------------------------------
                try {
                    // The created behavior is discarded; only whether creation throws matters
                    // here.
                    var nonEmptyBehaviorContext = createNonEmptyBehaviorContext(axis);
                    S_NonEmptyBehaviorFactory.createForMember(nonEmptyBehaviorContext, member);
                } catch (OlapNonEmptyBehaviorException ex) {
                    // could not process : invalidate all
                    // todo debug logging
                    //--------------------------------------------------------------
                    OlapLoggers.MDX_EVALUATION.warn("[mdx] could not create the non empty behavior => error : " + ex.getMessage());
                    return true;
                }

                if (cm != null) {
                    // multiple [Measures] calc. measures
                    //--------------------------------------------------------------
                    return true;
                }
                cm = member;
            }
        }

        return false;
    }

    /**
     * Derives the behavior by evaluating a fake cell made of the facts "All" member of each
     * visited hierarchy. The evaluators are overridden so that fact and calc-member lookups record
     * a behavior instead of producing a value. Any null return disables the fast path for the
     * axis.
     */
    private S_NonEmptyBehavior setupNonEmptyBehavior(int axisWithMeasures, int axis, List<OlapMember> measureFromAxes) {
        // Any RuntimeException, including the internal errors thrown below and in
        // createNonEmptyBehaviorContext, ends in a null result.
        try {
            // prepare the fake members arrays...
            //---------------------------------------------------------------------
            var fakeMembers = new ArrayList<OlapMember>();

            for (int ii = 0 ; ii < axisTupleDimensionalities.length ; ii++) {
                // Repeats the calc-member rejection for other axes before any fake member is
                // built.
                if (axisWithMeasures != ii && axis != ii && this.mightHaveCalcMembers(ii)) {
                    // disable fast crossjoin for non-empty if there are calc. members in other axes (the fake members might not work)
                    //---------------------------------------------------------------------
                    OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : axis(" + ii + ") might have calc. member");
                    return null;
                }

                // grab the axis tuple dimensionality
                //-------------------------------------------------------------
                var axisTupleDimensionality = this.axisTupleDimensionalities[ii];

                // fake the axis default member for dimension not in the slicer and the other (snd) axis
                //-------------------------------------------------------------
                context.getSchema().forEachHierarchy(axisTupleDimensionality, (index, hierarchy) -> {
                    if (hierarchy.isMeasures()) {
                        // Thrown from inside the callback, this is caught by the outer
                        // RuntimeException handler and turns into null.
                        throw new RuntimeException("internal error: unexpected [Measures] hierarchy");
                    }

                    // TODO: should ragged members be faked?

                    // nothing in the slicer : <<All>> if we can
                    //-------------------------------------------------------------
                    var fakeAll = hierarchy.getAllMember4Facts();
                    fakeMembers.add(fakeAll);
                    return true;
                });
            }

            //---------------------------------------------------------------------
            // #1 if possible create the behavior for measures
            //---------------------------------------------------------------------
            S_NonEmptyBehavior measuresAxisNE = null;

            if (!measureFromAxes.isEmpty()) {
                try {
                    var nonEmptyBehaviorContext = createNonEmptyBehaviorContext(axis);
                    // Built from the whole measures-axis list; a failure disables the fast path
                    // rather than ignoring those measures.
                    measuresAxisNE = S_NonEmptyBehaviorFactory.createForMembers(nonEmptyBehaviorContext, measureFromAxes);
                } catch (OlapNonEmptyBehaviorException e) {
                    // can't process
                    // => invalidate
                    // todo debug logging
                    //-------------------------------------------------------------------
                    OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for measure axis (" + axis + ") : completion with calc. measure");
                    return null;
                }
            }

            //------------------------------------------------------------------------------------
            // #2 create the cell eval. context/tuple/filter with the fake members (for other dims.)
            //------------------------------------------------------------------------------------
            var fakeCell = fakeMembers.toArray(new OlapTuple[fakeMembers.size()]);
            // Built with an empty list as its last argument and reused by both the cell context
            // and the cube evaluator below.
            var cellsContext = new OlapCellsEvaluationContext(context, hasNonEmpty, Collections.emptyList());
            var cellContext = new OlapCellEvaluationContext(cellsContext);
            var cellTuple = OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), cellContext.getTupleFilter(), fakeCell);

            //----------------------------------------------------------------------
            // #3 eval. the cell value and grab the non-empty behavior for the tuple
            //----------------------------------------------------------------------

            // create a cell cube eval. context whose only purpose is to grap the NE behavior !
            var cellsTupleEvaluator = new GFCellsTupleEvaluator(cellsContext);
            // takes the NE behavior for first encountered measure
            var behaviors = new MutableObject<S_NonEmptyBehavior>();
            // Overrides fact evaluation so it only records a behavior and always returns the empty
            // entity, so no fact data is read. With no measures axis it takes the behavior of the
            // fact measure being evaluated; otherwise it rebuilds the behavior from the
            // measures-axis list.
            var eContext = new GFCellEvalContext(cellsTupleEvaluator, cellContext, cellTuple) {
                @Override
                public OlapScalarEntity computeFactsTupleFromFacts(GFFactsEvalTuple evalTuple) {
                    if (measureFromAxes.isEmpty()) {
                        // set the NE behaviors for the found fact measure
                        try {
                            var neb = S_NonEmptyBehaviorFactory.createForMeasure(evalTuple.getMeasure());
                            behaviors.setValue(neb);
                        } catch (OlapNonEmptyBehaviorException ex) {
                            // could not process
                            // => invalidate
                            // todo debug logging
                            //---------------------------------------------------------
                            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : error w/ tuple: " + evalTuple, ex);
                        }
                    }
                    else {
                        // or take the NON EMPTY behaviors from the measures axis
                        // in the case where the slicer had a calc. measure : we must apply the other slicer members on it
                        try {
                            var nonEmptyBehaviorContext = createNonEmptyBehaviorContext();
                            var neb = S_NonEmptyBehaviorFactory.createForMembers(nonEmptyBehaviorContext, measureFromAxes);
                            behaviors.setValue(neb);
                        } catch (OlapNonEmptyBehaviorException ex) {
                            // could not process
                            // => invalidate
                            // todo debug logging
                            //---------------------------------------------------------
                            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : error w/ tuple: " + evalTuple, ex);
                        }
                    }
                    return OlapEmptyEntity.INSTANCE;
                }

                // Local helper of the anonymous class; it forwards the captured axis index to the
                // outer method of the same name.
                private S_NonEmptyBehaviorFactoryContext createNonEmptyBehaviorContext() {
                    return OlapCellProcessorNonEmptyFactory.this.createNonEmptyBehaviorContext(axis);
                }
            };

            //----------------------------------------------------------------------
            // #4a create a fake cell tuple evaluator which will not compute calc. measures
            //----------------------------------------------------------------------
            var cellEvaluator = new GFCellTupleEvaluator(eContext) {
                @Override
                protected OlapScalarEntity doComputeCalcMemberTuple(GFContext context, GFCalcMemberEvalTuple evalTuple) {
                    // no need to exhaust
                    //----------------------------------------------------------------------
                    evalTuple.forEachCalcOrMeasureOnOrder(member -> {
                        // With a measures axis present, measure members are skipped, since their
                        // behavior already comes from that axis's list; returning true moves on to
                        // the next member.
                        if (axisWithMeasures != -1 && member.isMeasure()) {
                            // here we have a [Measures] fake tuple with a calc. measure from non-measures axis already handled
                            //--------------------------------------------------------
                            return true;
                        }

                        // take the context to grab the NE behavior for the used ma. members
                        // the simple fact to create it will add the behavior to eContext
                        // if an error occurred, then next the context can't be used
                        // and the exception will be thrown
                        //--------------------------------------------------------
                        try {
                            var nonEmptyBehaviorContext = createNonEmptyBehaviorContext(axis);
                            var neb = S_NonEmptyBehaviorFactory.createForMember(nonEmptyBehaviorContext, member);

                            // take the first behavior which is not transparent
                            //-----------------------------------------------------------------
                            if (neb.isTransparent()) {
                                // => continue looking for another NE behavior
                                return true;
                            }

                            // Overwrites any behavior recorded by the fact-evaluation override,
                            // and returning false ends the walk.
                            behaviors.setValue(neb);
                            return false;
                        }
                        catch (OlapNonEmptyBehaviorException ex) {
                            // could not process > stop the loop => invalidate
                            // todo debug logging
                            //---------------------------------------------------------
                            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : completion with calc. member");
                            // Ends the walk without recording anything and without throwing, so
                            // evaluation and merge still run with whatever was recorded earlier.
                            return false;
                        }
                    });
                    // return a <empty> as the value does not matter
                    return OlapEmptyEntity.INSTANCE;
                }
            };


            //---------------------------------------------------------------------
            // #5 exhaust the fake tuple and grab the non-empty behavior
            //---------------------------------------------------------------------
            try {
                // Initialised with the same fakeCell array the cell tuple was built from, before
                // the tuple is evaluated.
                cellsTupleEvaluator.init(fakeCell);

                // eval. the tuple
                cellEvaluator.getCellValue(eContext, cellTuple);

                // Either argument may be null: the first when there is no measures axis, the
                // second when no override recorded a behavior.
                return S_NonEmptyBehaviorOperator.merge(measuresAxisNE, behaviors.get());
            } catch (OlapException ex) {
                // could not process
                // => invalidate
                // todo debug logging
                //-------------------------------------------------------------------
                OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : fake eval. error", ex);
                return null;
            }
        }
        catch (RuntimeException ex) {
            // could not process
            // => invalidate
            // todo debug logging
            //-----------------------------------------------------------------------------------------
            OlapLoggers.MDX_EVALUATION.debug("[mdx] fast NON EMPTY disabled for axis (" + axis + ") : fake unexpected error", ex);
            return null;
        }
    }

    /**
     * Builds the behavior-factory context from the axis dimensionality. It throws a
     * RuntimeException if called before create(boolean) has filled that axis.
     */
    private S_NonEmptyBehaviorFactoryContext createNonEmptyBehaviorContext(int axis) {
        var dimensionality = axisTupleDimensionalities[axis];
        if (dimensionality == null) {
            throw new RuntimeException("internal error: unexpected missing axis [" + axis + "] dimensionality");
        }

        OlapLoggers.MDX_EVALUATION.debug("[mdx] create NON EMPTY behavior context for axis (" + axis + ") with dimensionality : " + dimensionality.asString(context));

        return context.createNonEmptyBehaviorContext(dimensionality);
    }
}
