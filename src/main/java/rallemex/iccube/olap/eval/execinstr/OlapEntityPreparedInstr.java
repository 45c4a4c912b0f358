/*
 * Wraps an entity already resolved from an identifier and answers the prepare-time shortcut
 * queries by asking that entity directly, so no evaluation tree is needed for them. The list-set
 * pair applies its own tests: isQuickToListSetApplicable and toQuickListSet must agree, and
 * callers check the first before calling the second, since the conversion throws where the test
 * says false. buildGFTree maps the entity's runtime class to a matching leaf node, and each of
 * those nodes keeps the identifier instruction.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.OlapCubeEntity;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.set.OlapAsNamedSetReference;
import rallemex.iccube.olap.entity.set.OlapIteratorTupleSet;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapNeutralTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCubeEntityNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDimensionNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFEmptyEntityNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFHierarchyNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIteratorTupleSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFLevelNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFListTupleSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFMeasureGroupNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNeutralTupleSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNullEntityNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFStringNode;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public class OlapEntityPreparedInstr extends OlapPreparedInstr<OlapIdentifierInstr> {
	private final OlapIdentifierInstr idInstr;
	private final OlapEntity entity;

	public OlapEntityPreparedInstr(OlapIdentifierInstr instr, OlapEntity entity) {
		super(instr);

		this.idInstr = instr;
		this.entity = entity;
	}

	@Override
	@Nullable
	public Long getSetFastEstimatedSize() {
		return entity.getSetFastEstimatedSize();
	}

	@Override
	public boolean isQuickToMemberApplicable(IOlapPrepareContext context) {
		return entity.isToMemberApplicable(context);
	}

	@Override
	@Nullable
	public OlapMember toQuickNullableMember(IOlapPrepareContext context) {
		return entity.toNullableMember(context);
	}

	@Override
	public boolean isQuickToTupleApplicable(IOlapPrepareContext context) {
		return entity.isToTupleApplicable(context);
	}

	@Override
	public OlapTuple toQuickTuple(IOlapPrepareContext context) {
		return entity.toTuple(context);
	}

	@Override
	public boolean isQuickToListSetApplicable(IOlapPrepareContext context) {
		// Only tuples, hierarchies and dimensions are tried, and only when toSet yields an
		// OlapListTupleSet; an iterator set from the same entity answers false.
		if (entity instanceof OlapTuple || entity instanceof OlapHierarchy || entity instanceof OlapDimension) {
			OlapTupleSet<? extends OlapTuple> set = entity.toSet(context);
			return set instanceof OlapListTupleSet;
		}

		// An MDX null entity counts as applicable because toQuickListSet maps it to the empty set.
		if (entity.isMdxNull()) {
			return true;
		}

		return false;
	}

	@Override
	public OlapListTupleSet toQuickListSet(IOlapPrepareContext context) {
		if (entity instanceof OlapTuple || entity instanceof OlapHierarchy || entity instanceof OlapDimension) {
			// toSet is called again here, and the outcome must match the applicability test, so a
			// change to one branch needs the same change in the other method.
			OlapTupleSet<? extends OlapTuple> set = entity.toSet(context);

			if (set instanceof OlapListTupleSet)
				return (OlapListTupleSet) set;
		}

		if (entity.isMdxNull()) {
			return OlapSetFactory.empty();
		}

		// Reached for every entity that isQuickToListSetApplicable rejects, for example a level,
		// or a hierarchy whose toSet is not a list set.
		throw new RuntimeException("internal error: inconsistent entity-quick-set conversion");
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		// Checks run in order and the first match wins, so reordering branches changes which node
		// an entity that passes more than one instanceof test receives.
		if (entity instanceof OlapNullEntity) {
			return new GFNullEntityNode(markedForValueEvaluation, idInstr);
		}
		else if (entity instanceof OlapEmptyEntity) {
			return new GFEmptyEntityNode(markedForValueEvaluation, idInstr);
		}
		else if (entity instanceof OlapAsNamedSetReference) {
			// A named-set reference returns its existing tree reference instead of a new node, so
			// neither markedForValueEvaluation nor idInstr is applied to it.
			return ((OlapAsNamedSetReference) entity).getGFTreeReference();
		}
		else if (entity instanceof OlapDimension) {
			return new GFDimensionNode(markedForValueEvaluation, idInstr, (OlapDimension) entity);
		}
		else if (entity instanceof OlapHierarchy) {
			return new GFHierarchyNode(markedForValueEvaluation, idInstr, (OlapHierarchy) entity);
		}
		else if (entity instanceof OlapLevel) {
			return new GFLevelNode(markedForValueEvaluation, idInstr, (OlapLevel) entity);
		}
		else if (entity instanceof OlapMeasureGroup) {
			return new GFMeasureGroupNode(markedForValueEvaluation, idInstr, (OlapMeasureGroup) entity);
		}
		else if (entity instanceof OlapCubeEntity) {
			return new GFCubeEntityNode(markedForValueEvaluation, idInstr, (OlapCubeEntity) entity);
		}
		else if (entity instanceof OlapListTupleSet) {
			return new GFListTupleSetNode(markedForValueEvaluation, idInstr, (OlapListTupleSet) entity);
		}
		else if (entity instanceof OlapIteratorTupleSet) {
			return new GFIteratorTupleSetNode(markedForValueEvaluation, idInstr, (OlapIteratorTupleSet) entity);
		}
		else if (entity instanceof OlapStringEntity) {
			return new GFStringNode(markedForValueEvaluation, idInstr, (OlapStringEntity) entity);
		}
		else if (entity instanceof OlapNeutralTupleSet) {
			// Unlike the other set nodes, this one is given no entity, only the instruction.
			return new GFNeutralTupleSetNode(markedForValueEvaluation, idInstr);
		}
		else {
			// Any entity type with no branch above fails the build, so supporting a new entity
			// type means adding a branch before this one.
			throw new RuntimeException("internal error: " + entity.getClass().getSimpleName() + " not supported");
		}
	}
}
