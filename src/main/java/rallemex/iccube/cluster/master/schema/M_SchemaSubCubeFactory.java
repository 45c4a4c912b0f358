/*
 * Turns query and permission constructs (slicers, subselect axes, role filter lines,
 * allowed/denied cell iterators, category members) into trees of S_FactSubCube nodes combined with
 * AND, OR and NOT. The shared building block is createTupleSubCube, which makes an AND node over
 * one tuple's members. A collection of tuples becomes an OR node of such AND nodes. Every tuple
 * iterator is reset and then walked until next() returns null. All methods are static.
 */
package rallemex.iccube.cluster.master.schema;

import rallemex.iccube.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaFactFilterLine;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.cluster.shared.schema.S_MemberDef;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("CanBeFinal")
public abstract class M_SchemaSubCubeFactory {
	public static boolean NON_MAPPED_PERMISSIONS_ACTIVATED = true;

	private M_SchemaSubCubeFactory() {
		super();
	}

	/**
	 * Delegates entirely to the subcube entity, passing the optional category through.
	 */
	public static S_FactSubCube create(@Nullable OlapAbstractCategoryMember category, OlapSubCubeEntity entity) {
		return entity.asClusterCube(category);
	}

	/**
	 * Builds an OR of one AND node per slicer tuple, then returns the asNonEmpty form, which the
	 * annotation allows to be null.
	 */
	@Nullable
	public static S_FactSubCube createForSlicer(OlapResSlicer slicer) {
		List<OlapTuple> tupleList = slicer.getTupleList();

		@SuppressWarnings("UnnecessaryLocalVariable") S_FactSubCube suCube = new S_FactSubCube(S_FactSubCube.Operation.OR);
		for (int i = 0; i < tupleList.size(); i++) {
			OlapTuple olapTuple = tupleList.get(i);

			S_FactSubCube tupleSubCube = createTupleSubCube(olapTuple);
			suCube.addSubCube(tupleSubCube);
		}

		S_FactSubCube asNonEmpty = suCube.asNonEmpty();
		return asNonEmpty;
	}

	@Nullable
	public static S_FactSubCube createForSubSelect(@Nullable List<List<OlapTuple>> axes, @Nullable List<OlapSubCubeEntity> subCubes) {
		// A null list and an empty list are treated alike; null is returned only when both inputs
		// carry nothing.
		if ((axes == null || axes.isEmpty()) && (subCubes == null || subCubes.isEmpty())) {
			return null;
		}

		// Builds an AND across axes and extra subcube entities, with each axis an OR of its
		// tuples. For example, axes [[t1, t2], [t3]] give AND(OR(t1, t2), OR(t3)).
		S_FactSubCube subSelectSubCube = new S_FactSubCube(S_FactSubCube.Operation.AND);
		if (axes != null) {
			for (List<OlapTuple> subSelectAxis : axes) {
				S_FactSubCube axisSubCube = new S_FactSubCube(S_FactSubCube.Operation.OR);

				for (OlapTuple tuple : subSelectAxis) {
					axisSubCube.addSubCube(createTupleSubCube(tuple));
				}

				subSelectSubCube.addSubCube(axisSubCube);
			}
		}

		if (subCubes != null) {
			for (OlapSubCubeEntity subCube : subCubes) {
				subSelectSubCube.addSubCube(subCube.asClusterCube(null));
			}
		}

		return subSelectSubCube.asNonEmpty();
	}

	/**
	 * Folds the filter lines left to right, so later lines act on the result of earlier ones. For
	 * example, lines [+A, -B, +C] give OR(AND(A, NOT B), C). An empty list yields null.
	 */
	@Nullable
	// Permissions branch
	public static S_FactSubCube createForPerms(List<OlapRoleFlatSchemaFactFilterLine> lines) {
		if (lines.isEmpty()) {
			return null;
		}

		S_FactSubCube subCube;
		{
			OlapRoleFlatSchemaFactFilterLine line = lines.get(0);
			S_FactSubCube entitySubCube = createEntitySubCube(line.entity);

			// The first line has no previous result to combine with, so a plus line is used as-is
			// and a minus line is negated on its own.
			if (line.plus) {
				subCube = entitySubCube;
			} else {
				subCube = new S_FactSubCube(S_FactSubCube.Operation.NOT, entitySubCube);
			}
		}

		for (int ii = 1, filterLinesCount = lines.size(); ii < filterLinesCount; ii++) {
			OlapRoleFlatSchemaFactFilterLine line = lines.get(ii);
			S_FactSubCube entitySubCube = createEntitySubCube(line.entity);

			if (line.plus) {
				subCube = new S_FactSubCube(S_FactSubCube.Operation.OR, subCube, entitySubCube);
			} else {
				subCube = new S_FactSubCube(S_FactSubCube.Operation.AND, subCube, new S_FactSubCube(S_FactSubCube.Operation.NOT, entitySubCube));
			}
		}

		return subCube;
	}

	// Permissions branch
	public static S_FactSubCube createForPerms(@Nullable List<OlapIterator<? extends OlapTuple>> allowedCells,
												@Nullable List<OlapIterator<? extends OlapTuple>> deniedCells) {
		// At least one of the two lists must be given; otherwise a RuntimeException is thrown.
		if (allowedCells == null && deniedCells == null) {
			throw new RuntimeException("internal error: inconsistent permissions");
		}

		S_FactSubCube allowedSubCube;
		if (allowedCells != null) {
			allowedSubCube = createForPerms(allowedCells, false);
		} else {
			allowedSubCube = null;
		}

		S_FactSubCube deniedSubCube;
		if (deniedCells != null) {
			deniedSubCube = createForPerms(deniedCells, true);
		} else {
			deniedSubCube = null;
		}

		// When only one side is present, it is returned alone. When both are present, the result
		// is AND(OR(allowed tuples), NOT OR(denied tuples)).
		if (allowedSubCube != null && deniedSubCube == null) {
			return allowedSubCube;
		}

		if (allowedSubCube == null && deniedSubCube != null) {
			return deniedSubCube;
		}

		return new S_FactSubCube(S_FactSubCube.Operation.AND, allowedSubCube, deniedSubCube);
	}

	// Permissions branch
	private static S_FactSubCube createForPerms(List<OlapIterator<? extends OlapTuple>> cells, boolean denied) {
		// Collects the tuples from all iterators into one OR node. For denied cells, the whole OR
		// is wrapped in a single NOT, which excludes any listed tuple.
		S_FactSubCube subCube = new S_FactSubCube(S_FactSubCube.Operation.OR);
		for (OlapIterator<? extends OlapTuple> cell : cells) {
			cell.reset();

			OlapTuple tuple;
			while ((tuple = cell.next()) != null) {
				subCube.addSubCube(createTupleSubCube(tuple));
			}
		}

		if (denied) {
			return new S_FactSubCube(S_FactSubCube.Operation.NOT, subCube);
		}

		return subCube;
	}

	/**
	 * Dispatches on the entity's runtime type. A member becomes an OR node holding that one
	 * member, a tuple becomes an AND node of its members, and a tuple set becomes an OR of tuple
	 * nodes. Any other type throws.
	 */
	private static S_FactSubCube createEntitySubCube(OlapEntity entity) {
		if (entity instanceof OlapMember) {
			return new S_FactSubCube(S_FactSubCube.Operation.OR, new S_MemberDef((OlapMember) entity));
		} else if (entity instanceof OlapTuple) {
			return createTupleSubCube((OlapTuple) entity);
		} else if (entity instanceof OlapTupleSet) {
			return createTupleSetSubCube((OlapTupleSet<?>) entity);
		} else {
			throw new RuntimeException("internal error: unexpected entity type [" + entity.getFriendlyTypeName() + "]");
		}
	}

	private static S_FactSubCube createTupleSubCube(OlapTuple tuple) {
		S_FactSubCube tupleSubCube = new S_FactSubCube(S_FactSubCube.Operation.AND);
		// Every member of the tuple is added to the same AND node, so the node requires all of
		// them. A tuple with no members gives an AND node with no members.
		for (int i = 0, memberCount = tuple.getMemberCount(); i < memberCount; i++) {
			tupleSubCube.addMember(new S_MemberDef(tuple.getMember(i)));
		}

		return tupleSubCube;
	}

	private static S_FactSubCube createTupleSetSubCube(OlapTupleSet<?> tupleSet) {
		S_FactSubCube setSubCube = new S_FactSubCube(S_FactSubCube.Operation.OR);

		// The iterator is reset right after it is obtained, so the walk starts from its first
		// tuple.
		OlapIterator<? extends OlapTuple> tuples = tupleSet.getIterator(false);
		tuples.reset();

		OlapTuple tuple;
		while ((tuple = tuples.next()) != null) {
			setSubCube.addSubCube(createTupleSubCube(tuple));
		}

		return setSubCube;
	}

	/**
	 * Picks the category's source in a fixed precedence: underlying member, then tuple iterator,
	 * then subcube. A category offering none of these throws a RuntimeException.
	 */
	public static S_FactSubCube createForCategory(OlapAbstractCategoryMember category) {
		S_FactSubCube subCube;
		if (category.isUnderlyingMember()) {
			subCube = createEntitySubCube(category.getUnderlyingMember());
		} else if (category.getTupleIterator() != null) {
			subCube = new S_FactSubCube(S_FactSubCube.Operation.OR);
			{
				OlapIterator<? extends OlapTuple> tuples = category.getTupleIterator();
				tuples.reset();

				OlapTuple tuple;
				while ((tuple = tuples.next()) != null) {
					S_FactSubCube tupleSubCube = createTupleSubCube(tuple);
					subCube.addSubCube(tupleSubCube);
				}
			}
		} else if (category.getSubCube() != null) {
			// Goes through create, which lets the subcube entity build its own node with this
			// category.
			subCube = create(category, category.getSubCube());
		} else {
			throw new RuntimeException("internal error: inconsistent category [" + category.getNameX() + "]");
		}

		return subCube;
	}

}
