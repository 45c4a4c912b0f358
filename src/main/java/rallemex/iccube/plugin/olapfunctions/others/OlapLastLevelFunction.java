/*
 * Implements LastLevel, which takes one hierarchy argument and returns the deepest level of that
 * hierarchy that the evaluation's member filter accepts. Levels are scanned from the end of the
 * hierarchy's list toward the start, so the first accepted level wins. A null hierarchy, or a
 * filter that rejects every level, gives the null result.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.List;

/**
 * Represents: <code>LastLevel</code> function.
 * <br>
 */
public class OlapLastLevelFunction extends OlapMdxNavigationFunction
{
  public static final String NAME = "LastLevel";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1)
  {
  };

  public OlapLastLevelFunction()
  {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
  {
    OlapHierarchy hierarchy = args.toHierarchy(context, 0, true);
    if (hierarchy == null)
    {
      return asNull();
    }
    List<OlapLevel> levels = hierarchy.getLevels();
    OlapMemberFilter memberFilter = args.getMemberFilter(context);
    // With no member filter the last entry is returned at once. With levels [All, Year, Month] and
    // a filter rejecting Month, Year is returned.
    for (int ii = levels.size() - 1; ii >= 0; ii--)
    {
      OlapLevel level = levels.get(ii);
      if (memberFilter == null || memberFilter.isAccepting(level))
      {
        return level;
      }
    }
    return asNull();
  }
}
