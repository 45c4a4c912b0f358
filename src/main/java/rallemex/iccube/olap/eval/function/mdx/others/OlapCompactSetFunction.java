package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.collection.olapiterator.OlapCompactIterator;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * CompactSet(set): the smallest equivalent member set, where a parent stands for all of its
 * children when they are all present. Only hierarchies with a standard rollup are compacted.
 */
public class OlapCompactSetFunction extends OlapNonScalarEntityFunction {
  public static final String NAME = "CompactSet";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

  public OlapCompactSetFunction() {
    this(NAME);
  }

  /**
   * Lets a subclass register the same evaluation under another name.
   */
  protected OlapCompactSetFunction(String name) {
    super(name, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The plain function never forces, so hierarchies without a standard rollup come back as
    // given.
    return doEvalForCluster(context, args, false);
  }

  /**
   * With force, hierarchies without a standard rollup are compacted too.
   */
  protected OlapNonScalarEntity doEvalForCluster(GFContext context, GFFunctionArgs args, boolean force) {
    OlapTupleSet set = args.toSet(context, 0, true);
    // A null set gives an empty set rather than a null result.
    if (set == null) {
      return OlapSetFactory.empty();
    }
    return OlapCompactIterator.newInstance(set, force);
  }
}
