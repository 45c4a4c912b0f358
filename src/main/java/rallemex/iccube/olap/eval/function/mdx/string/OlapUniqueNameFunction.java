/*
 * Implements the MDX UniqueName function, which returns the unique name of a member, level,
 * hierarchy or dimension as a string. The unique name is resolved under the evaluation's name
 * context. Unlike Name, Caption and Description, there is no MDX null branch. An argument that is
 * not name-identifiable, null included, goes straight to the type mismatch handler.
 */
package rallemex.iccube.olap.eval.function.mdx.string;

import rallemex.iccube.olap.component.naming.OlapNameContext;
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
 * Evaluates string unique name of member, level, hierarchy and or dimension.
 * <p>
 * Signatures (1):
 * <li>(String) {@code <UniqueName>(member|level|hierarchy|dimension)}
 */
public class OlapUniqueNameFunction extends OlapScalarEntityFunction {
  /**
   * Function {@code UniqueName} name
   */
  public static final String NAME = "UniqueName";

  /**
   * Function {@code UniqueName} signature arguments
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // With no case labels, the single argument uses the base class type.
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapUniqueNameFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapEntity e0 = args.getNonMissingArgEntity(context, 0, "member|level|hierarchy|dimension");

    if (e0 instanceof OlapNameIdentifiableEntity) {
      // Only the name context is needed; no locale is read, so the result does not vary by
      // language.
      OlapNameContext nctx = args.getNameContext(context);

      return new OlapStringEntity<>(((OlapNameIdentifiableEntity) e0).getUniqueName(nctx));
    }

    // Any entity that is not name-identifiable ends here, including an MDX null entity, since no
    // empty result is returned.
    return args.onFunctionArgTypeMismatchError(context, 0, "member|level|hierarchy|dimension", e0.getFriendlyTypeName());
  }
}
