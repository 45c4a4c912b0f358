/*
 * Implements the one-argument IsUnknown scalar function. It answers true only when the argument
 * can be turned into a member and that member reports itself as a created unknown member;
 * otherwise it answers false.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * Represents: <code>IsUnknown</code>.
 * <br>
 */
public class OlapIsUnknownFunction extends OlapScalarEntityFunction
{
  public static final String NAME = "IsUnknown";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1)
  {
  };

  public OlapIsUnknownFunction()
  {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
  {
    boolean res = false;
    // If the argument cannot be read as a member, the result is null and res stays false instead
    // of an error being raised.
    OlapMember member = args.toMemberIfApplicable(context, 0);
    if (member != null)
    {
      res = member.isCreatedUnknownMember();
    }
    return asBoolean(res);
  }
}
