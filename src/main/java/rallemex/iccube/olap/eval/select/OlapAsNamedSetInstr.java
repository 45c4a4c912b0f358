/*
 * Binds a set expression to an AS name for the prepare phase. The constructor makes this node the
 * parent of its argument. accept walks into the argument only when the visitor returns true.
 * doPrepare prepares the argument, wraps it with the alias in an OlapAsNamedSetPreparedInstr and
 * pushes that wrapper onto the prepare context.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class OlapAsNamedSetInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {

	private final String asName;
	private OlapInstr arg;

	public OlapAsNamedSetInstr(OlapInstrLocationRange range, OlapInstr arg, String asName) {
		super(range);
		
		this.asName = asName;
		setupArg(arg);
	}
	
	@Override
	public String typeForError() {
		return "AS NAMED SET";
	}

	@Override
	@SuppressWarnings("boxing")
	public String toStringForDebugger() {
		return this.arg.toStringForDebugger() + " AS " + this.asName;
	}

	/**
	 * Sets the argument's parent link to this instruction, so the tree stays linked upward.
	 */
	private void setupArg(OlapInstr instr) {
		this.arg = instr;
		this.arg.setParent(this);
	}

	public String getAsName() {
		return this.asName;
	}
	
	public OlapInstr getArg() {
		return this.arg;
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		if (v.visit(this)) {
			this.arg.accept(v);
		}
	}

	@Override
	protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
		OlapPreparedInstr pArg = this.arg.prepare(context);

		OlapAsNamedSetPreparedInstr instr = new OlapAsNamedSetPreparedInstr(this, this.asName, pArg);
		// The argument is prepared before the wrapper is pushed, so the name is registered only
		// after its argument has been prepared.
		context.pushAsNameSet(instr);
		return instr;
	}

}
