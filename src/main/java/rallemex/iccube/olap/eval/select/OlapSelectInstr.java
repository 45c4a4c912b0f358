/*
 * Holds the axis instructions and optional slicer instruction that MDX select statements share,
 * and makes the statement the parent of each one when it is built. evaluateSlicer runs the slicer
 * and turns its set into a checked slicer, or null. evaluateAxisExpressions runs each axis in a
 * top-level or sub-query context and can pass that slicer to the sub-query contexts. It collects
 * the axis tuple sets and any sub-cube entities, and it rejects measures on more than one axis. At
 * top level it registers each collected set on the shared statement context. assertHierarchyUsage
 * separately rejects a hierarchy that sample tuples show on two axes, but only when the context
 * asks for dimensionality checks.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRanges;
import rallemex.iccube.olap.eval.select.context.OlapAxisEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapSlicerEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSubSelectAxisEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapTopLevelAxisEvaluationContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSelectInstr extends OlapMdxStatementInstr<OlapSelectStatementExecutionContext> {

	/**
	 * Kept in query order, and axis indexes into this array supply the location ranges used in
	 * error messages.
	 */
	protected final OlapAxisInstr[]              axisInstrs;

	/**
	 * Null when the statement has no WHERE clause, so every use checks for null first.
	 */
	@Nullable
	protected final OlapSlicerInstr               slicerInstr;

	private final MdxAnnotation[] annotations;

	protected OlapSelectInstr(MdxAnnotation[] annotations,
	                          OlapInstrLocationRange range, OlapAxisInstr[] axisInstrs,
	                          @Nullable OlapSlicerInstr slicerInstr) {
		super(range);
		this.annotations = annotations;
		this.axisInstrs = axisInstrs;
		// Each axis is re-parented to this statement, so an axis instruction belongs to a single
		// statement.
		for (OlapAxisInstr instr : this.axisInstrs) {
			instr.setParent(this);
		}
		this.slicerInstr = slicerInstr;
		if (this.slicerInstr != null) {
			this.slicerInstr.setParent(this);
		}
	}

	@Override
	public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
		return IcCubeSchemaAccessLockMode.READ;
	}

	public abstract String getCubeName();

	@Override
	public MdxAnnotation[] getAnnotations() {
		return annotations;
	}

	public OlapAxisInstr[] getAxisInstrs() {
		return axisInstrs;
	}

	/**
	 * Returns true as soon as one axis reports isAxes, and false for a null array, an empty array
	 * or no such axis.
	 */
	public boolean isOnAxes() {
		if (axisInstrs != null) {
			for (OlapAxisInstr axisInstr : axisInstrs) {
				if (axisInstr.isAxes()) {
					return true;
				}
			}
		}
		return false;
	}

	@Nullable
	public OlapSlicerInstr getSlicerInstr() {
		return slicerInstr;
	}

	/**
	 * Returns the axis tuple sets in axis order, plus the sub-cube entities, or null in place of
	 * the sub-cube list when there are none. Axes that contribute nothing are left out, so a list
	 * position can be lower than the axis index.
	 */
	protected OlapSelectAxisExprResult evaluateAxisExpressions(OlapSelectStatementExecutionContext sContext, @Nullable OlapResSlicer slicer, boolean isInSubQuery) {
		final List<OlapTupleSet<OlapTuple>> axesAsSets = new ArrayList<>();
		final List<OlapSubCubeEntity>       subCubes   = new ArrayList<>();
		for (int idx = 0; idx < axisInstrs.length; idx++) {
			OlapAxisInstr axisInstr = axisInstrs[idx];
			final OlapAxisEvaluationContext axisEvaluationContext;
			// Only the sub-query context receives the slicer, so the top-level path ignores the
			// slicer argument.
			if (!isInSubQuery) {
				axisEvaluationContext = new OlapTopLevelAxisEvaluationContext(sContext, axisInstr);
			} else {
				axisEvaluationContext = new OlapSubSelectAxisEvaluationContext(sContext, slicer, axisInstr);
			}
			final long startMS = System.currentTimeMillis();
			OlapLoggers.MDX_EVALUATION.debug("[mdx] " + (isInSubQuery ? "(sub-query) " : "") + "axis(" + idx + ") (instr) started");
			final OlapEntity axisAsEntity = axisInstr.execute(axisEvaluationContext);
			OlapLoggers.MDX_EVALUATION.debug("[mdx] " + (isInSubQuery ? "(sub-query) " : "") + "axis(" + idx + ") (instr) completed in " + CdTimeUtils.formatMillisEx(startMS));
			if (axisAsEntity instanceof OlapSubCubeEntity sce) {
				subCubes.add(sce);
			} else if (axisAsEntity.isMdxNull()) {
				axesAsSets.add(OlapSetFactory.empty());
			} else {
				final OlapTupleSet<OlapTuple> mySet = (OlapTupleSet<OlapTuple>) axisAsEntity;
				// A neutral set adds nothing and is not registered, because the continue also
				// skips the addAxis step below.
				if (mySet.isNeutralElement()) {
					continue;
				}
				if (isInSubQuery) {
					final long size = mySet.fastEstimatedSize();
					OlapLoggers.MDX_EVALUATION.debug("[mdx] (sub-query) axis(" + idx + ") (instr) size: " + size);
					// The iterator is reset before the first next() call, so the check always
					// reads the set's first tuple and not a leftover position.
					final OlapIterator<OlapTuple> mySetIterator = mySet.getIterator(false);
					mySetIterator.reset();
					final OlapTuple firstTuple = mySetIterator.next();
					// A sub-query axis with no tuples is kept as an empty set and not dropped, so
					// it still takes a position in the result.
					if (firstTuple == null) {
						axesAsSets.add(OlapSetFactory.empty());
						continue;
					} else {
						// a sub-query axis starting with the 'all' member does not restrict anything
						if (firstTuple.isAll()) {
							continue;
						}
					}
				}
				axesAsSets.add(mySet);
			}
			// Registers the set just added for this axis; a neutral axis is skipped before this
			// and a sub-cube result adds no set.
			if (!isInSubQuery && !(axisAsEntity instanceof OlapSubCubeEntity)) {
				sContext.addAxis(axesAsSets.get(axesAsSets.size() - 1));
			}
		}

		// Holds the list index of the first axis found with the measures hierarchy, or -1 when
		// none has it. For example, if list positions 0 and 2 both include measures, the loop
		// records 0 and then throws at 2, using the location range of axisInstrs[2].
		int axisWithMeasures = -1;
		for (int ii = 0; ii < axesAsSets.size(); ii++) {
			final OlapTupleSet<OlapTuple>    axisAsSet     = axesAsSets.get(ii);
			final OlapTupleDimensionality    dimensionality = axisAsSet.getTupleDimensionality();
			// Sets without a tuple dimensionality are not checked for measures.
			if (dimensionality != null) {
				final OlapHierarchy measuresHierarchy = sContext.getMeasuresHierarchy();
				if (dimensionality.isIn(measuresHierarchy)) {
					if (axisWithMeasures != -1) {
						final OlapInstrLocationRange range = axisInstrs[ii].getLocationRange();
						final OlapError<OlapErrorLocation, OlapErrorCode> error = new OlapError<>(range, OlapErrorCode.AXIS_SELECT_MULTIPLE_HIERARCHY, "Measures");
						throw new OlapEvaluationException(error);
					}
					axisWithMeasures = ii;
				}
			}
		}

		return new OlapSelectAxisExprResult(axesAsSets, !subCubes.isEmpty() ? subCubes : null);
	}

	/**
	 * Does nothing unless the context enables dimensionality checks. Each array index is read as
	 * an axis number. If tuples 0 and 1 both hold a member of hierarchy H, H maps to [0, 1], and
	 * the error lists the ranges of both axes. A hierarchy seen twice inside one tuple maps to [0,
	 * 0], which also has more than one entry and throws.
	 */
	public void assertHierarchyUsage(OlapMdxStatementExecutionContext context, OlapTuple[] anyAxisTuples) {
		if (context.isDimensionalityCheck()) {
			Map<OlapHierarchy, List<Integer>> hierarchies = new HashMap<>();
			for (int idx = 0; idx < anyAxisTuples.length; idx++) {
				OlapTuple anyTuple = anyAxisTuples[idx];
				setupHierarchyUsage(hierarchies, anyTuple, idx);
			}

			for (Map.Entry<OlapHierarchy, List<Integer>> entry : hierarchies.entrySet()) {
				if (entry.getValue().size() > 1) {
					List<OlapInstrLocationRange> ranges = new ArrayList<>();
					for (int axisNumber : entry.getValue()) {
						ranges.add(axisInstrs[axisNumber].getLocationRange());
					}
					// The combined ranges reuse the statement's own MDX text and hash, so the
					// error can point at several axes of the same query.
					OlapInstrLocationRanges axisRanges = new OlapInstrLocationRanges(getLocationRange().mdx(), getLocationRange().mdxHash(), ranges);
					final OlapError<OlapErrorLocation, OlapErrorCode> error = new OlapError<>(axisRanges, OlapErrorCode.AXIS_SELECT_MULTIPLE_HIERARCHY, entry.getKey().getUniqueName(context.getNameContext()));
					throw new OlapEvaluationException(error);
				}
			}
		}
	}

	private static void setupHierarchyUsage(Map<OlapHierarchy, List<Integer>> hierarchies, @Nullable OlapTuple anyTuple, int axisNumber) {
		// A null tuple adds no usage, so an axis without a sample tuple never counts toward a
		// conflict.
		if (anyTuple == null) {
			return;
		}
		for (int idx = 0; idx < anyTuple.getMemberCount(); idx++) {
			OlapHierarchy hierarchy = anyTuple.getMember(idx).getHierarchy();
			List<Integer> axes = hierarchies.get(hierarchy);
			if (axes == null) {
				axes = new ArrayList<>();
				hierarchies.put(hierarchy, axes);
			}
			axes.add(axisNumber);
		}
	}

	/**
	 * Returns null when there is no WHERE clause or its set is the neutral element. An MDX null
	 * result, or a set that OlapResSlicer.create cannot turn into a slicer, throws
	 * SLICER_NULL_EVAL. Any other slicer is checked with assertConsistency against the statement
	 * context before it is returned.
	 */
	@Nullable
	protected OlapResSlicer evaluateSlicer(OlapSelectStatementExecutionContext scontext, boolean isInSubQuery) {
		if (slicerInstr == null) {
			return null;
		}
		final OlapSlicerEvaluationContext slicerEvaluationContext = new OlapSlicerEvaluationContext(scontext, isInSubQuery);
		final OlapEntity slicerAsEntity = slicerInstr.execute(slicerEvaluationContext);
		if (slicerAsEntity.isMdxNull()) {
			throw new OlapEvaluationException(new OlapError<>(slicerInstr.getLocationRange(), OlapErrorCode.SLICER_NULL_EVAL));
		}
		final OlapTupleSet slicerAsSet = (OlapTupleSet) slicerAsEntity;
		if (slicerAsSet.isNeutralElement()) {
			return null;
		}
		final OlapResSlicer slicer = OlapResSlicer.create(slicerEvaluationContext, slicerInstr, slicerAsSet);
		if (slicer == null) {
			throw new OlapEvaluationException(new OlapError<>(slicerInstr.getLocationRange(), OlapErrorCode.SLICER_NULL_EVAL));
		}
		slicer.assertConsistency(scontext);
		return slicer;
	}

}
