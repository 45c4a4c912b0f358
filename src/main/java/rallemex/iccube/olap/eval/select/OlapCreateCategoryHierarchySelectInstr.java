/*
 * Declares a category hierarchy through the request category member manager. Execution resolves
 * the host schema dimension from the identifier and derives the hierarchy name from the same
 * identifier. It then asks the manager to create the hierarchy with the stored properties and
 * returns that hierarchy as the result entity. There are no child instructions, so a visitor sees
 * only this node.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.eval.catmember.OlapRequestCategoryMemberManager;
import rallemex.iccube.olap.eval.function.OlapExecutedWithoutPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateCategoryHierarchyEvaluationContext;

public class OlapCreateCategoryHierarchySelectInstr extends OlapExecutedWithoutPreparedInstr<OlapCreateCategoryHierarchyEvaluationContext> {

	@SuppressWarnings("unused")
	private final OlapInstrLocationRange idRange;
	private final OlapEntityIdentifier id;
	private final OlapCategoryHierarchyProperties properties;

	public OlapCreateCategoryHierarchySelectInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange range, OlapEntityIdentifier id,
			OlapCategoryHierarchyProperties properties) {
		super(range);

		this.idRange = idRange;
		this.id = id;
		this.properties = properties;
	}

	@Override
	public String toStringForDebugger() {
		return "Category Hierarchy : " + this.id.asString();
	}

	@Override
	public String typeForError() {
		return "CATEGORY HIERARCHY";
	}

	/**
	 * The body is empty because there is nothing beneath this node to traverse; visit is still
	 * called so that visitors see the declaration itself.
	 */
	@Override
	public void accept(OlapInstrVisitor v) {
		if (v.visit(this)) {
		}
	}

	public OlapEntityIdentifier getId() {
		return this.id;
	}

	public OlapCategoryHierarchyProperties getProperties() {
		return this.properties;
	}

	@Override
	protected OlapEntity doExecute(OlapCreateCategoryHierarchyEvaluationContext context) {
		// The dimension lookup uses the statement execution context, whereas the name lookup and
		// the creation use this category context.
		OlapDimension schemaDimension = lookupCategoryDimension(context.getStatementExecutionContext(), this.id);

		String hierarchyName = getCategoryHierarchyName(context, this.id);
		
		OlapRequestCategoryMemberManager manager = context.getRequestCategoryMemberManager();
		// The request category member manager creates the hierarchy, and the name context is
		// passed with the dimension, the name and the properties.
		OlapHierarchy hierarchy = manager.createCategoryMemberHierarchy(context, context.getNameContext(), schemaDimension, hierarchyName, this.properties);
		
		return hierarchy;
	}

}
