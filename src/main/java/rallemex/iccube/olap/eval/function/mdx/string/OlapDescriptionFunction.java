/*
 * Implements the MDX Description function, which returns the localized description of a member,
 * level, hierarchy or dimension. The argument is dispatched the same way as in Caption. A missing
 * or blank description is turned into the empty entity rather than a string. An MDX null argument
 * also yields the empty entity, and any other kind is reported as a type mismatch.
 */
package rallemex.iccube.olap.eval.function.mdx.string;

import rallemex.common.utils.CdStringUtils;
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
 * Evaluates string description of member, level, hierarchy and or dimension.
 * <p>
 * Signatures (1):
 * <li>(String) {@code <Description>(member|level|hierarchy|dimension)}
 */
public class OlapDescriptionFunction extends OlapScalarEntityFunction {
  /**
   * Function {@code Description} name
   */
  public static final String NAME = "Description";

  /**
   * Function {@code Description} signature arguments
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // No case labels are defined, so the one argument position uses the base class type.
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapDescriptionFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapEntity e0 = args.getNonMissingArgEntity(context, 0, "member|level|hierarchy|dimension");

    if (e0 instanceof OlapNameIdentifiableEntity) {
      // Only the locale is passed here; unlike Caption, no name context is involved in resolving a
      // description.
      String v = ((OlapNameIdentifiableEntity) e0).getDescription(args.getLocale(context));
      // Null and blank text share one outcome. For example, a description of three spaces returns
      // the empty entity, not a three-space string.
      if (CdStringUtils.isNullOrBlank(v)) {
        return OlapEmptyEntity.INSTANCE;
      }

      return new OlapStringEntity<>(v);
    } else if (e0.isMdxNull()) {
      return OlapEmptyEntity.INSTANCE;
    }

    // Any remaining kind, such as a set or a number, becomes a type mismatch on position 0.
    return args.onFunctionArgTypeMismatchError(context, 0, "member|level|hierarchy|dimension", e0.getFriendlyTypeName());
  }
}
