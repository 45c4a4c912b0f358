package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapMatrixPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * The Class BaseGenericMatrixFunction.
 */
public abstract class OlapBaseGenericMatrixFunction extends OlapScalarEntityFunction {

    /**
     * Per-call calculator for matrix functions. init receives the row and column sets, then
     * addValue or addNull is called for each evaluated cell, and calculate is called last.
     */
    public interface OlapSetCalculatorExpression {

        /**
         * Init.
         *
         * @param args
         *            the args
         * @param rows
         *            the rows
         * @param columns
         *            the columns
         */
        public void init(GFFunctionArgs args, OlapListTupleSet<? extends OlapTuple> rows, OlapListTupleSet<? extends OlapTuple> columns);

        /**
         * Adds the value.
         *
         * @param context
         *            the context
         * @param value
         *            the value
         */
        public void addValue(GFContext context, OlapScalarEntity value);

        /**
         * Adds the null.
         */
        public void addNull();

        /**
         * Calculate.
         *
         * @return the olap entity
         */
        public OlapEntity calculate();

    }

    /** The ARGS. */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3) { // NOSONAR
        // The first two arguments are the row and column sets; only the third is evaluated per
        // cell.
        @Override
        public boolean isLambda(int pos) {
            return pos == 2;
        }
    };

    /**
     * Instantiates a new base generic matrix function.
     */
    protected OlapBaseGenericMatrixFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * Evaluation is delegated to the matrix instruction, which drives the calculator returned by
     * createCalculator.
     */
    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapMatrixPreparedInstr(callInstr, args, this, pArgs);
    }

    /**
     * Creates the calculator.
     *
     * @return the base set calculator
     */
    public abstract OlapSetCalculatorExpression createCalculator();
}
