/*
 * Wraps the content instruction of a WHERE clause, made its parent at construction. A visitor
 * reaches the content only after it accepts the slicer itself. Preparing prepares the content
 * first and wraps the result in a slicer prepared instruction that keeps a reference back to this
 * instruction.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapSlicerPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class OlapSlicerInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

	private OlapInstr content;

	public OlapSlicerInstr(OlapInstrLocationRange range, OlapInstr content) {
		super(range);
		setupContent(content);
	}

	@Override
	public String typeForError() {
		return "SLICER";
	}

	/**
	 * The content must not be null, since setParent is called on it right away.
	 */
	private void setupContent(OlapInstr instr) {
		this.content = instr;
		this.content.setParent(this);
	}

	public OlapInstr getContent() {
		return content;
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		if (v.visit(this)) {
			content.accept(v);
		}
	}

	@Override
	protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
		// The content is prepared with the same context before the wrapper is built, so the
		// slicer's prepared form always holds its prepared content.
		final OlapPreparedInstr pContent = content.prepare(context);
		return new OlapSlicerPreparedInstr(this, pContent);
	}

	@Override
	public String toStringForDebugger() {
		return "Where";
	}
}
