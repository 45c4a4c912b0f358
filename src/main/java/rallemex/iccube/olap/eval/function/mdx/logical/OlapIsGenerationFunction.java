/*
 * Implements the MDX IsGeneration function: it returns whether the member in argument 0 lies at
 * the generation number given in argument 1. The check is done by OlapMember.isMdxGeneration under
 * the schema-permission member filter.
 */
package rallemex.iccube.olap.eval.function.mdx.logical;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapIsGenerationFunction extends OlapScalarEntityFunction {
    public static final String NAME = "IsGeneration";

    /**
     * Two arguments, with position 1 declared VALUE so that the generation number is passed as a
     * scalar; position 0 keeps its default type.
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


    public OlapIsGenerationFunction() {
        super(NAME, ARGS);
    }


    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The generation is converted before the member is looked at, so a generation argument
        // that cannot be converted is handled first, even when the member is null.
        int generation = args.toInteger(context, 1);

        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
        // A null member or a negative generation gives false without asking the member. For
        // example, IsGeneration(m, -1) is false.
        if (arg0.isMdxNull() || generation < 0)
            return asFalse();

        OlapMember member = args.toMember(context, 0);

        // The schema-permission member filter is passed in, so the generation is decided over the
        // members that this filter lets through.
        boolean res = member.isMdxGeneration(args.getSchemaPermissionsMemberFilter(context), generation);

        return asBoolean(res);
    }

}
