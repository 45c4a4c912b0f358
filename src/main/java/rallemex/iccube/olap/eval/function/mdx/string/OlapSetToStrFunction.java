/*
 * Implements the MDX SetToStr function, which returns the MDX string form of a tuple set. An MDX
 * null argument is treated as an empty set and formatted, rather than producing an empty result.
 * Any other argument is converted to a tuple set. Both paths go through the shared base class
 * toMdxString helper.
 */
package rallemex.iccube.olap.eval.function.mdx.string;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * Evaluates string contents of tuple set.
 * <p>
 * Signatures (1):
 * <li>(String) {@code <SetToStr>(set)}
 */
public class OlapSetToStrFunction extends OlapScalarEntityFunction {
  /**
   * Function {@code SetToStr} name
   */
  public static final String NAME = "SetToStr";

  /**
   * Function {@code SetToStr} signature arguments
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // No cases are listed, so the set argument keeps the base class type.
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapSetToStrFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The entity is fetched first only to detect MDX null before the set conversion.
    OlapEntity e0 = args.getNonMissingArgEntity(context, 0, "set");

    if (e0.isMdxNull()) {
      // Unlike MemberToStr, a null argument still yields a string: the one the helper builds for
      // an empty set.
      return toMdxString(context, args, 0, OlapSetFactory.empty());
    }

    OlapTupleSet s = args.toSet(context, 0);

    // The same helper used for the empty set formats the converted set, so both branches share one
    // output format.
    return toMdxString(context, args, 0, s);
  }
}
