/*
 * Evaluates .Level on one member argument. The argument is first fetched as an entity so that an
 * MDX null can be answered with MDX null before any conversion to a member.
 */
package rallemex.iccube.olap.eval.function.mdx.level;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

/**
 * Implements member.Level: the level of the member.
 */
public class OlapLevelFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "Level";

    /**
     * Exactly one argument, the member.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapLevelFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // An MDX null member returns MDX null.
        OlapEntity memberEntity = args.getNonMissingArgEntity(context, 0, "member");
        // Checked on the raw entity because converting an MDX null to a member is not attempted.
        if (memberEntity.isMdxNull()) {
            return asNull();
        }

        // Reached only for a non-null entity. The argument is read again, this time converted to a
        // member.
        OlapMember member = args.toMember(context, 0);
        return member.getLevel();
    }
}
