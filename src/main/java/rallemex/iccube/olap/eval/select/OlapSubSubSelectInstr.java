package rallemex.iccube.olap.eval.select;

import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.entity.result.OlapResSubSelect;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Sub-select nested around another sub-select, with an optional slicer of its own; it takes its cube
 * from the inner sub-select.
 */
public class OlapSubSubSelectInstr extends OlapBaseSubSelectInstr {

	private final OlapBaseSubSelectInstr subSelectInstr;

	public OlapSubSubSelectInstr(MdxAnnotation[] annotations, OlapInstrLocationRange range, OlapBaseSubSelectInstr subSelectInstr, boolean isNonVisual, OlapAxisInstr[] axisInstrs,
	                             @Nullable OlapSlicerInstr slicerInstr) {
		super(annotations, range, axisInstrs, slicerInstr, isNonVisual);
		this.subSelectInstr = subSelectInstr;
		this.subSelectInstr.setParent(this);
	}

	@Override
	public String typeForError() {
		return "SUB-SELECT";
	}

	@Override
	public String getCubeName() {
		return subSelectInstr.getCubeName();
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		if (v.visit(this)) {
			subSelectInstr.accept(v);
			for (OlapAxisInstr axisInstr : axisInstrs) {
				axisInstr.accept(v);
			}
			if (slicerInstr != null) {
				slicerInstr.accept(v);
			}
		}
	}

	/**
	 * The inner sub-select is run first. This level's slicer and axes are then evaluated as
	 * sub-query ones, and the inner result is passed along as its parent.
	 */
	@Override
	protected OlapResSubSelect doExecute(OlapSelectStatementExecutionContext context) {
		final OlapResSubSelect subAxes     = (OlapResSubSelect) subSelectInstr.execute(context);
		final OlapResSlicer            slicer      = evaluateSlicer(context, true);
		final OlapSelectAxisExprResult res = evaluateAxisExpressions(context, slicer, true);
		// subCubes is null when no axis produced a sub-cube.
		final List<OlapTupleSet<OlapTuple>> axes      = res.axes();
		final List<OlapSubCubeEntity>       subCubes  = res.subCubes();
		return new OlapResSubSelect(this, axes, subCubes, slicer, subAxes);
	}

	@Override
	public String toStringForDebugger() {
		return "Sub-Sub-Select";
	}
}
