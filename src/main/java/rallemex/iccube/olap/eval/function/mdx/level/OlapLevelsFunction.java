/*
 * Implements the MDX Levels function, which returns one level of the hierarchy given in argument
 * 0, chosen by the name or position given in argument 1. Every lookup goes through the hierarchy's
 * permissions, taken without perspective. A string is first matched as one whole identifier, then
 * compiled as MDX identifier syntax and matched again. A number is used as a level position. Any
 * other argument ends in a type-mismatch error.
 */
package rallemex.iccube.olap.eval.function.mdx.level;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

public class OlapLevelsFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "Levels";

    /**
     * Two arguments, with position 1 declared VALUE so that a string or a number can be passed;
     * position 0 keeps the base type from OlapFunctionArgs.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                case 1:
                    return OlapFunctionArgumentType.VALUE;

                default:
                    return super.getType(pos);
            }
        }
    };


    public OlapLevelsFunction() {
        super(NAME, ARGS);
    }


    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapHierarchy hierarchy = args.toHierarchyX(context, 0, false);

        // The same permission object feeds all three lookups below, so a name lookup and a
        // position lookup see the same levels.
        IOlapHierarchyPermission permissions = args.getHierarchyPermissionsWithoutPerspective(context, hierarchy);

        // Null or any other scalar type fails both instanceof checks and falls through to the
        // mismatch error at the end of the method.
        OlapScalarEntity levelDef = args.toValueIfApplicable(context, 1, "numeric|string");
        if (levelDef instanceof OlapAbstractStringEntity) {
            // by name:
            //   [level identifier]
            String name = ((OlapAbstractStringEntity) levelDef).value();

            // create id not relative to the hierarchy
            // resolve level by id
            OlapLevel entity = hierarchy.lookupLevel(
                    args.getNameContext(context),
                    permissions,
                    new OlapEntityIdentifier(name)
            );
            // The first lookup treats the whole string as a single identifier part, so a plain
            // level name can match without parsing; only when that fails is the string compiled.
            if (entity != null)
                return entity;

            // try the identifier
            OlapEntityIdentifier id;
            try {
                id = args.compileIdentifier(context, name);
            } catch (CdMdxException ex) {
                // A string that does not compile as an identifier returns whatever onFunctionError
                // yields, rather than the MDX null returned when a compiled identifier matches no
                // level.
                return (OlapNonScalarEntity) args.onFunctionError(context, ex);
            }

            entity = hierarchy.lookupLevel(
                    args.getNameContext(context),
                    permissions,
                    id
            );
            if (entity != null)
                return entity;

            // A string that resolves neither as a plain name nor as a compiled identifier gives
            // the MDX null entity, not an error.
            return OlapNullEntity.INSTANCE;
        }
        else if (levelDef instanceof OlapNumericEntity) {
            // The position is passed to the permission-aware lookup, and the result goes through
            // asNullable from the base class rather than being returned directly.
            int index = ((OlapNumericEntity) levelDef).intValue();

            // level by position
            return asNullable(hierarchy.lookupLevel(
                    permissions,
                    index
            ));
        }

        // The argument is fetched again only to put its friendly type name into the mismatch
        // error.
        OlapEntity arg = args.getNonMissingArgEntity(context, 1, "numeric|string");

        return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(
                context,
                1,
                "numeric|string",
                arg.getFriendlyTypeName()
        );
    }

}
