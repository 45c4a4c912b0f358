/*
 * Base and factory for drillthrough returns written as function calls. A static registry maps each
 * registered class's NAME constant to a reflective builder, and create picks the builder by the
 * expression's name, falling back to OlapDrillthroughUnknownFunctionReturn when none matches. The
 * default setup expects exactly one argument, evaluates it, requires a dimension, stores it in
 * dimension and then calls the setup(context, dimension) hook. Subclasses that take no arguments
 * override setup instead. Setup must run before anything reads dimension.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapDrillthroughFunctionReturn extends OlapDrillthroughReturn {
    /**
     * Filled in the static block and only read afterwards. A second class with the same NAME would
     * replace the first entry.
     */
    private static final Map<String, ReturnBuilder> builders = new CdCaseInsensitiveHashMap<>();

    protected final MdxDrillthroughFunctionReturnExpression myReturnExpression;
    protected final List<OlapInstr> arguments;

    /**
     * First argument instruction, or null when there are no arguments. Extra arguments stay in
     * arguments but are never evaluated here.
     */
    @Nullable
    protected final OlapInstr attributeInstr;
    /**
     * Null until setup resolves the first argument to a dimension.
     */
    @Nullable
    protected OlapDimension dimension;

    static {
        // Each class listed must declare a static String NAME and a constructor taking
        // (MdxDrillthroughFunctionReturnExpression, List). Otherwise class initialization fails
        // with CdProgrammingException.
        registerBuilder(OlapDrillthroughRowIdReturn.class);
        registerBuilder(OlapDrillthroughPartitionIdReturn.class);
        registerBuilder(OlapDrillthroughCellReturn.class);
        registerBuilder(OlapDrillthroughCalcMemberReturn.class);
        registerBuilder(OlapDrillthroughCalcMemberNameReturn.class);
        registerBuilder(OlapDrillthroughCalcMemberUniqueNameReturn.class);
        registerBuilder(OlapDrillthroughCalcMemberTupleReturn.class);
        registerBuilder(OlapDrillthroughCalcMemberInstrReturn.class);
        registerBuilder(OlapDrillthroughNameFunctionReturn.class);
        registerBuilder(OlapDrillthroughUniqueNameFunctionReturn.class);
        registerBuilder(OlapDrillthroughKeyFunctionReturn.class);
    }

    protected OlapDrillthroughFunctionReturn(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
        super(returnExpression);
        myReturnExpression = returnExpression;
        this.arguments = arguments;

        // Uses List.getFirst, so the list must be non-null. An empty list leaves attributeInstr
        // null, which is fine for returns that override setup.
        attributeInstr = !arguments.isEmpty() ? arguments.getFirst() : null;
    }

    public abstract String getName();

    public static OlapDrillthroughFunctionReturn create(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
        String name = returnExpression.getName();
        // An unregistered name does not throw here; it yields an
        // OlapDrillthroughUnknownFunctionReturn instead.
        ReturnBuilder builder = builders.get(name);
        if (builder != null)
            return builder.create(returnExpression, arguments);
        else
            return new OlapDrillthroughUnknownFunctionReturn(returnExpression, arguments);
    }

    @Override
    public void setup(OlapEvaluationContext context) {
        // The count check runs before the null test, so with the default check attributeInstr is
        // always set when execution reaches the test. The null branch only matters for subclasses
        // that override assertArgumentCount.
        assertArgumentCount(context);

        if (attributeInstr == null)
            throw new CdShouldNotBeHereProgrammingException("internal error: unexpected missing attribute instruction!");
        OlapEntity attribute = attributeInstr.execute(context);
        if (!(attribute instanceof OlapDimension)) {
            // The error reports the first argument's MDX when the expression can give it, and
            // otherwise the MDX of the whole return expression.
            String mdx = myReturnExpression.getFirstArgumentMdx();
            if (mdx == null) mdx = myReturnExpression.asMdx();
            throw new OlapEvaluationException(
                    getLocationRange(),
                    OlapErrorCode.DRILLTHROUGH_FUNCTION_DIM_ARGUMENT_TYPE_MISMATCH,
                    mdx
            );
        }
        dimension = (OlapDimension) attribute;

        // The dimension is stored before the hook runs, so the hook and later processor creation
        // both see the same value.
        setup(context, dimension);
    }

    /**
     * Requires exactly one argument. Zero or two arguments give
     * DRILLTHROUGH_UNEXPECTED_FUNCTION_ARGUMENT_COUNT with the actual count and an expected count
     * of 1.
     */
    protected void assertArgumentCount(OlapEvaluationContext context) {
        if (arguments.size() != 1)
            throw new OlapEvaluationException(
                    getLocationRange(),
                    OlapErrorCode.DRILLTHROUGH_UNEXPECTED_FUNCTION_ARGUMENT_COUNT,
                    arguments.size(),
                    1
            );
    }

    /**
     * Hook called once dimension has been resolved; it does nothing by default.
     */
    protected void setup(OlapEvaluationContext context, OlapDimension dimension) {
    }

    private static void registerBuilder(Class<? extends OlapDrillthroughReturn> clazz) {
        try {
            // getDeclaredField finds only a field declared on the class itself, so NAME cannot be
            // inherited. get(null) requires the field to be static, and a private field fails as
            // IllegalAccessException.
            Field nameField = clazz.getDeclaredField("NAME");
            String name = (String) nameField.get(null);
            // The constructor signature must match exactly, with raw List as the second parameter
            // type.
            Constructor<? extends OlapDrillthroughReturn> constructor = clazz.getDeclaredConstructor(
                    MdxDrillthroughFunctionReturnExpression.class,
                    List.class
            );

            ReturnBuilder builder = new ReturnBuilder(clazz, constructor);
            builders.put(name, builder);
        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException ex) {
            throw new CdProgrammingException("internal error: class [" + clazz.getName() + "]!", ex);
        }
    }

    /**
     * Pairs a class with its resolved constructor, so create needs no reflective lookup on each
     * call.
     */
    private static class ReturnBuilder {
        private final Class<? extends OlapDrillthroughReturn> clazz;
        private final Constructor<? extends OlapDrillthroughReturn> constructor;

        public ReturnBuilder(Class<? extends OlapDrillthroughReturn> clazz, Constructor<? extends OlapDrillthroughReturn> constructor) {
            this.clazz = clazz;
            this.constructor = constructor;
        }

        public OlapDrillthroughFunctionReturn create(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
            try {
                // The cast requires each registered class to extend
                // OlapDrillthroughFunctionReturn. Any exception thrown inside the constructor
                // arrives as InvocationTargetException and is rethrown as CdProgrammingException.
                return (OlapDrillthroughFunctionReturn) constructor.newInstance(returnExpression, arguments);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                throw new CdProgrammingException("internal error: could not create the class [" + clazz.getName() + "]!", ex);
            }
        }
    }
}
