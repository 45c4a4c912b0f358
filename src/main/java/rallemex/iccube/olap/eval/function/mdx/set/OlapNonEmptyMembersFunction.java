/*
 * Returns the members of the set in argument 0 that pass a fast non-empty filter. The filter is
 * built from the tuple in argument 1 and that tuple's measure member. Argument 2, if present, caps
 * the number of members returned. An error is reported when the set's dimensionality overlaps the
 * tuple's. An error is also reported when the measure is not an OlapMeasureMember or the tuple is
 * calculated.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapNonEmptyMembersFunction extends OlapNonScalarEntityFunction {

  public static final String NAME = "NonEmptyMembers";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3);

  public OlapNonEmptyMembersFunction() {
    this(NAME);
  }

  public OlapNonEmptyMembersFunction(String name) {
    super(name, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapTupleSet<OlapMember> set = args.toMemberSet(context, 0, false);
    // A null set is treated as an internal error, not as an empty input.
    if (set == null) {
      throw new RuntimeException("internal error : unexpected null set");
    }

    OlapIterator<OlapMember> setIterator = set.getIterator(false);

    OlapTuple tuple = args.toTuple(context, 1);
    OlapMember measure = tuple.getMeasureMember();

    // The dimensionality check runs before the measure check, so an overlap is reported even when
    // the measure would also be rejected.
    if (checkDimensionalityError(setIterator, tuple)) {
      return onFunctionError(context, OlapErrorCode.NO_EMPTY_MEMBERS_DIMENSIONALITY_MISMATCH);
    }

    // The fast filter is used only for an OlapMeasureMember on a tuple that is not calculated;
    // every other case ends in REGULAR_MEASURE_MISMATCH.
    if (measure instanceof OlapMeasureMember && !tuple.isCalculated()) {
      IOlapIteratorFilter<OlapMember> filter = context.//
          getFastNonEmptyFilter(tuple, (OlapMeasureMember) measure);

      // Filter the set
      OlapIterator<OlapMember> theIteratorFilter = //
          OlapIteratorFactory.filter(setIterator, filter);

      // Apply the set limit if needed
      Integer limit = args.toOptionalInteger(context, 2);
      // With no limit, the filtered iterator is used as is. With a limit of 10, head keeps only
      // the first 10 members that pass the filter.
      OlapIterator<OlapMember> limitedFiltered = limit != null ? //
          OlapIteratorFactory.head(theIteratorFilter, limit) : theIteratorFilter;

      return OlapSetFactory.instance(limitedFiltered);
    }

    return onFunctionError(context, OlapErrorCode.REGULAR_MEASURE_MISMATCH);
  }

  /**
   * The check returns true when the iterator's dimensionality is known and intersects the tuple's.
   * If it is null or does not intersect, the first member's dimensionality is tested instead, and
   * a null first member counts as no error.
   */
  private boolean checkDimensionalityError(OlapIterator<OlapMember> setIterator, OlapTuple tuple) {
    OlapTupleDimensionality setDimensionality;
    if ((setDimensionality = setIterator.getTupleDimensionality()) != null && setDimensionality.intersects(tuple.getTupleDimensionality())) {
      return true;
    }
    OlapMember first = setIterator._getSlow(0);
    return first != null && first.getTupleDimensionality().intersects(tuple.getTupleDimensionality());
  }

}
