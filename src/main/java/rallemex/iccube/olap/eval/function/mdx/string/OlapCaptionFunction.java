/*
 * Implements the MDX Caption function, which returns the caption of its single argument as a
 * string. When the argument is a name-identifiable entity, its caption is resolved with both the
 * locale and the name context taken from the evaluation context. An MDX null argument yields the
 * empty entity. Any other entity kind is reported as a type mismatch through the argument helper.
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
 * Evaluates string caption of member, level, hierarchy and or dimension.
 * <p>
 * Signatures (1):
 * <li>(String) {@code <Caption>(member|level|hierarchy|dimension)}
 */
public class OlapCaptionFunction extends OlapScalarEntityFunction {
  /**
   * Function {@code Caption} name
   */
  public static final String NAME = "Caption";

  /**
   * Function {@code Caption} signature arguments
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // Only the default branch exists, so the single argument position keeps the base class
      // argument type.
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapCaptionFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The same list of accepted kinds is passed again on the mismatch path below, so both messages
    // agree.
    OlapEntity e0 = args.getNonMissingArgEntity(context, 0, "member|level|hierarchy|dimension");

    // Name-identifiable entities are tested first, so the null check is only reached by entities
    // that are not name-identifiable.
    if (e0 instanceof OlapNameIdentifiableEntity) {
      return new OlapStringEntity<>(((OlapNameIdentifiableEntity) e0).getCaption(args.getLocale(context),
          args.getNameContext(context)));
    } else if (e0.isMdxNull()) {
      return OlapEmptyEntity.INSTANCE;
    }

    // Reached for any other entity kind, with the entity's friendly type name included in the
    // mismatch report.
    return args.onFunctionArgTypeMismatchError(context, 0, "member|level|hierarchy|dimension", e0.getFriendlyTypeName());
  }
}
