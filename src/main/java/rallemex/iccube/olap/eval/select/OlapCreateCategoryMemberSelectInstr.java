/*
 * Declares a category member in a SELECT in one of two forms, chosen by the calculated flag. The
 * plain form is built by createCategoryMember in REQUEST scope and returned. The calculated form
 * first builds a helper calculated member from the same identifier and formula, only to resolve
 * its parent and name. Those feed an OlapCalcCategoryMember, which is then handed to the
 * select-level calculated member manager. setupDynamicLogic is a separate entry point for dynamic
 * members and refuses a member that already has logic.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.member.OlapCalcCategoryMember;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapCategoryMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.function.OlapExecutedWithoutPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateCalcMemberEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateCategoryMemberEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

public class OlapCreateCategoryMemberSelectInstr extends OlapExecutedWithoutPreparedInstr<OlapCreateCategoryMemberEvaluationContext> {

	/**
	 * Kept for the helper calculated member, which is given this range as the location of its
	 * identifier.
	 */
	private final OlapInstrLocationRange idRange;
	private final OlapEntityIdentifier id;
	private final boolean dynamicEvaluation;
	private final boolean calculated;
	private final OlapInstr formula;
	private final OlapCategoryMemberProperties properties;

	public OlapCreateCategoryMemberSelectInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange range, OlapEntityIdentifier id, boolean dynamicEvaluation,
			boolean calculated, OlapInstr formula, OlapCategoryMemberProperties properties) {
		super(range);

		this.idRange = idRange;
		this.id = id;
		this.dynamicEvaluation = dynamicEvaluation;
		this.calculated = calculated;
		this.formula = formula;
		this.formula.setParent(this);
		this.properties = properties;
	}

	@Override
	public String toStringForDebugger() {
		return "Category Member : " + this.id.asString();
	}

	@Override
	public String typeForError() {
		return "CATEGORY MEMBER";
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		if (v.visit(this)) {
			this.formula.accept(v);
		}
	}

	public boolean isDynamicEvaluation() {
		return this.dynamicEvaluation;
	}

	@Override
	protected OlapEntity doExecute(OlapCreateCategoryMemberEvaluationContext context) {
		OlapMdxStatementExecutionContext sContext =	context.getStatementExecutionContext();
		OlapAbstractCategoryMember categoryMember;
		
		// Plain form: the member is not registered with the select calculated member manager on
		// this path.
		if (!this.calculated) {
			categoryMember = createCategoryMember(context.getStatementExecutionContext(), OlapHierarchyScope.REQUEST, this.id,
					this.dynamicEvaluation, this.formula, this.properties);

		} else {
			// This helper member only supplies the parent and the name; this method does not
			// register it anywhere.
			OlapCalculatedMember calcMember = createFakeCalcMember(context);

			OlapMember parent = calcMember.getParent();
			String name = calcMember.getName(OlapNameContext.DEFAULT_VALUES);
			
			// A member without a parent is attached to the hierarchy's ALL member instead. A
			// hierarchy without an ALL member cannot host it, and execution stops with an error.
			if (parent == null) {
				parent = calcMember.getHierarchy().getAllMember();
				if (parent == null) {
					throw new RuntimeException("Category member needs to define a parent member (hierachy " +
							calcMember.getHierarchy().getNameX() + " does not define an ALL-MEMBER)");
				}
			}

			categoryMember = new OlapCalcCategoryMember(sContext, this, OlapHierarchyScope.REQUEST, this.id, this.dynamicEvaluation, this.formula, this.properties,
					parent, name);
			
			OlapSelectCalculatedMemberManager selectCalcMemberManager = context.getSelectCalcMemberManager();
			// Only the calculated form is registered here, with this instruction's location range
			// and the context's name context.
			selectCalcMemberManager.addIfNotContained(getLocationRange(), context.getNameContext(), categoryMember);			
		}

		return categoryMember;
	}

	/**
	 * Builds the helper in a fresh calculated-member context flagged true, with fixed values:
	 * select-statement level, declaration order -1, empty cell properties and no predefined unique
	 * name. The anchor comes from createCalcMemberAnchorId and the name from the identifier's last
	 * part.
	 */
	private OlapCalculatedMember createFakeCalcMember(OlapCreateCategoryMemberEvaluationContext context) {
		OlapCreateCalcMemberEvaluationContext cmContext = new OlapCreateCalcMemberEvaluationContext(context.getSelectStatementExecutionContext(), true);

		boolean definedAtSelectStatementLevel = true;
		long declarationOrder = -1L;
		OlapEntityIdentifier anchorId = createCalcMemberAnchorId();
		String name = this.id.getLastPartAsName();
		OlapInstr formula = this.formula;
		OlapCellProperties properties = new OlapCellProperties();
		String definedUniqueName = null;

		OlapCalculatedMember calcMember = createCalcMember(cmContext, true, -1L, this.idRange, anchorId,
				name, formula, properties, definedUniqueName);
		return calcMember;
	}

	/**
	 * The anchor is every part of the identifier except the last, so a three-part id such as
	 * [Time].[Year].[X] gives [Time].[Year]. A one-part id has nothing left once its name is
	 * removed, so it falls back to the Measures anchor.
	 */
	private OlapEntityIdentifier createCalcMemberAnchorId() {
		OlapEntityIdentifier anchorId;
		
		if (this.id.getPartCount() == 1) {
			// default anchor "Measures"
			anchorId = new OlapEntityIdentifier("Measures");
		} else {
			anchorId = this.id.subIdentifier(0, this.id.getPartCount() - 1);
		}
		
		return anchorId;
	}

	/**
	 * Both checks guard internal consistency. Calling this for a non-dynamic declaration, or for a
	 * member that already has logic, throws instead of building or replacing the logic.
	 */
	public void setupDynamicLogic(OlapCreateCategoryMemberEvaluationContext context, OlapCategoryMember member) {
		if (!isDynamicEvaluation()) {
			throw new RuntimeException("internal error : inconsistent DYNAMIC category member evaluation : static member");
		}
		
		if (member.hasLogic()) {
			throw new RuntimeException("internal error : inconsistent DYNAMIC category member evaluation : multiple evaluation");
		}
		
		member.createRequestDynamicLogic(context.getStatementExecutionContext());
	}

}
