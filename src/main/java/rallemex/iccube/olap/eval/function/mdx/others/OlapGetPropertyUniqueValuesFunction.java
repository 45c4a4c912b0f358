/*
 * Evaluates one named member property over a set of members and returns its distinct values, in
 * first-seen order, as a list scalar. evalForCluster reads the member set, the property name, an
 * optional predicate lambda at position 2 and an optional limit at position 3, then hands an
 * iterator to evalPropertyUniqueValues. The property is looked up and permission-checked once,
 * against the level of the first member, and then evaluated for every member. The predicate pushes
 * each candidate value onto the context's current-value stack, runs the lambda node and pops the
 * value again.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.iccube.olap.entity.scalar.OlapListScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFUnexpectedTupleEvaluator;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapGetPropertyUniqueValuesFunction extends OlapScalarEntityFunction
{
  public static final String NAME = "GetPropertyUniqueValues";

  public OlapGetPropertyUniqueValuesFunction()
  {
    super(NAME, ARGS);
  }

  protected OlapGetPropertyUniqueValuesFunction(String name, OlapFunctionArgs args)
  {
    super(name, args);
  }

  @Override
  public OlapScalarEntity<?> evalForCluster(GFContext context, GFFunctionArgs args)
  {
    // members set
    OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0);
    // A null member view ends evaluation early with an empty list instead of an error.
    OlapTupleSet<OlapMember> members = set.asMemberSet();

    if (members == null) {
      return new OlapListScalarEntity<>(new ArrayList<>());
    }

    // property name
    String property = args.toString(context, 1);

    Predicate<OlapScalarEntity<?>> predicate = getPredicate(context, args);

    // The limit is read only when all four arguments are given, and -1 means unlimited; with three
    // arguments the limit is -1.
    int limit = args.size() == 4 ? args.toNumeric(context, 3).intValue() : -1;

    try {
      // eval unique property values
      LinkedHashSet<OlapScalarEntity<?>> uniques = evalPropertyUniqueValues(
          context, members.getIterator(false), property, predicate, limit
      );
      return new OlapListScalarEntity<>(uniques);
    }
    catch (GFUnexpectedTupleEvaluator.UnexpectedTupleEvaluationException ex) {
      // This exception comes from the predicate lambda, which runs with
      // GFUnexpectedTupleEvaluator; it is turned into an UNEXPECTED_TUPLE_EVALUATION function
      // error, and whatever that returns is cast to the scalar result.
      return (OlapScalarEntity<?>) onFunctionError(context, OlapErrorCode.UNEXPECTED_TUPLE_EVALUATION);
    }
  }

  @Nullable
  private Predicate<OlapScalarEntity<?>> getPredicate(GFContext context, GFFunctionArgs args)
  {
    // A missing third argument gives a null predicate, which evalPropertyUniqueValues treats as
    // accepting every value.
    GFNode predicate = !args.isMissingArg(2) ? args.getArg(2) : null;

    if (predicate == null) {
      return null;
    }

    // The returned lambda is called once per distinct property value and captures the shared
    // context, so it is only valid while that context is in use.
    return value -> {
      // push value to current value
      context.pushCurrentValue(value);

      try {
        // evaluate predicate
        OlapEntity expr = predicate.execute(context, GFUnexpectedTupleEvaluator.INSTANCE);

        // evaluate as boolean
        if (expr.isMdxNull()) {
          // An MDX null result counts as false, any non-scalar result counts as true, and a scalar
          // result goes through isTrue.
          return false;
        }

        if (!(expr instanceof OlapScalarEntity)) {
          return true;
        }

        return OlapScalarOperators.isTrue((OlapScalarEntity<?>)expr);
      }
      finally {
        // Popping in finally keeps push and pop balanced even when the lambda throws, so the
        // caller's current value is restored.
        context.popCurrentValue();
      }
    };
  }

  /**
   * Walks the members in iterator order and evaluates the property once per member, keeping only
   * distinct values that pass the predicate, until the limit is reached or the query is cancelled.
   */
  private LinkedHashSet<OlapScalarEntity<?>> evalPropertyUniqueValues(
      GFContext context, OlapIterator<OlapMember> members, String propertyName, @Nullable Predicate<OlapScalarEntity<?>> predicate, int limit)
  {
    OlapMemberPropertyEvalContext pContext = context.getMemberPropertyEvalContext();

    OlapLevel level = null;
    OlapMemberProperty property = null;

    // uniqueValues records every distinct value seen, including rejected ones, so the predicate
    // runs at most once per distinct value; only acceptedValues is returned.
    LinkedHashSet<OlapScalarEntity<?>> uniqueValues = new LinkedHashSet<>();
    LinkedHashSet<OlapScalarEntity<?>> acceptedValues = new LinkedHashSet<>();

    int count = 0;

    // loop over all members
    members.reset();

    OlapMember member;

    // The first pass (count still 0) sets up level and property; a permission refusal returns an
    // empty set, while an unknown property is a function error.
    while ((member = members.next()) != null) {
      if (count == 0) {
        // level of the first member
        level = member.getLevel();

        // check property
        OlapMemberPropertyManager propManager = context.getMemberPropertyManager();

        // check permissions on the property
        OlapMemberFilter memberFilter = context.getSchemaPermissionsMemberFilter();

        if (memberFilter != null && !memberFilter.isAccepting(propertyName, level)) {
          return new LinkedHashSet<>();
        }

        property = propManager.getProperty(level, propertyName);

        if (property == null) {
          // The error names both the property and the unique name of the first member's level.
          return (LinkedHashSet<OlapScalarEntity<?>>) onFunctionError(context, OlapErrorCode.PROPERTY_NOT_FOUND,
              propertyName,
              level.getUniqueName(context.getNameContext())
          );
        }

        // check max unique count
        int maxCount = property.evalUniqueMaxValueCount();

        // The property's own maximum caps the caller's limit: limit 100 with maxCount 20 gives 20,
        // limit -1 with maxCount 20 gives 20, and maxCount -1 leaves the limit as it was.
        if (maxCount != -1) {
          if (limit == -1) {
            limit = maxCount;
          }
          else {
            limit = Math.min(maxCount, limit);
          }
        }
      }

      // Cancellation is polled on every 250th member only, and a cancel returns the values
      // accepted so far rather than failing.
      count++;

      // check abort
      if (count % 250 == 0 && context.isCancelling()) {
        break;
      }

      // eval property
      OlapScalarEntity<?> value = property.eval(pContext, member);

      // group by test on (unlimited) unique values
      if (uniqueValues.contains(value)) {
        // Duplicates are skipped before the predicate, so a value rejected once is never tested
        // again.
        continue; // already loaded
      }

      uniqueValues.add(value);

      // apply predicate on (unique) value
      if (predicate != null && !predicate.test(value)) {
        continue;
      }

      acceptedValues.add(value);

      // check limit
      if (limit != -1 && acceptedValues.size() >= limit) {
        // The limit counts accepted values, not distinct ones: with limit 2 and values A
        // (rejected), B, C in that order, the loop stops after C and returns {B, C}.
        break;
      }
    }

    return acceptedValues;
  }

  /**
   * Takes two to four arguments; position 2 is declared a lambda so it is kept as a node and run
   * per value, positions 1 and 3 are plain values, and position 0 keeps the default type.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 4)
  {
    @Override
    public boolean isLambda(int pos)
    {
      return pos == 2;
    }

    @Override
    public OlapFunctionArgumentType getType(int pos)
    {
      return switch (pos) {
        case 1, 3 -> OlapFunctionArgumentType.VALUE;
        default -> super.getType(pos);
      };
    }
  };
}
