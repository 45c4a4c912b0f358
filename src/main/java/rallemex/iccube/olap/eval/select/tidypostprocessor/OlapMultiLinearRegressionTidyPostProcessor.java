/*
 * Fits an ordinary least squares regression to a tidy table and returns a new table of
 * coefficients. The instruction built by create reads up to three literal options: error rows,
 * correlations and a singularity threshold. At evaluation, calculateRegression takes the first
 * numeric column as the response and every later numeric column as a regressor. The result has one
 * row for the intercept, labelled u, one row per regressor and, when error rows are on, four
 * goodness-of-fit rows. Each result column is computed in its own try block, so a failing
 * statistic becomes a column holding one message and then nulls, and the rest of the table is
 * still built.
 */
package rallemex.iccube.olap.eval.select.tidypostprocessor;

import rallemex.common.collection.CdArrayList;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxDoubleLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.entity.result.tidy.IOlapResTidyTableColumn;
import rallemex.iccube.olap.entity.result.tidy.OlapResFlatTidyTable;
import rallemex.iccube.olap.entity.result.tidy.OlapResFlatTidyTableColumn;
import rallemex.iccube.olap.entity.result.tidy.OlapResTidyTable;
import rallemex.iccube.olap.entity.result.tidy.OlapResTidyTableMdxInfo;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.util.FastMath;

public class OlapMultiLinearRegressionTidyPostProcessor extends OlapTidyPostProcessor {
  @Override
  public String getName() {
    return "MultiLinearRegression";
  }

  @Override
  public OlapTidyPostProcessorInstr create(
      OlapCompilationContext context,
      OlapInstrLocationRange range,
      int step,
      boolean addToResult,
      List<MdxFunctionArgExpression> args) {
    // At most three arguments are accepted; fewer is fine, and each missing one takes its default
    // below.
    if (args.size() > 3) {
      throw new OlapCompilationException(
          context, OlapErrorCode.TIDY_POST_PROCESSOR_UNEXPECTED_ARGS_COUNT, getName(), args.size());
    }

    // An option counts as on only when its argument is the literal true; any other expression,
    // including a false literal or a computed boolean, leaves it off.
    boolean addErrors = !args.isEmpty() && args.get(0).getArg() instanceof MdxTrueLiteralExpression;
    boolean addCorrelations =
        args.size() > 1 && args.get(1).getArg() instanceof MdxTrueLiteralExpression;
    // The third argument takes effect only as a double literal, otherwise 1e-7 is used; it is
    // handed to OLSMultipleLinearRegression as the singularity threshold of its QR decomposition.
    double threshold =
        args.size() > 2 && args.get(2).getArg() instanceof MdxDoubleLiteralExpression _dThreshold
            ? _dThreshold.value()
            : 1e-7;

    return new OlapTidyPostProcessorInstr(this, range, step, addToResult) {
      @Override
      public OlapResTidyTable doPostProcess(
          OlapSelectStatementExecutionContext sContext, OlapResTidyTable table) {
        // Any runtime failure is logged here and rethrown as TIDY_POST_PROCESSOR_ERROR, with the
        // text Unexpected Error in front of the message built by getExceptionMessage.
        try {
          return calculateRegression(sContext, table);
        } catch (RuntimeException ex) {
          OlapLoggers.MDX_EVALUATION.error("[mdx] multi-linear post-processing regression error", ex);
          throw createError(
              OlapErrorCode.TIDY_POST_PROCESSOR_ERROR,
              OlapMultiLinearRegressionTidyPostProcessor.this.getName(),
              "Unexpected Error : " + OlapMultiLinearRegressionTidyPostProcessor.getExceptionMessage(ex));
        }
      }

      private OlapResTidyTable calculateRegression(
          OlapSelectStatementExecutionContext sContext, OlapResTidyTable table) {
			List<IOlapResTidyTableColumn> allColumns = table.getColumns();
			// Only NUMERIC columns take part, and their order in the table decides the roles: the
			// first is the response and the later ones are regressors.
			List<IOlapResTidyTableColumn> numericColumns = allColumns.stream()
					.filter(col -> col.getType() == OlapScalarEntityTidyType.NUMERIC)
					.toList();

			int numericColumnsCount = numericColumns.size();

          // A single numeric column would give a response with no regressor to fit.
          if (numericColumnsCount < 2) {
            throw createError(
                OlapErrorCode.TIDY_POST_PROCESSOR_ERROR,
                OlapMultiLinearRegressionTidyPostProcessor.this.getName(),
                "Expected at least 2 numerical columns, got " + numericColumnsCount);
          }

          List<OlapResFlatTidyTableColumn<?>> cols = new java.util.ArrayList<>();
          List<String> labels = new java.util.ArrayList<>();

          // The response's row count sets the number of observations, and each regressor is copied
          // into x by row index. A regressor with more rows throws an index error, while one with
          // fewer rows leaves its trailing cells at 0.0.
          double[] y = numericColumns.get(0).toDoubleArray(0.0);
          // Column i of the numeric list becomes column i-1 of x because column 0 is the response;
          // 4 numeric columns over 50 rows give a 50 by 3 matrix.
          double[][] x = new double[y.length][numericColumnsCount - 1];
          for (int i = 1; i < numericColumnsCount; i++) {
            IOlapResTidyTableColumn numericColumn = numericColumns.get(i);
            for (int j = 0; j < numericColumn.getRowCount(); j++) {
              x[j][i - 1] = numericColumn.getDoubleValue(j, 0.0);
            }

            labels.add(numericColumns.get(i).getName());
          }

          OlapResFlatTidyTableColumn<String> labelCol = new OlapResFlatTidyTableColumn<>(
					OlapScalarEntityTidyType.CHARACTER,
              "label",
              "label");

          // Row 0 of every result column belongs to the intercept, which
          // estimateRegressionParameters returns first.
          labelCol.add("u"); // u-coeff first slot

          for (int i = 1; i < numericColumnsCount; i++) {
            String name = labels.get(i - 1);
            labelCol.add(name);
          }

          // These four labels must stay in the same order as the four values added to the value
          // column below, and decorateValues pads exactly four rows for them.
          if (addErrors) {
            labelCol.add("ˆRSquared");
            labelCol.add("ˆAdjustedRSquared");
            labelCol.add("ˆTotalSumOfSquares");
            labelCol.add("ˆResidualSumOfSquares");
          }
          cols.add(labelCol);

          // One regression object serves both the coefficient block and the p-value block, but
          // sample data is loaded only in the first, so the second depends on that load.
          OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression(threshold);

          try { // beta
            OlapResFlatTidyTableColumn<Double> valueCol = new OlapResFlatTidyTableColumn<>(
					OlapScalarEntityTidyType.NUMERIC,
                "value", "value");
            regression.newSampleData(y, x);

            double[] b = regression.estimateRegressionParameters();

            // b holds the intercept followed by one coefficient per regressor, so it has
            // numericColumnsCount entries: 3 numeric columns give b[0] for u and b[1], b[2] for
            // the two regressors.
            valueCol.add(b[0]); // u-coeff first slot
            for (int i = 1; i < numericColumnsCount; i++) {
              valueCol.add(b[i]);
            }

            if (addErrors) {
              valueCol.add(regression.calculateRSquared());
              valueCol.add(regression.calculateAdjustedRSquared());
              valueCol.add(regression.calculateTotalSumOfSquares());
              valueCol.add(regression.calculateResidualSumOfSquares());
            }

            cols.add(valueCol);
          } catch (RuntimeException ex) {
            // A failure anywhere in this block, even after some values were added, leaves valueCol
            // out; an error column as tall as the labels takes its place.
            addErrorColumn(ex, cols, "value", labelCol.getRowCount());
          }

          try { // pValue
            OlapResFlatTidyTableColumn<Double> pCol = new OlapResFlatTidyTableColumn<>(
					OlapScalarEntityTidyType.NUMERIC,
                "pValues", "pValues");
            // P-values come in the same intercept-first order as the coefficients, so they line up
            // with the label rows without an offset.
            double[] pValues = OlapMultiLinearRegressionTidyPostProcessor.calculatePValues(regression);

            OlapMultiLinearRegressionTidyPostProcessor.decorateValues(pCol, pValues, addErrors);
            cols.add(pCol);
          } catch (RuntimeException ex) {
            addErrorColumn(ex, cols, "pValues", labelCol.getRowCount());
          }

          if (addCorrelations) {
            try { // cor
              OlapResFlatTidyTableColumn<Double> colCorr = new OlapResFlatTidyTableColumn<>(
					OlapScalarEntityTidyType.NUMERIC,
                  "absMaxCorrelation", "absMaxCorrelation");
              // Correlation between regressors needs at least two of them, which means at least
              // three numeric columns.
              if (numericColumnsCount > 2) {
                double[] corr = OlapMultiLinearRegressionTidyPostProcessor.calculateHighestCorrelation(x);

                // The intercept row gets a null first, so the regressor values land on rows 1
                // onwards, as they do in the other columns.
                colCorr.add((Double) null); // for intercept
                OlapMultiLinearRegressionTidyPostProcessor.decorateValues(colCorr, corr, addErrors);
              } else {
                // a single regressor has no other variable to correlate with
                colCorr.add(labelCol.getRowCount(), (Double) null);
              }
              cols.add(colCorr);
            } catch (RuntimeException ex) {
              addErrorColumn(ex, cols, "correlation", labelCol.getRowCount());
            }
          }

          CdArrayList<OlapResTidyTableMdxInfo> infos = new CdArrayList<>();
          // Index i is the label row of regressor i because row 0 is the intercept; a regressor
          // without header info leaves its slot unset.
          for (int i = 1; i < numericColumnsCount; i++) {
            OlapResTidyTableMdxInfo info = numericColumns.get(i).getHeaderMdxInfo();
            if (info != null) {
              infos.set(i, info);
            }
          }

          // The info column is added only when at least one regressor had header info. It is then
          // padded with null at the last label row so it matches the label column's height, error
          // rows included.
          if (!infos.isEmpty()) {
            if (infos.size() < labelCol.getRowCount()) {
              infos.set(labelCol.getRowCount() - 1, null);
            }

            OlapResFlatTidyTableColumn<OlapResTidyTableMdxInfo> infoCol = new OlapResFlatTidyTableColumn<>(
					OlapScalarEntityTidyType.CHARACTER,
                OlapResFlatTidyTable.propertyColumnName("label", "mdxInfo"),
                "label",
                infos);

            cols.add(infoCol);
          }

          // The new table is built from the source table plus the result columns in this order:
          // label, value, pValues, then the optional correlation and info columns.
          OlapResFlatTidyTable regTable = new OlapResFlatTidyTable(table, cols);
          regTable.addQueryProperty("post-processing", "OLSMultipleLinearRegression");

          return regTable;
      }

      // Builds a character column as tall as the labels: the exception message on the first row,
      // then columnSize - 1 nulls, so 7 label rows give one message and 6 nulls. It takes the
      // column name passed by the failing block, and the correlation block passes correlation, not
      // absMaxCorrelation.
      private static void addErrorColumn(
          RuntimeException ex,
          List<OlapResFlatTidyTableColumn<?>> cols,
          String columnName,
          int columnSize) {
        OlapResFlatTidyTableColumn<String> colPValues = new OlapResFlatTidyTableColumn<>(
			OlapScalarEntityTidyType.CHARACTER,
            columnName,
            columnName);
        colPValues.add(OlapMultiLinearRegressionTidyPostProcessor.getExceptionMessage(ex));

        colPValues.add(columnSize - 1, (String) null);

        cols.add(colPValues);
      }
    };
  }

  /**
   * Falls back to the simple class name when the message is null or blank, so a
   * NullPointerException without a message is reported as NullPointerException.
   */
  private static String getExceptionMessage(RuntimeException ex) {
    return CdStringUtils.isNullOrBlank(ex.getMessage())
        ? ex.getClass().getSimpleName()
        : ex.getMessage();
  }

  /**
   * Appends one value per entry and, when error rows are on, four nulls, so the column reaches the
   * label column's height; callers add any leading intercept null themselves.
   */
  private static void decorateValues(
      OlapResFlatTidyTableColumn<Double> pCol, double[] pValues, boolean addErrors) {
    Arrays.stream(pValues).forEach(pCol::add);

    if (addErrors) {
      pCol.add(4, (Double) null); // no value for the 4 error rows
    }
  }

  /**
   * Returns, for each regressor, its largest absolute Pearson correlation with any other
   * regressor, skipping the diagonal. With r(1,2)=0.9, r(1,3)=-0.95 and r(2,3)=0.1 the result is
   * 0.95, 0.9, 0.95. Entries start at 0, and a NaN correlation turns its entry into NaN because
   * Math.max passes NaN through.
   */
  private static double[] calculateHighestCorrelation(double x[][]) {
    // find correlations
    PearsonsCorrelation corr = new PearsonsCorrelation(x);
    RealMatrix corrMatrix = corr.getCorrelationMatrix();

    // find max correlation for each variable
    double[] maxCorr = new double[corrMatrix.getColumnDimension()];
    for (int col = 0; col < corrMatrix.getColumnDimension(); col++) {
      for (int row = 0; row < corrMatrix.getRowDimension(); row++) {
        if (col != row) {
          maxCorr[col] =
              Math.max(
                  maxCorr[col],
                  org.apache.commons.math3.util.FastMath.abs(corrMatrix.getEntry(row, col)));
        }
      }
    }
    return maxCorr;
  }

  /**
   * Computes two-sided p-values for the coefficients from t statistics with n minus p residual
   * degrees of freedom, where p includes the intercept: 20 rows and 2 regressors give 17. A
   * coefficient of 2.0 with standard error 1.0 has t = 2 and p = 2 * P(T <= -2). When the rows do
   * not outnumber the coefficients, the degrees of freedom are not positive, TDistribution throws,
   * and the caller turns that into an error column.
   */
  private static double[] calculatePValues(OLSMultipleLinearRegression regression) {
    double[] beta = regression.estimateRegressionParameters();
    double[] standardErrors = regression.estimateRegressionParametersStandardErrors();

    double[] residuals = regression.estimateResiduals();

    int residualdf = residuals.length - beta.length;
    TDistribution tdistribution = new TDistribution(residualdf);
    double[] pVvalues = new double[beta.length];
    for (int i = 0; i < beta.length; i++) {
      double tstat = beta[i] / standardErrors[i];
      double pvalue = 2.0 * tdistribution.cumulativeProbability(-org.apache.commons.math3.util.FastMath.abs(tstat));
      pVvalues[i] = pvalue;
    }
    return pVvalues;
  }

  /**
   * Builds a response and two regressors from fixed data and runs the regression helpers on them.
   */
  public static void main(String[] args) {
    double[] y =
        new double[] {
          0., 0., 0., 8., 22., 26., 39., 45., 61., 75., 97., 106., 129., 149., 149., 157., 180.,
          183., 215., 203., 221., 223., 240., 304., 297., 296., 294., 300., 304., 314., 313., 301.,
          316., 331., 313., 300., 311., 302., 337., 317., 331., 288., 303., 305., 304., 345., 299.,
          304., 320., 284., 331., 282., 330., 309., 271., 314., 303., 284., 299., 319., 323., 285.,
          309., 287., 299., 321., 308., 300., 306., 287., 287., 314., 302., 282., 318., 318., 312.,
          294., 332., 291., 284., 318., 327., 332., 298., 293., 312., 309., 313., 291., 308., 319.,
          319., 319., 317., 314., 298., 304., 307., 305., 299., 287., 283., 288., 293., 287., 302.,
          279., 250., 257., 253., 275., 265., 249., 244., 239., 250., 240., 248., 249., 214., 204.,
          225., 216., 213., 164., 186., 145., 124., 124., 119., 115., 96., 76., 81., 67., 51., 40.,
          24., 14., 9.
        };
    double[] xT =
        new double[] {
          0., 0., 0., 2., 0., 1., 1., 2., 5., 5., 6., 4., 3., 5., 9., 14., 10., 6., 12., 7., 7., 8.,
          7., 15., 10., 15., 15., 7., 10., 15., 14., 14., 8., 16., 14., 13., 12., 9., 8., 15., 6.,
          12., 12., 16., 11., 11., 12., 7., 16., 8., 11., 16., 13., 15., 9., 16., 17., 18., 10.,
          15., 13., 5., 11., 14., 9., 14., 17., 9., 10., 9., 11., 19., 12., 11., 6., 9., 11., 9.,
          20., 12., 10., 13., 14., 9., 10., 13., 11., 18., 11., 10., 10., 9., 14., 11., 17., 22.,
          10., 13., 13., 8., 12., 12., 13., 11., 10., 17., 12., 11., 5., 10., 11., 9., 7., 7., 6.,
          7., 7., 4., 11., 14., 6., 3., 8., 7., 5., 8., 4., 2., 3., 1., 5., 5., 3., 6., 7., 4., 3.,
          1., 2., 0., 1.
        };

    Random random = new Random();

    double[][] x = new double[y.length][2];
    for (int j = 0; j < y.length; j++) {
      x[j][0] = xT[j];
      // The second regressor is the first plus uniform noise in [0, 20), so the two regressors are
      // strongly correlated.
      x[j][1] = xT[j] + random.nextDouble() * 20;
    }

    OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();

    regression.newSampleData(y, x);
    OlapMultiLinearRegressionTidyPostProcessor.calculateHighestCorrelation(x);
    OlapMultiLinearRegressionTidyPostProcessor.calculatePValues(regression);
    regression.estimateRegressionParameters();

    int i = 0;
  }
}
