/*
 * Computes the Count function in three forms. At compilation, asInstr rewrites a single Dimensions
 * or Levels call argument into dedicated count instructions. evalForClusterForDimensions and
 * evalForClusterForLevels produce the hierarchy and level counts. At preparation, an EXCLUDEEMPTY
 * option switches to a parallel Callback that counts the scalar values delivered for the set.
 * Other calls use the inherited preparation, and evalForCluster counts a tuple's members or a
 * set's size. Every count is wrapped as a numeric entity by asCount.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapGenericApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapOptionPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapCountDimensionsFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapCountLevelsFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.concurrent.atomic.AtomicInteger;

public class OlapCountFunction extends OlapScalarEntityFunction {
    public static final String NAME = "Count";
    /**
     * Takes one or two arguments, and position 1 is an option. The getType switch has only a
     * default branch, so every position keeps the inherited type.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        @Override
        public boolean isOption(int pos) {
            return pos == 1;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                default -> super.getType(pos);
            };
        }
    };

    public OlapCountFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapInstr asInstr(OlapCompilationContext context,
                             OlapInstrLocationRange location,
                             OlapFunctionCallInstr.Notation mdxNotation,
                             OlapInstr[] args) {
        // Only a single argument that is itself a function call is examined. Every other shape
        // makes this method return null.
        if (args.length == 1) {
            final OlapInstr arg0 = args[0];
            if (arg0 instanceof OlapFunctionCallInstr) {
                final OlapFunctionCallInstr fCall = (OlapFunctionCallInstr) arg0;
                final String fName = fCall.getFunctionName();
                // Function names match case-insensitively. Dimensions must have no arguments,
                // otherwise a compilation argument-count error with expected count "0" is
                // returned.
                if (fName.equalsIgnoreCase("Dimensions")) {
                    if (fCall.getArgCount() != 0) {
                        return onFunctionCompilationArgumentCountError(context, fName, fCall.getArgCount(), "0");
                    }

                    return new OlapCountDimensionsFunctionCallInstr(location, mdxNotation, this);
                } else if (fName.equalsIgnoreCase("Levels")) {
                    // Levels must have exactly one argument, and any other count returns an error
                    // with expected count "1".
                    if (fCall.getArgCount() != 1) {
                        return onFunctionCompilationArgumentCountError(context, fName, fCall.getArgCount(), "1");
                    }

                    final OlapInstr hierarchy = fCall.getArg(0);
                    // The hierarchy expression is detached from the Levels call before it is
                    // passed into the new count instruction.
                    hierarchy.detachFromParent();
                    return new OlapCountLevelsFunctionCallInstr(location, mdxNotation, this, hierarchy);
                }
            }
        }
        return null;
    }

    /**
     * Wraps an int count as a numeric entity. Each count result produced in this class goes
     * through this method.
     */
    private static OlapNumericEntity asCount(final int count) {
        return new OlapNumericEntity(count, true);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(final IOlapPrepareContext context,
                                                      final OlapFunctionCallInstr callInstr,
                                                      final OlapInstr[] args,
                                                      final OlapPreparedInstr[] pArgs) {
        // Only a second prepared argument that is the EXCLUDEEMPTY option switches to Callback.
        // The call is rebuilt with just the set argument and its prepared form. INCLUDEEMPTY, or a
        // second argument that is not an option, keeps the inherited preparation.
        if (pArgs.length > 1) {
            final OlapPreparedInstr pArg = pArgs[1];
            if (pArg instanceof OlapOptionPreparedInstr) {
                final OlapOption option = ((OlapOptionPreparedInstr) pArg).getOption();
                if (OlapOption.EXCLUDEEMPTY == option) {
                    final OlapInstr[] args_ = {args[0]};
                    final OlapPreparedInstr[] pArgs_ = {pArgs[0]};

                    return new OlapGenericApplyLambdaPreparedInstr(
                            callInstr,
                            args_,
                            this,
                            pArgs_,
                            Callback::new,
                            -1
                    );
                }
            }
        }

        return super.doPrepareFunctionCall(context, callInstr, args, pArgs);
    }

    public OlapEntity evalForClusterForDimensions(final GFContext context, final GFFunctionArgs args) {
        // The count is the hierarchy count reported by the function arguments for this context.
        return asCount(args.getHierarchyCount(context));
    }

    public OlapEntity evalForClusterForLevels(final GFContext context, final GFFunctionArgs args) {
        // Accepts a dimension or a hierarchy. A dimension must resolve to exactly one hierarchy
        // under the current dimension permissions. Zero or more than one hierarchy returns a
        // function error that names the dimension. Levels are counted after the hierarchy
        // permissions are applied. Any other entity is a type mismatch at argument 0.
        final OlapEntity entity = args.getNonMissingArgEntity(context, 0, "dimension|hierarchy");
        if (entity instanceof OlapDimension) {
            final OlapDimension dimension = (OlapDimension) entity;
            final int hierarchyCount = dimension.getHierarchyCount(args.getDimensionsPermissions(context));
            if (hierarchyCount == 0) {
                final OlapNameContext nameContext = args.getNameContext(context);
                return args.onFunctionError(context, OlapErrorCode.FUNCTION_DIMENSION_WITH_NO_HIERARCHY,
                        dimension.getUniqueName(nameContext)
                );
            }

            if (hierarchyCount > 1) {
                final OlapNameContext nameContext = args.getNameContext(context);
                return args.onFunctionError(context, OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY,
                        dimension.getUniqueName(nameContext)
                );
            }

            final IOlapDimensionsPermission dimensionsPermission = args.getDimensionsPermissions(context);
            final OlapHierarchy hierarchy = dimension.getSingleHierarchy(dimensionsPermission);
            final IOlapHierarchyPermission hierarchyPermissions = args.getHierarchyPermissions(context, hierarchy);

            return asCount(hierarchy.getLevels(hierarchyPermissions).size());
        } else if (entity instanceof OlapHierarchy) {
            final OlapHierarchy hierarchy = (OlapHierarchy) entity;
            final IOlapHierarchyPermission hierarchyPermissions = args.getHierarchyPermissions(context, hierarchy);

            return asCount(hierarchy.getLevels(hierarchyPermissions).size());
        } else {
            return args.onFunctionArgTypeMismatchError(context, 0, "levels", entity.getFriendlyTypeName());
        }
    }

    @Override
    public OlapScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        // A given option must be EXCLUDEEMPTY or INCLUDEEMPTY. Only INCLUDEEMPTY is accepted here,
        // because preparation already routes EXCLUDEEMPTY calls to Callback.
        if (!args.isMissingArg(1)) {
            final OlapOption option = args.toOption(context, 1, OlapOption.EXCLUDEEMPTY, OlapOption.INCLUDEEMPTY);
            if (OlapOption.INCLUDEEMPTY != option) {
                return args.onFunctionArgTypeMismatchError(
                        context, 0, "EXCLUDEEMPTY-INCLUDEEMPTY",
                        option.getFriendlyTypeName()
                );
            }
        }

        // If the argument can be read as a tuple, the result is its member count when it exists
        // under the context's member tuple filter, and 0 otherwise. For example, an existing
        // two-member tuple counts 2. Anything else is evaluated as a set and its size taken with
        // _sizeSlow.
        final OlapTuple tuple = args.toTupleOptionalIfApplicable(context, 0);
        if (tuple != null) {
            if (tuple.exists(context.getMemberTupleFilter())) {
                return asCount(tuple.getMemberCount());
            } else {
                return asCount(0);
            }
        }

        final OlapTupleSet set = args.toSet(context, 0);
        return asCount(set._sizeSlow());
    }

    static class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        /**
         * Atomic because the callback runs in PARALLEL mode, where onScalarValue can be called
         * from several threads. init resets the count to 0 before each evaluation.
         */
        private final AtomicInteger count = new AtomicInteger();

        Callback(final OlapFunctionCallInstr functionCallInstr,
                 final OlapInstr[] functionCallArgInstrs,
                 final OlapFunction function,
                 final int internalTupleListCount,
                 final int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "set_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            count.set(0);
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            // Each delivered value adds one, whatever its type or content.
            count.incrementAndGet();
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            return asCount(count.intValue());
        }
    }
}
