/*
 * Holds a calculated member declared in a SELECT statement: its parsed identifier, name, anchor
 * identifier, formula and cell properties. Execution first resolves the unique name from the
 * parsed identifier. It then builds the member through createCalcMember, hands it to the context's
 * select-level calculated member manager and returns it. Visibility, solve order and cell property
 * values are read through the properties object and are not copied into fields.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.eval.function.OlapExecutedWithoutPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateCalcMemberEvaluationContext;

import java.util.List;

public class OlapCreateCalcMemberSelectInstr extends OlapExecutedWithoutPreparedInstr<OlapCreateCalcMemberEvaluationContext> {

	/**
	 * Passed on to createCalcMember to tell it where the member was declared.
	 */
	private final boolean definedAtSelectStatementLevel;
	private final MdxIdentifierExpression parsedId;
	private final String name;
	private final OlapEntityIdentifier anchorId;
	@SuppressWarnings("unused")
	private final OlapInstrLocationRange idRange;
	private final OlapInstr formula;
	private final OlapCellProperties properties;
	/**
	 * Passed to createCalcMember as the member's declaration order; it is assigned only in the
	 * constructor.
	 */
	private long declarationOrder;

	public OlapCreateCalcMemberSelectInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange range, boolean definedAtSelectStatementLevel,
			long declarationOrder, MdxIdentifierExpression parsedId, String name, OlapEntityIdentifier anchorId, OlapInstr formula, OlapCellProperties properties) {
		super(range);

		this.definedAtSelectStatementLevel = definedAtSelectStatementLevel;
		this.declarationOrder = declarationOrder;
		this.parsedId = parsedId;
		this.name = name;
		this.anchorId = anchorId;
		this.idRange = idRange;
		this.formula = formula;
		// The formula gets this instruction as its parent, in the same way as the child
		// instructions of the other select instructions.
		this.formula.setParent(this);
		this.properties = properties;
	}

	@Override
	public String toStringForDebugger() {
		return "Calc. Member : " + this.anchorId.toString() + ".[" + this.name + "]";
	}

	@Override
	public String typeForError() {
		return "CALCULATED MEMBER";
	}

	public String getName() {
		return this.name;
	}

	public int getVisible() {
		return this.properties.getVisible();
	}

	public int getSolveOrder() {
		return this.properties.getSolveOrder();
	}

	public OlapInstr getFormula() {
		return this.formula;
	}

	public List<OlapCellPropertyValue> getCellPropertyValues() {
		return this.properties.getCellPropertyValues();
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		if (v.visit(this)) {
			this.formula.accept(v);
		}
	}

	// -------------------------------------
	// Create Calculated Member at SELECT
	// -------------------------------------

	@Override
	protected OlapEntity doExecute(OlapCreateCalcMemberEvaluationContext context) {
		// The unique name is resolved with false as the second argument, before the member exists,
		// so that it can be passed into createCalcMember.
		String definedUniqueName = context.definedCalcMemberUniqueName(this.parsedId, false);
		OlapCalculatedMember calcMember = createCalcMember(context, this.definedAtSelectStatementLevel, this.declarationOrder, this.idRange, this.anchorId,
				this.name, this.formula, this.properties, definedUniqueName);

		OlapSelectCalculatedMemberManager selectCalcMemberManager = context.getSelectCalcMemberManager();
		// Registration goes through addIfNotContained with this instruction's location range and
		// the context's name context. The method returns the member it has just created in any
		// case.
		selectCalcMemberManager.addIfNotContained(getLocationRange(), context.getNameContext(), calcMember);
		
		return calcMember;
	}

}
