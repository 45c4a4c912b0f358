/*
 * Represents an MDX member access on a Java object value. It holds the target object expression,
 * the member name, a field flag and the argument instructions. Preparing it prepares each argument
 * and then the target, and combines them with a new OlapJavaObjectMethodHelper in an
 * OlapGenericMethodPreparedInstr.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.iccube.olap.eval.execinstr.OlapGenericMethodPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapJavaObjectMethodCallInstr extends OlapMethodCallInstr {

	private final OlapInstr currentObject;
	private final boolean isField;
	private final OlapMethodCallArgInstr[] instArgs;

	public OlapJavaObjectMethodCallInstr(OlapInstrLocationRange range, OlapInstr currentObject, String methodName, boolean isField, OlapMethodCallArgInstr[] instArgs) {
		super(range, methodName);
		this.currentObject = currentObject;
		this.isField = isField;
		this.instArgs = instArgs;

		// Every child instruction gets this node as its parent.
		currentObject.setParent(this);
		for (int idx = 0; idx < instArgs.length; idx++) {
			instArgs[idx].setParent(this);
		}
	}

	@Override
	protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {

		OlapPreparedInstr[] args = new OlapPreparedInstr[instArgs.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = instArgs[i].prepare(context);
		}

		// Each call to doPrepare builds its own helper.
		OlapJavaObjectMethodHelper helper = new OlapJavaObjectMethodHelper(this, isField);
		return new OlapGenericMethodPreparedInstr(
				this, helper, currentObject.prepare(context), args
		);
	}

	@Override
	public String getModuleName() {
		return "object";
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		// Children are visited only when the visitor accepts this node: the target object first,
		// then the arguments in order.
		if (v.visit(this)) {
			currentObject.accept(v);
			for (int i = 0; i < instArgs.length; i++) {
				instArgs[i].accept(v);
			}
		}
	}

	@Override
	public String typeForError() {
		return "OBJECT FUNCTION CALL";
	}
}
