/*
 * Evaluates the shared logic of an MDX ancestor lookup. The member in argument 0 is resolved
 * first, then argument 1 is inspected to decide whether it names a level or a numeric distance,
 * and the matching getAncestor overload on the member produces the result. Subclasses pass their
 * own name and argument descriptor to the constructor and call doEvalAncestorForCluster from their
 * evaluation.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public abstract class OlapAbstractAncestorFunction extends OlapMdxNavigationFunction {

    /**
     * Two-argument descriptor whose getType hands every position to the default of
     * OlapFunctionArgs.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    protected OlapAbstractAncestorFunction(String name, OlapFunctionArgs arguments) {
        super(name, arguments);
    }

    protected OlapNonScalarEntity doEvalAncestorForCluster(GFContext context,
                                                           GFFunctionArgs args) {
        // A null member returns asNull before argument 1 is read, so no level or distance error is
        // reported for it.
        OlapMember member = args.toMember(context, 0, true);
        if (member == null) {
            return asNull();
        }

        // second argument is either a level or a numeric distance
        OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "numeric|level");
        // Anything that is not an OlapLevel falls to the numeric branch, where toInteger performs
        // the conversion.
        if (arg1 instanceof OlapLevel) {
            OlapLevel level = (OlapLevel) arg1;
            OlapHierarchy mhierarchy = member.getHierarchy();
            if (!level.getHierarchy().equals(mhierarchy)) {
                // level and member belong to different hierarchies
                return (OlapNonScalarEntity) args.onFunctionError(context, 1, OlapErrorCode.DIFFERENT_HIERARCHIES, ONames.uname4Log(mhierarchy), ONames.uname4Log(level.getHierarchy()));
            }
            return asNullable(member.getAncestor(level));
        } else {
            int distance = args.toInteger(context, 1);
            if (distance < 0) {
                // negative distances are rejected
                return (OlapNonScalarEntity) args.onFunctionError(context, 1, OlapErrorCode.INVALID_DISTANCE_VALUE, distance);
            }

            // Zero passes the check above; whatever getAncestor returns, null included, goes
            // through asNullable.
            return asNullable(member.getAncestor(distance));
        }
    }
}
