/*
 * Implements MDX MemberValue: it resolves the single member argument and returns its scalar value
 * from OlapMember.getValue, looked up with the context's name context. Because this is a scalar
 * function, an MDX null member gives the empty entity rather than MDX null.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapMemberValueFunction extends OlapScalarEntityFunction {

    public static final String NAME = "MemberValue";

    /**
     * Takes one argument, typed by the base class default since the switch has only a default
     * branch.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapMemberValueFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context,
            GFFunctionArgs args) {
        OlapEntity memberEntity = args.getNonMissingArgEntity(context, 0, "member");
        if (memberEntity.isMdxNull()) {
            // The result is scalar, so the null case returns OlapEmptyEntity.INSTANCE where the
            // navigation functions would call asNull.
            return OlapEmptyEntity.INSTANCE;
        }

        OlapMember member = args.toMember(context, 0);
        // The name context is passed in because getValue needs it to resolve the member's value,
        // and the result is returned without a null wrapper.
        OlapScalarEntity value = member.getValue(args.getNameContext(context));
        return value;
    }

}
