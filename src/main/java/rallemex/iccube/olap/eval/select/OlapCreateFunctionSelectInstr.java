/*
 * Declares a user-defined function in a SELECT. getFunctionDeclaration picks the function class
 * from the flags: constant takes priority over static evaluation, static evaluation is split by
 * whether there are parameters, and otherwise a plain declared function is built. Execution builds
 * the declaration, hands it to the statement context through addDeclaredFunctionIfNotContained and
 * returns the function name as a string entity.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.function.OlapExecutedWithoutPreparedInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapConstDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticNoParamDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticWithParamDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

public class OlapCreateFunctionSelectInstr extends OlapExecutedWithoutPreparedInstr<OlapSelectStatementExecutionContext> {

	@SuppressWarnings("unused")
	private final OlapInstrLocationRange idRange;
	private final boolean constant;
	private final boolean staticEvaluation;
	private final String name;
	private final List<OlapDeclaredFunctionParameter> argNames;
	private final OlapInstr body;
	private final boolean cached;

	public OlapCreateFunctionSelectInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange range, boolean constant, boolean staticEvaluation, String name,
			List<OlapDeclaredFunctionParameter> argNames, OlapInstr body, boolean cached) {
		super(range);

		this.idRange = idRange;
		this.constant = constant;
		this.staticEvaluation = staticEvaluation;
		this.name = name;
		this.argNames = argNames;
		this.body = body;
		this.body.setParent(this);
		this.cached = cached;
	}

	@Override
	public String typeForError() {
		return "FUNCTION";
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		if (v.visit(this)) {
			this.body.accept(v);
		}
	}

	/**
	 * Each call creates a new declaration object. For example, constant=true ignores both
	 * staticEvaluation and the arguments. constant=false with staticEvaluation=true and no
	 * parameters gives the no-parameter static form. When both flags are false the cached flag is
	 * not used.
	 */
	public OlapDeclaredFunction getFunctionDeclaration() {
		OlapDeclaredFunction function;

		if (this.constant) {
			function = new OlapConstDeclaredFunction(this.name, this.body, this.cached);
		} else if (this.staticEvaluation) {
			if (this.argNames.isEmpty()) {
				function = new OlapStaticNoParamDeclaredFunction(true, this.name, this.argNames, this.body, null, this.cached);
			} else {
				function = new OlapStaticWithParamDeclaredFunction(true, this.name, this.argNames, this.body, null, this.cached);
			}
		} else {
			function = new OlapDeclaredFunction(this.name, this.argNames, this.body);
		}

		return function;
	}

	@Override
	protected OlapEntity doExecute(OlapSelectStatementExecutionContext context) {
		OlapDeclaredFunction function = getFunctionDeclaration();

		// The identifier range is passed with the declaration as its location.
		context.addDeclaredFunctionIfNotContained(this.idRange, function);
		
		// The result entity holds only the function's name, not the function object.
		return new OlapStringEntity<>(this.name);
	}

	@Override
	public String toStringForDebugger() {
		return "Function : " + this.name;
	}

}
