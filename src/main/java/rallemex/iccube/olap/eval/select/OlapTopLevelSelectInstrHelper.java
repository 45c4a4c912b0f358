/*
 * Builds a post-processed two-axis cell grid for a select result whose single axis carries the
 * calculating member. getCalculatingMember pulls that member out of a one-axis result set.
 * computePostProcessedCellData then walks every pair of axis-0 and axis-1 tuples. For each pair it
 * takes a numeric value from the caller's Value callback and evaluates the requested cell
 * properties, reading property definitions from the calculating member. It stores each cell at its
 * ordinal in a flat array.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.common.xmla.CdXmlaCellOrdinalHelper;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.result.OlapResAxis;
import rallemex.iccube.olap.entity.result.OlapResCell;
import rallemex.iccube.olap.entity.result.OlapResCellData;
import rallemex.iccube.olap.entity.result.OlapResRegularCell;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFCellPropertiesHelper;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFCellsTupleEvaluator;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellScalarValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.select.context.OlapCellEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapTopLevelSelectInstrHelper {
  /**
   * Expects a result set with exactly one axis; the first member of any tuple on that axis is
   * taken as the calculating member.
   */
  public static OlapMember getCalculatingMember(OlapResSelectStatementDataSet original) {
    // Any other axis count means the result cannot come from the expected calculation, so it fails
    // as an internal error rather than guessing which axis to read.
    if (original.getAxisCount() != 1) {
      throw new RuntimeException("internal error : inconsistent result set");
    }

    OlapResAxis axis0 = original.getAxes()[0];
    OlapTuple aTuple = axis0.getAnyTuple();

    // An empty axis has no tuple to take the member from, which is reported the same way as a
    // wrong axis count.
    if (aTuple == null) {
      throw new RuntimeException("internal error : inconsistent result set");
    }

    return aTuple.getMember(0);
  }

  /**
   * The grid is axis0Tuples.size() by axis1Tuples.size(); valueGetter is called once per pair,
   * with axis 0 as the outer loop. Empty tuple lists give an empty cell array.
   */
  public static OlapResCellData computePostProcessedCellData(OlapSelectStatementExecutionContext sContext,
                                                             List<OlapCellProperty> cellProperties,
                                                             OlapMember calculatingMember,
                                                             List<OlapTuple> axis0Tuples,
                                                             List<OlapTuple> axis1Tuples,
                                                             Value valueGetter) {

    // This context, built with no requested properties, only backs the single tuple evaluator
    // shared by all cells of this grid.
    OlapCellsEvaluationContext cellsEvaluationContext = new OlapCellsEvaluationContext(sContext, false, Collections.emptyList());
    GFCellsTupleEvaluator cellsTupleEvaluator = new GFCellsTupleEvaluator(cellsEvaluationContext);
    // The ordinal helper is sized with both tuple counts, so each (axis0Idx, axis1Idx) position
    // maps to one slot of ppCells.
    CdXmlaCellOrdinalHelper ordinals = new CdXmlaCellOrdinalHelper(new int[] {axis0Tuples.size(), axis1Tuples.size()});
    OlapResCell[] ppCells = new OlapResCell[ordinals.getCellCount()];

    for (int axis0Idx = 0; axis0Idx < axis0Tuples.size(); axis0Idx++) {
      for (int axis1Idx = 0; axis1Idx < axis1Tuples.size(); axis1Idx++) {
        double value = valueGetter.value(axis0Idx, axis1Idx);
        OlapNumericEntity svalue = new OlapNumericEntity(value);
        // The position array is both the cell's evaluation position and the input to
        // computeCellOrdinal below, so the order {axis0Idx, axis1Idx} must match the dimension
        // order given to the ordinal helper.
        OlapEvalResultSi cellSi = new OlapEvalResultSi(new int[] {axis0Idx, axis1Idx});
        OlapEvalResultCellScalarValue cellResValue = new OlapEvalResultCellScalarValue(cellSi, svalue);

        // A fresh cells context is made per cell; unlike the shared one above, it carries the
        // requested cell properties.
        OlapCellsEvaluationContext cellsContext = new OlapCellsEvaluationContext(sContext, false, cellProperties);
        OlapCellEvaluationContext eContext = new OlapCellEvaluationContext(cellsContext);
        OlapTuple axis0Tuple = axis0Tuples.get(axis0Idx);
        OlapTuple axis1Tuple = axis1Tuples.get(axis1Idx);
        // The cell tuple joins the axis-0 tuple with the axis-1 tuple, using the statement's
        // dimensionality cache.
        OlapTuple tuple = OlapTupleFactory.instance(sContext, sContext.getTupleDimensionalityCache(), null, axis0Tuple, axis1Tuple);

        GFCellEvalContext cContext = new GFCellEvalContext(cellsTupleEvaluator, eContext, tuple);
        // Overriding getCellPropertyValue makes every property expression resolve against the
        // calculating member, while the cell value comes from cellResValue.
        GFCellPropertyEvalContext pContext = new GFCellPropertyEvalContext(cContext, cellProperties, cellResValue) {
          @Override
          public @Nullable OlapCellPropertyValue getCellPropertyValue(OlapCellProperty property) {
            return calculatingMember.getCellPropertyValue(property);
          }
        };

        OlapScalarEntity[] properties = GFCellPropertiesHelper.evalRequestedCellProperties(pContext);
        int ordinal = ordinals.computeCellOrdinal(cellSi.getSi());

        // Each position writes its own ordinal, so once both loops finish every slot of the grid
        // holds a cell.
        ppCells[ordinal] = new OlapResRegularCell(ordinal, cellProperties, properties);
      }
    }

    return new OlapResCellData(cellProperties, ordinals, ppCells);
  }

  /**
   * Callback that supplies the raw numeric value for one grid position, indexed by its axis-0 and
   * axis-1 tuple positions.
   */
  public interface Value {
    double value(int axis0Idx, int axis1Idx);
  }
}
