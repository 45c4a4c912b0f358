/*
 * Evaluates PeriodsToDate, returning the members from the start of a period up to a member. The
 * level defaults to the parent level of the time hierarchy's current member, and the member
 * defaults to the current member of that level's hierarchy. An explicit MDX NULL for either
 * argument yields an empty set, and a missing current member is reported through the function's
 * error handler. The level and member must share a hierarchy before member.periodsToDate builds
 * the set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxTimeNavigationFunction;

public class OlapPeriodsToDateFunction extends OlapMdxTimeNavigationFunction {
  public final static String NAME = "PeriodsToDate";
  /**
   * Accepts zero to two arguments. The getType override only delegates, so every position keeps
   * the default type.
   */
  public final static OlapFunctionArgs ARGS = new OlapFunctionArgs(0, 2) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapPeriodsToDateFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapLevel level;
    if (args.isMissingArg(0))
      level = getParentLevelOfTimeCurrentMemberForCluster(context, args, 0);
    else {
      OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "level");
      if (arg0.isMdxNull())
        return OlapSetFactory.empty();
      level = args.toLevel(context, 0);
    }

    OlapMember member;
    if (args.isMissingArg(1)) {
      OlapHierarchy timeHierarchy = level.getHierarchy();
      member = args.getNullableCurrentMember(context, timeHierarchy);
      // The handler's result is returned as the function value, cast to a non-scalar entity.
      if (member == null)
        return (OlapNonScalarEntity) args.onFunctionError(context, OlapErrorCode.TIME_MISSING_CURRENT_MEMBER, timeHierarchy.getUniqueName(args.getNameContext(context)), args.getUnderlyingCubeName(context));
    } else {
      OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "member");
      if (arg1.isMdxNull())
        return OlapSetFactory.empty();
      member = args.toMember(context, 1);
    }
    // Checked before navigation, so a level and member from different hierarchies never reach
    // periodsToDate.
    assertSameHierarchy(args.getErrorContext(context), level, member);
    return member.periodsToDate(args.getMemberFilter(context), level);
  }
}
