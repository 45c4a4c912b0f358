/*
 * Records where a cell sits for the debugger: its tidy column, page index and row index.
 */
package rallemex.iccube.olap.eval.result;

import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsColumn;

public record OlapEvalResultTidyInfo(OlapResMdxTidyBuilderCellsColumn debuggerTidyColumn,
                                     int debuggerPageIndex, int debuggerRowIndex) {}
