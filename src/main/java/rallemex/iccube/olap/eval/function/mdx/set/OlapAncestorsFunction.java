/*
 * Evaluates Ancestors by reusing the parent class's single-ancestor lookup and wrapping its result
 * in a set. A null member argument gives the function's null value, an MDX-null ancestor gives an
 * empty set, and a member ancestor gives a one-member set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapAbstractAncestorFunction;

public class OlapAncestorsFunction extends OlapAbstractAncestorFunction
{
    public static final String NAME = "Ancestors";

    public OlapAncestorsFunction()
    {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
    {
        OlapMember member = args.toMember(context, 0, true);

        if (member == null) {
            return asNull();
        }

        OlapEntity ancestor = doEvalAncestorForCluster(context, args);

        if (ancestor.isMdxNull()) {
            return OlapSetFactory.empty();
        }

        // Any non-member result is treated as an internal programming error rather than as an MDX
        // error.
        if (!(ancestor instanceof OlapMember)) {
            throw new CdProgrammingException("Unexpected ancestor type [" + ancestor.getClass().getName() + "]!");
        }

        return OlapSetFactory.singleton((OlapMember) ancestor);
    }
}
