/*
 * Base for sorted-tuple functions bounded by a percentage. They take three or four arguments:
 * position 1 is a plain value used as the percentage, and position 2 is the expression evaluated
 * per tuple. createSortedTuplesForCluster reads the percentage and the exclude-empty flag, then
 * delegates to the subclass's createSortedTuples to build the bounded collection. Subclasses only
 * decide how that collection keeps tuples for a given percent.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapSortedVTuples;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTopLikeApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import org.jetbrains.annotations.Nullable;

public abstract class OlapPercentBoundedSortedTuplesFunction extends OlapBoundedSortedTuplesFunction {
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3, 4) {
    @Override
    public boolean isLambda(int pos) {
      return pos == 2;
    }

    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // Only position 1 is forced to VALUE, and all other positions keep the inherited typing.
      switch (pos) {
        case 1:
          return OlapFunctionArgumentType.VALUE;
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapPercentBoundedSortedTuplesFunction(String name) {
    super(name, ARGS);
  }

  protected abstract OlapSortedVTuples createSortedTuples(GFContext context, double percent, boolean excludeEmpty);

  @Override
  @Nullable
  protected OlapSortedVTuples createSortedTuplesForCluster(GFContext context, GFFunctionArgs args, GFTopLikeApplyLambdaNode arg) {
    double percent = arg.getEvaluatedPercent(context, args);
    boolean excludeEmpty = isExcludeEmpty(context, args);
    return createSortedTuples(context, percent, excludeEmpty);
  }
}
