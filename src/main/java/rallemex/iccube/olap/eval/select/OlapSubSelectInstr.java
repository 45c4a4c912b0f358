/*
 * Sub-select over a cube named directly by an identifier. It keeps the identifier as a child and
 * stores the identifier's last part as the cube name. Visitors go through the cube identifier,
 * then the axes in order, then the slicer if there is one. Running it hands the work to the base
 * class's executeSubSelect with the statement context.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.entity.result.OlapResSubSelect;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

public class OlapSubSelectInstr extends OlapBaseSubSelectInstr {

	private final String               cubeName;
	private final OlapIdentifierInstr cubeIdentifier;

	public OlapSubSelectInstr(MdxAnnotation[] annotations, OlapInstrLocationRange range, OlapIdentifierInstr cube, boolean isNonVisual, OlapAxisInstr[] axisInstrs,
	                          @Nullable OlapSlicerInstr slicerInstr) {
		super(annotations, range, axisInstrs, slicerInstr, isNonVisual);
		this.cubeIdentifier = cube;
		// The name is read once here, so later changes to the identifier do not change
		// getCubeName.
		this.cubeName = cube.getId().getLastPartAsName();
		this.cubeIdentifier.setParent(this);
	}

	@Override
	public String typeForError() {
		return "SUB-SELECT";
	}

	@Override
	public String getCubeName() {
		return cubeName;
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		// Children are visited only when the visitor accepts this sub-select, and always in the
		// same order: cube, axes, slicer.
		if (v.visit(this)) {
			cubeIdentifier.accept(v);
			for (OlapAxisInstr axisInstr : axisInstrs) {
				axisInstr.accept(v);
			}
			if (slicerInstr != null) {
				slicerInstr.accept(v);
			}
		}
	}

	@Override
	protected OlapResSubSelect doExecute(OlapSelectStatementExecutionContext context) {
		return executeSubSelect(context);
	}

	@Override
	public String toStringForDebugger() {
		return "Sub-Select";
	}
}
