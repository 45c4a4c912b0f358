/*
 * Implements the MDX TupleToStr function, which returns the MDX string form of a tuple. The
 * argument is converted straight to a tuple without a separate MDX null check. When the conversion
 * yields no tuple, a string result is still returned instead of the empty entity. Otherwise the
 * base class toMdxString helper formats the tuple.
 */
package rallemex.iccube.olap.eval.function.mdx.string;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * Evaluates string contents of tuple.
 * <p>
 * Signatures (1):
 * <li>(String) {@code <TupleToStr>(tuple)}
 */
public class OlapTupleToStrFunction extends OlapScalarEntityFunction {
  /**
   * Function {@code TupleToStr} name
   */
  public static final String NAME = "TupleToStr";

  /**
   * Function {@code TupleToStr} signature arguments
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // Only the default branch exists, so the tuple position keeps the base type.
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapTupleToStrFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // Unlike the sibling functions, no entity is fetched first; the null case is detected from
    // this conversion's result.
    OlapTuple t = args.toTuple(context, 0, true);

    //--- No tuple: the literal "NULL"
    if (t == null) {
      return new OlapStringEntity<>("NULL");
    }

    // Formatting is shared with MemberToStr and SetToStr through the base class helper on position
    // 0.
    return toMdxString(context, args, 0, t);
  }
}
