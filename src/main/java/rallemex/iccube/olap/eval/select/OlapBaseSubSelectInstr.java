/*
 * Shared base for sub-selects that evaluates the slicer and the axes and packages the outcome into
 * an OlapResSubSelect. A non-visual flag is stored for subclasses and callers. executeSubSelect
 * has to evaluate the slicer first, because its result is an input to axis evaluation.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.entity.result.OlapResSubSelect;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBaseSubSelectInstr extends OlapSelectInstr {
	
	/**
	 * Set once by the constructor and only exposed here; this class does not use it for
	 * evaluation.
	 */
	private final boolean isNonVisual;

	public OlapBaseSubSelectInstr(MdxAnnotation[] annotations, OlapInstrLocationRange range, OlapAxisInstr[] axisInstrs, @Nullable OlapSlicerInstr slicerInstr,
			boolean nonVisual) {
		super(annotations, range, axisInstrs, slicerInstr);

		this.isNonVisual = nonVisual;
	}

	public boolean isNonVisual() {
		return this.isNonVisual;
	}

	/**
	 * Both evaluation calls pass true. The result bundles this instruction with the axis tuple
	 * sets, the sub-cubes reported by axis evaluation and the slicer.
	 */
	protected OlapResSubSelect executeSubSelect(OlapSelectStatementExecutionContext context) {
		// build slicer, optional
		OlapResSlicer slicer = evaluateSlicer(context, true);

		// evaluate axis expressions and generate results (key set)
		OlapSelectAxisExprResult res = evaluateAxisExpressions(context, slicer, true);
		List<OlapTupleSet<OlapTuple>> axes = res.axes();
		List<OlapSubCubeEntity> subCubes = res.subCubes();
		
		return new OlapResSubSelect(this, axes, subCubes, slicer);
	}

}
