/*
 * Implements the MDX Children function: the children of a single member, as resolved by the member
 * itself using the current member filter and the statement's calculated-member manager. A size
 * estimate is available before evaluation when the argument is a constant one-member tuple.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapTuplePreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import org.jetbrains.annotations.Nullable;

public class OlapChildrenFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "Children";
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapChildrenFunction() {
        super(NAME, ARGS);
    }

    @Override
    public @Nullable Long getSetFastEstimatedSize(OlapPreparedInstr[] args) {
        // Only a prepared constant tuple that is a single member can be estimated; the estimate is
        // that member's children count, and null means no estimate.
        if (args.length >= 1 && args[0] instanceof OlapTuplePreparedInstr tuple && tuple.getTuple().isMember()) {
            var member = tuple.getTuple().getMember(0);
            return (long) member.getChildrenCount();
        }
        return null;
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        var arg0 = args.getNonMissingArgEntity(context, 0, "member");
        // An MDX null member yields an empty set rather than an error.
        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        var member = args.toMember(context, 0);

        var filter = args.getMemberFilter(context);
        var sContext = context.getStatementExecutionContext();
        var calcMemberManager = sContext.getCalcMemberManager();
        // The member resolves its own children, given the statement's calculated-member manager
        // and the member filter of the current context.
        var children = member.getChildrenForMdxFunction(calcMemberManager, filter);
        return OlapSetFactory.instance(children);
    }
}
