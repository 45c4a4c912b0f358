/*
 * Evaluates an MDX function that takes a member and an optional tuple, and returns the member's
 * non-empty behavior rendered as a string entity. evalForCluster checks the argument types first.
 * The tuple's dimensionality, or a blank-tuple dimensionality when no tuple is given, scopes a
 * behavior context taken from the evaluation context. That context and the member go to
 * S_NonEmptyBehaviorFactory, which builds the behavior. Setup failures are logged and rethrown as
 * evaluation errors tagged NON_EMPTY_BEHAVIOR_ERROR.
 */
package rallemex.iccube.olap.eval.function.extra;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactory;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.iccube.olap.loggers.OlapLoggers;

public class OlapNonEmptyBehaviorFunction extends OlapScalarEntityFunction {
    public static final String NAME = "ic3nonEmptyBehavior";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            // The switch has only a default branch, so every position reports the type the base
            // class gives it.
            switch (pos) {
                default: {
                    return super.getType(pos);
                }
            }
        }
    };

    public OlapNonEmptyBehaviorFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs arguments) {
        OlapEntity arg0 = arguments.getNonMissingArgEntity(context, 0, "member");
        // The second argument is evaluated only when the caller supplied it; otherwise arg1 stays
        // null and means "no tuple".
        OlapEntity arg1 = arguments.isMissingArg(1) ? null : arguments.getNonMissingArgEntity(context, 1, "tuple");
        // A second argument that evaluates to something other than a tuple is passed to the
        // mismatch handler, and that handler's result becomes the function's value.
        if (arg1 != null && !(arg1 instanceof OlapTuple)) {
            return (OlapScalarEntity) arguments.onFunctionArgTypeMismatchError(context, 1, "tuple", arg1.getFriendlyTypeName());
        }
        OlapTuple dimensionalityTuple = arg1 != null ? (OlapTuple) arg1 : null;

        if (arg0 instanceof OlapMember) {
            OlapMember member = (OlapMember) arg0;
            try {
                // Without a tuple a blank-tuple dimensionality is used, so the behavior is built
                // without tuple-specific dimensions.
                OlapTupleDimensionality dimensionality = dimensionalityTuple == null ? OlapTupleDimensionalityFactory.createForBlankTuple() : dimensionalityTuple.getTupleDimensionality();
                S_NonEmptyBehaviorFactoryContext nonEmptyBehaviorContext = context.createNonEmptyBehaviorContext(dimensionality);
                S_NonEmptyBehavior behavior = S_NonEmptyBehaviorFactory.createForMember(nonEmptyBehaviorContext, member);

                OlapStringEntity res = behavior.asMdxResult();
                return res;
            }
            catch (OlapNonEmptyBehaviorException ex) {
                // The member's unique name goes to the log with the full exception, while the
                // thrown error carries only the member name and the exception message.
                OlapLoggers.MDX_EVALUATION.error("non empty behavior setup error for member [" + ONames.uname4Log(member) + "]", ex);
                throw new OlapFunctionEvaluationException(arguments.getErrorContext(context, 0), NAME, OlapErrorCode.NON_EMPTY_BEHAVIOR_ERROR, member.getNameX(), ex.getMessage());
            }
        }

        // Reached only when the first argument is not a member, whatever the second argument was.
        return (OlapScalarEntity) arguments.onFunctionArgTypeMismatchError(context, 0, "member", arg0.getFriendlyTypeName());
    }
}
