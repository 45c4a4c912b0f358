/*
 * Implements the MDX MemberToStr function. It fetches its single argument and returns the empty
 * result when that argument is the MDX null. Otherwise it converts the argument to a member and
 * passes it to the base class helper, which builds the member's MDX string.
 */
package rallemex.iccube.olap.eval.function.mdx.string;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * Evaluates the MDX string of a member.
 * <p>
 * Signatures (1):
 * <li>(String) {@code <MemberToStr>(member)}
 */
public class OlapMemberToStrFunction extends OlapScalarEntityFunction {
  /**
   * Function {@code MemberToStr} name
   */
  public static final String NAME = "MemberToStr";

  /**
   * Function {@code MemberToStr} signature arguments
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // With only a default branch, the argument keeps the type the base class assigns.
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapMemberToStrFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The argument is fetched first only so it can be tested for MDX null; the member conversion
    // happens afterwards.
    OlapEntity e0 = args.getNonMissingArgEntity(context, 0, "member");

    // A null member gives the base class empty result rather than a string, unlike SetToStr, which
    // formats an empty set.
    if (e0.isMdxNull()) {
      return asEmpty();
    }

    OlapMember m = args.toMember(context, 0);

    // The string building is shared with SetToStr and TupleToStr through the same base class
    // helper and argument position.
    return toMdxString(context, args, 0, m);
  }
}
