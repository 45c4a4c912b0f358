/*
 * Implements Eval. The first argument, either a sub-cube or a set, is turned into a facts sub-cube
 * that is pushed onto the context. The second argument, declared as a lambda, is then evaluated
 * while that sub-cube is in force. When the first argument is a set, the default members of the
 * set's hierarchies are also pushed as evaluated tuples. Both pushes are undone in a finally
 * block, tuples first in reverse order and then the sub-cube, so the context is restored even when
 * evaluation throws. The static evalForCluster serves both scalar and entity callers through its
 * forScalar flag.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.common.collection.CdSingleItemList;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeNeutralEntity;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeUnionEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFEvalTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class OlapEvalFunction extends OlapScalarEntityFunction {

	public static final String NAME = "Eval";
	/**
	 * Takes two arguments: position 0 must be a SUBCUBE, and position 1 is a lambda that accepts
	 * any type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
		@Override
		public boolean isLambda(int pos) {
			return pos == 1;
		}

		@Override
		public OlapFunctionArgumentType getType(int pos) {
			return pos == 0 ? OlapFunctionArgumentType.SUBCUBE : OlapFunctionArgumentType.ANY;
		}
	};

	public OlapEvalFunction() {
		super(NAME, ARGS);
	}

	@Override
	public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode[] args)
			throws OlapNonEmptyBehaviorException {
		return S_NonEmptyBehavior.one();
	}

	@Override
	public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		return (OlapScalarEntity) evalForCluster(getName(), context, args, true);
	}

	/**
	 * forScalar chooses evalForScalar, which converts argument 1 to a value, or evalForEntity,
	 * which returns argument 1 as an entity; name is only passed on to the type-mismatch error.
	 */
	public static OlapEntity evalForCluster(String name, GFContext context, GFFunctionArgs args, boolean forScalar) {
		OlapTupleSet<? extends OlapTuple> set;
		OlapTupleDimensionality tupleDim;
		// Tries argument 0 as a set first; when it is not a set, tupleDim stays null, and later no
		// default members are pushed.
		if ((set = args.toSetIfApplicable(context, 0)) != null) {
			tupleDim = set.getTupleDimensionality();
		} else {
			tupleDim = null;
		}

		OlapSubCubeEntity entity;
		if (set == null) {
			entity = args.toSubCube(context, 0, "SubCube|Set");
		} else {
			entity = asSubCube(context, set);
		}
		// The sub-cube is pushed before the default tuples and popped after them in finally, so
		// the pushes and pops stay nested.
		S_RequestSubCubeDef reqSubCube = args.getOrCreateFactsSubCube(context, entity);

		args.pushFactsSubCube(context, reqSubCube);
		List<GFTupleEvaluationFrame> frames = tupleDim == null ? null : addDefaultsToContext(context, tupleDim);
		try {
			if (forScalar) {
				return evalForScalar(name, context, args);
			} else {
				return evalForEntity(context, args);
			}
		} finally {
			if (frames != null) {
				// Pops the frames in reverse push order, so the last default tuple pushed is the
				// first one removed.
				for (int i = frames.size() - 1; i >= 0; i--) {
					context.popEvaluatedTuple(frames.get(i));
				}
			}
			args.popFactsSubCube(context, reqSubCube);
		}
	}

	/**
	 * Evaluates argument 1 between the started and completed root calc-member events of a fresh
	 * mini evaluator; an MDX null gives the empty value.
	 */
	private static OlapScalarEntity evalForScalar(String name, GFContext context, GFFunctionArgs args) {
		GFEvalTupleEvaluator evaluator = new GFEvalTupleEvaluator();
		GFMiniTupleEvaluator miniEvaluator = new GFMiniTupleEvaluator(null, evaluator);
		miniEvaluator.onRootCalcMemberEvalStarted(context);

		OlapEntity arg = args.getNonMissingArgEntity(context, 1, "scalar");

		OlapScalarEntity value;
		if (arg.isMdxNull()) {
			value = asEmpty();
		} else {
			// An argument that cannot be turned into a value is reported as a type mismatch
			// against "scalar", using the entity's friendly type name.
			if (!arg.isToValueApplicable(context, miniEvaluator)) {
				return (OlapScalarEntity) onFunctionArgTypeMismatchErrorS(name, context, 1, "scalar",
						arg.getFriendlyTypeName());
			}
			value = context.toValue(miniEvaluator, arg);
		}

		miniEvaluator.onRootCalcMemberEvalCompleted(context);

		return value;
	}

	/**
	 * An MDX null becomes asNull(); any other entity is returned unchanged.
	 */
	private static OlapEntity evalForEntity(GFContext context, GFFunctionArgs args) {
		OlapEntity arg = args.getNonMissingArgEntity(context, 1, "entity");

		if (arg.isMdxNull()) {
			return asNull();
		}

		return arg;
	}

	/**
	 * For each hierarchy of the set's dimensionality, pushes its default member as allowed by the
	 * member filter, with origin OTHER, and returns the pushed frames so the caller can pop them.
	 * A hierarchy with no such default member pushes nothing.
	 */
	private static List<GFTupleEvaluationFrame> addDefaultsToContext(GFContext context,
			OlapTupleDimensionality tupleDim) {
		List<OlapMemberOrigin> origins = CdSingleItemList.asList(OlapMemberOrigin.OTHER);
		return context.getSchema().getHierarchies(tupleDim).stream() //
				.map(h -> h.getNullableDefaultMember(context.getMemberFilter())) //
				.filter(Objects::nonNull) //
				.map(m -> context.pushEvaluatedTuple(origins, m)) //
				.collect(Collectors.toList());
	}

	/**
	 * A neutral set becomes a neutral sub-cube at the current error location. Otherwise each
	 * tuple, read in order from a reset iterator, becomes one part of a union sub-cube; for
	 * example, the tuples (a) and (b) give the union of a and b.
	 */
	private static OlapSubCubeEntity asSubCube(GFContext context, OlapTupleSet<? extends OlapTuple> set) {
		if (set.isNeutralElement()) {
			return new OlapSubCubeNeutralEntity(context.getErrorLocation());
		} else {
			OlapIterator<? extends OlapTuple> iter = set.getIterator(false);

			List<OlapNonScalarEntity> list = new ArrayList<>();

			iter.reset();

			OlapTuple tuple;

			// next returns null once the tuples run out, and that ends the loop.
			while ((tuple = iter.next()) != null) {
				list.add(tuple);
			}

			return new OlapSubCubeUnionEntity(list);
		}
	}
}
