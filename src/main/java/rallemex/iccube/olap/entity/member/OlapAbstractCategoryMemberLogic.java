/*
 * Runs the initialisation of a category member over the tuples its subclass enumerates through
 * forEachTupleSet. The constructor rejects a parent from another hierarchy. init works in a fixed
 * order: it first rejects cycles among referenced category members. It then creates children or
 * full descendants when the properties ask for them, computes the facts dimensionality, and
 * finally registers the member to the cluster with the execution context. Subclasses supply the
 * tuple walk, the same-dimensionality test and isOther.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.collection.CdActionEx;
import rallemex.common.collection.CdSetList;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractCategoryMemberLogic {

	/* MEMBERS */

	protected final OlapCategoryMember categoryMember;

	/* CONSTRUCTORS */

	public OlapAbstractCategoryMemberLogic(OlapCategoryMember categoryMember) {
		this.categoryMember = categoryMember;

		// Checking in the constructor makes a mismatched parent fail at creation, before init can
		// run.
		sanityCheck();
	}

	/* METHODS */

	/**
	 * ensure the parent member belongs to the same hierarchy as the category member
	 */
	private void sanityCheck() {		
		OlapMember parent = categoryMember.getParent();

		if (parent != null) {
			if (parent.getHierarchy() != categoryMember.getHierarchy()) {
				throw new RuntimeException("internal error : both category members should belong to the same hierarchy");
			}
		}
	}

	public void init(OlapMdxStatementExecutionContext context) {

		// check for cycle
		CdSetList<OlapCategoryMember> tree = new CdSetList<>();
		// The path starts with the member itself, so a tuple referencing it directly is reported
		// as a cycle.
		tree.add(categoryMember);
		checkCycle(tree);

		OlapCategoryMemberProperties properties = categoryMember.getProperties();

		// create child members / recursively
		if (properties.addChildrenOrDescendant()) {

			categoryMember.resetOnDemandChildren();

			createChildren(properties.addDescendant());
		}

		calculateDimensionality();

		categoryMember.registerToCluster(context);
	}

	/* UNDERLYING APIs */

	protected void checkCycle(CdSetList<OlapCategoryMember> tree) {
		// Referenced category members are gathered once in a set, then each is checked with its
		// own copy of the path extended by it. Example: if A references B and B references A,
		// checking B runs with path [A, B], meets A and throws CATEGORY_CYCLE. Because each branch
		// gets a copy, A referencing B and C, with both referencing D, is not flagged.
		Set<OlapCategoryMember> children = new HashSet<>();

		forEachTupleSet((index, tuple) -> {

			for (int i = 0; i < tuple.getMemberCount(); i++) {
				OlapMember member = tuple.getMember(i);

				if (member instanceof OlapCategoryMember categoryMember) {

					if (tree.contains(categoryMember)) {
						throw new OlapEvaluationException((OlapErrorLocation) null, OlapErrorCode.CATEGORY_CYCLE, ONames.uname4Log(categoryMember), ONames.name4Log(tree));
					}

					children.add(categoryMember);
				}
			}

			return true;
		});

		for (OlapCategoryMember child : children) {
			CdSetList<OlapCategoryMember> newTree = new CdSetList<>(tree);
			newTree.add(child);
			child.getLogic().checkCycle(newTree);
		}
	}

	protected void createChildren(boolean addDescendants) {

		// add as children of parent
		synchronized (categoryMember.getLevel()) {
			forEachTupleSet((index, tuple) -> {
				// Each direct child takes categoryMember as its parent; createChild picks the
				// subclass from the tuple type.
				OlapAbstractCategoryMember childCategory = categoryMember.createChild(categoryMember, tuple);
				return addRecursivelyCategoryMembers(childCategory, tuple, addDescendants);
			});
		}
	}

	private boolean addRecursivelyCategoryMembers(OlapAbstractCategoryMember papaCategory, OlapTuple childTuple, boolean addDescendants) {

		// Descent happens only when descendants are requested and the tuple is a single member; a
		// tuple of several members gets no grandchildren. Example: member 2024 with quarters that
		// have months yields category members for 2024, each quarter and each month.
		if (addDescendants && childTuple instanceof OlapMember member) {

			member.forEachChild(null, (OlapMember child) -> {
				OlapAbstractCategoryMember descendantCat = papaCategory.createChild(papaCategory, child);
				addRecursivelyCategoryMembers(descendantCat, child, true);
			});
		}

		return true;
	}

	protected void calculateDimensionality() {
		// The action returns the negation of sameTupleSetDimensionality, the same value for every
		// tuple.
		boolean apply2all = !sameTupleSetDimensionality();

		forEachTupleSet((index, tuple) -> {
			categoryMember.setFactDimensionality(tuple);
			return apply2all;
		});
	}

	@Nullable
	public OlapSubCubeEntity getSubCube() {
		return null;
	}

	@Nullable
	public OlapIterator<? extends OlapTuple> getTupleIterator() {
		return null;
	}

	/* ABSTRACT METHODS */

	protected abstract boolean sameTupleSetDimensionality();

	protected abstract void forEachTupleSet(CdActionEx<OlapTuple> action);

	public abstract boolean isOther();

}
