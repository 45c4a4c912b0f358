/*
 * Holds the evaluated parts of an MDX sub-select: its axis tuple sets, an optional slicer,
 * optional sub-cubes and an optional nested sub-select that forms a chain. createValidatedAxes
 * flattens each axis into materialized tuple lists through convert, keeps only the tuples the
 * slicer's dimension filter accepts through filter, then recurses into the nested sub-select and
 * filters its result with this same slicer. isVoidAxis and getSubCubes also read the nested
 * sub-select. The fields other than instr are final, and nothing in this class changes instr after
 * construction.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.OlapBaseSubSelectInstr;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResSubSelect extends OlapOtherNonScalarAbstractEntity {
	// PUBLIC CONSTS ====================================================================================================

	public static final String FRIENDLY_NAME = "MDX sub-select";

	// MEMBERS ==========================================================================================================

	private final List<OlapTupleSet<OlapTuple>> axes;
	@Nullable
	private final OlapResSlicer slicer;
	@Nullable
	private final OlapResSubSelect subSubSelect;
	@Nullable
	private final List<OlapSubCubeEntity> subCubes;
	private OlapBaseSubSelectInstr instr;

	// CONSTRUCTOR ======================================================================================================

	public OlapResSubSelect(
			OlapBaseSubSelectInstr instr, List<OlapTupleSet<OlapTuple>> axes,
			@Nullable List<OlapSubCubeEntity> subCubes, @Nullable OlapResSlicer slicer) {
		this(instr, axes, subCubes, slicer, null);
	}

	public OlapResSubSelect(
			OlapBaseSubSelectInstr instr, List<OlapTupleSet<OlapTuple>> axes,
			@Nullable List<OlapSubCubeEntity> subCubes, @Nullable OlapResSlicer slicer, @Nullable OlapResSubSelect subSubSelect) {
		this.instr = instr;
		this.axes = axes;
		this.subCubes = subCubes;
		this.slicer = slicer;
		this.subSubSelect = subSubSelect;
	}

	// UTILS ============================================================================================================

	@Nullable
	private static List<List<OlapTuple>> filter(@Nullable OlapSlicerFilter slicerAsFilter, @Nullable List<List<OlapTuple>> axes) {
		if (slicerAsFilter != null && axes != null) {
			List<List<OlapTuple>> filteredAxes = new ArrayList<>();
			for (List<OlapTuple> axis : axes) {
				List<OlapTuple>filterAxis = new ArrayList<>();
				for (OlapTuple tuple : axis) {
					if (slicerAsFilter.isAccepting(tuple)) {
						filterAxis.add(tuple);
					}
				}
				if (filterAxis.isEmpty()) {
					return null;
				}
				filteredAxes.add(filterAxis);
			}
			return filteredAxes;
		}
		return axes;
	}

	/**
	 * Each axis is iterated with getIterator(false) and crossjoin-materialized, and every
	 * resulting tuple list is appended in axis order, so the output can hold more lists than there
	 * are axes.
	 */
	private static List<List<OlapTuple>> convert(List<OlapTupleSet<OlapTuple>> axes) {
		List<List<OlapTuple>> converted = new ArrayList<>();
		for (int ii = 0; ii < axes.size(); ii++) {
			OlapTupleSet<OlapTuple> axis = axes.get(ii);
			OlapIterator<OlapTuple> axisTuples = axis.getIterator(false);
			List<List<OlapTuple>> materialized = axisTuples.asCrossjoinMaterializedTuples();
			converted.addAll(materialized);
		}
		return converted;
	}

	/**
	 * True only when this level and every nested level have no axes; for example, empty axes here
	 * with a nested sub-select holding one axis gives false.
	 */
	public boolean isVoidAxis() {
		return axes.isEmpty() && (subSubSelect == null || subSubSelect.isVoidAxis());
	}

	@Nullable
	public List<OlapSubCubeEntity> getSubCubes() {
		// A new list is built, so callers can change the result without touching the fields; only
		// the immediate nested sub-select's own sub-cubes are added, not deeper levels, and null
		// is returned when neither has any.
		List<OlapSubCubeEntity> sCubes = null;
		if (subCubes != null) {
			sCubes = new ArrayList<>(subCubes);
		}
		if (subSubSelect != null && subSubSelect.subCubes != null) {
			if (sCubes == null) {
				sCubes = new ArrayList<>();
			}
			sCubes.addAll(subSubSelect.subCubes);
		}
		return sCubes;
	}

	// METHODS ==========================================================================================================

	public boolean isNonVisual() {
		return instr.isNonVisual();
	}

	/**
	 * Returns null when any axis, here or in the nested chain, ends up empty after slicer
	 * filtering, so a caller can treat null as no valid axes.
	 */
	@Nullable
	public List<List<OlapTuple>> createValidatedAxes() {
		OlapSlicerFilter slicerAsFilter;
		if (slicer != null) {
			slicerAsFilter = slicer.getSlicerDimensionFilter();
		} else {
			slicerAsFilter = null;
		}
		List<List<OlapTuple>> validatedAxes = new ArrayList<>();
		List<List<OlapTuple>> axisTuples = convert(axes);
		List<List<OlapTuple>> axes = filter(slicerAsFilter, axisTuples);
		// Without a slicer, filter does not drop empty axes, so the loop below still rejects them.
		if (axes == null) {
			return null;
		}
		for (List<OlapTuple> axis : axes) {
			if (axis == null || axis.isEmpty()) {
				return null;
			}
		}
		validatedAxes.addAll(axes);
		if (subSubSelect != null) {
			List<List<OlapTuple>> axisTuples1 = subSubSelect.createValidatedAxes();
			// A null result from the nested call passes through filter unchanged and makes this
			// method return null as well.
			List<List<OlapTuple>> axes1 = filter(slicerAsFilter, axisTuples1);
			if (axes1 == null) {
				return null;
			}
			for (List<OlapTuple> axis : axes1) {
				if (axis == null || axis.isEmpty()) {
					return null;
				}
			}
			validatedAxes.addAll(axes1);
		}
		return validatedAxes;
	}

	// OVERRIDEN ========================================================================================================

	@Override
	public String getFriendlyTypeName() {
		return FRIENDLY_NAME;
	}

	@Override
	public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString {
		return "";
	}

	@Override
	public String toStringForDebugger() {
		return getFriendlyTypeName();
	}

	@Override
	public String toStringForDebuggerAsValue() {
		return toStringForDebugger();
	}

}
