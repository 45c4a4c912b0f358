/*
 * Receives evaluated axis tuples and cell values; the defaults ignore axis tuples and the
 * completion signal, so implementations override only the calls they use.
 */
package rallemex.iccube.olap.eval.result;

import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;

import java.util.List;

public interface IOlapEvalResult<TUPLE> {
  boolean isForTidyEvaluation();

  default void addAxisTuples(int axis, List<TUPLE> tuples) {}

  void addCellValue(IOlapEvaluationExceptionContext eec,
      int rowIndex, TUPLE[] cellTuple, OlapEvalResultCellValue cellValue);

  default void onEvaluateCellValuesDone(
      boolean tidyMaxRowCountReached, int currentRowIndex) {}
}
