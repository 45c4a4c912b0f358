/*
 * Implements the MDX Name function, which returns the name of a member, level, hierarchy or
 * dimension as a string. Name-identifiable entities are asked for their name under the
 * evaluation's name context; no locale is used, unlike Caption and Description. An MDX null
 * argument yields the empty entity. Every other entity kind is sent to the type mismatch handler
 * with its friendly type name.
 */
package rallemex.iccube.olap.eval.function.mdx.string;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * Evaluates string name of member, level, hierarchy and or dimension.
 * <p>
 * Signatures (1):
 * <li>(String) {@code <Name>(member|level|hierarchy|dimension)}
 *
 * @see rallemex.iccube.olap.entity.OlapNameIdentifiableEntity#getName(rallemex.iccube.olap.component.naming.OlapNameContext)
 */
public class OlapNameFunction extends OlapScalarEntityFunction {
  /**
   * Function {@code Name} name
   */
  public static final String NAME = "Name";

  /**
   * Function {@code Name} signature arguments
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // The switch holds no explicit cases, so position 0 falls through to the base type.
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapNameFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The accepted kinds string doubles as the description used in the mismatch report at the end.
    OlapEntity e0 = args.getNonMissingArgEntity(context, 0, "member|level|hierarchy|dimension");

    if (e0 instanceof OlapNameIdentifiableEntity) {
      // The name depends only on the name context, so the same entity can produce different names
      // under different contexts.
      return new OlapStringEntity<>(((OlapNameIdentifiableEntity) e0).getName(args.getNameContext(context)));
    } else if (e0.isMdxNull()) {
      return OlapEmptyEntity.INSTANCE;
    }

    // Only entities that are neither name-identifiable nor the MDX null reach this return.
    return args.onFunctionArgTypeMismatchError(context, 0, "member|level|hierarchy|dimension", e0.getFriendlyTypeName());
  }
}
