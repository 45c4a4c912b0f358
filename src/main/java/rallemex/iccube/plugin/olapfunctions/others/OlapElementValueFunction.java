/*
 * Evaluates an MDX function that reads one cell from a matrix or vector value given as its first
 * argument. evalForCluster resolves that value and builds a tuple, either from the optional second
 * argument or from a blank tuple. The argument helper then completes that tuple, and the matrix or
 * vector entity is asked for the element at it. Any other value type goes to the type-mismatch
 * handler.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixAEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorAEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapBlankTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapElementValueFunction extends OlapScalarEntityFunction {
    public static final String NAME = "ElementValue";
    /**
     * Built with counts 1 and 2, which match the one- and two-argument cases in evalForCluster;
     * every position falls to the default branch, so argument types come from the base
     * OlapFunctionArgs.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapElementValueFunction() {
        super(NAME, ARGS);
    }

    @Override
    @SuppressWarnings("PMD.TooFewBranchesForASwitchStatement")
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity firstParam = args.toValueIfApplicable(context, 0, "matrixA/vectorA");
        // A null or MDX-null first argument yields an empty scalar before any tuple work is done.
        if (firstParam == null || firstParam.isMdxNull()) {
            return asEmpty();
        }

        final OlapTuple tupleToComplete;
        switch (args.size()) {
            case 1:
                // With one argument, the whole coordinate comes from completing a blank tuple.
                tupleToComplete = OlapBlankTuple.INSTANCE;
                break;
            case 2:
                tupleToComplete = args.toTuple(context, 1);
                break;
            default:
                // Any other count goes to the size error handler, and its result is cast to a
                // scalar.
                return (OlapScalarEntity) args.onFunctionArgSizeError(context);
        }

        // Completion runs in both accepted cases, so the entity receives a completed tuple rather
        // than the raw argument.
        OlapTuple completeTuple = args.completeTupleForElementValue(context, tupleToComplete);
        if (firstParam instanceof OlapDoubleMatrixAEntity) {
            OlapDoubleMatrixAEntity matrixAEntity = (OlapDoubleMatrixAEntity) firstParam;
            return matrixAEntity.getElementValue(completeTuple);
        } else if (firstParam instanceof OlapDoubleVectorAEntity) {
            OlapDoubleVectorAEntity vectorAEntity = (OlapDoubleVectorAEntity) firstParam;
            return vectorAEntity.getElementValue(completeTuple);
        } else {
            // The mismatch report names the expected kinds and the friendly type name of the value
            // actually given.
            return (OlapScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "matrixA/vectorA", firstParam.getFriendlyTypeName());
        }
    }
}
