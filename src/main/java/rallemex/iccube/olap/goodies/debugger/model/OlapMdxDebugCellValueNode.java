/*
 * Holds the data of one evaluated cell in the debug tree: the Si value, the cell's tuples and a
 * single tuple, all fixed at construction, plus a cell value attached later through addCellValue.
 * Every display method throws CdDoNotCallMeProgrammingException and toString returns "?". The node
 * is a data carrier that OlapMdxDebugCellsNode.createCells reads through getCellValue when it
 * moves cells under row, column and page nodes.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugCellValueNode extends OlapMdxDebugNode {

    private final OlapEvalResultSi Si;
    private final OlapTuple[] cellTuples;
    private final OlapTuple tuple;

    /**
     * Null until addCellValue is called; createCells reads its tidy info to choose the row, column
     * and page for this cell.
     */
    private OlapEvalResultCellValue cellValue;

    public OlapMdxDebugCellValueNode(
            final OlapMdxDebugNodeCollector collector, final OlapMdxDebugNode parent,
            final OlapEvalResultSi Si,
            final OlapTuple[] cellTuples,
            final OlapTuple tuple) {
        super(collector, parent);

        this.Si = Si;
        this.cellTuples = cellTuples;
        this.tuple = tuple;
    }

    public OlapEvalResultSi getSi() {
        return Si;
    }

    public OlapTuple[] getCellTuples() {
        return cellTuples;
    }

    public OlapTuple getTuple() {
        return tuple;
    }

    public OlapEvalResultCellValue getCellValue() {
        return cellValue;
    }

    /**
     * Plain assignment, so a second call replaces the first value instead of adding to it.
     */
    public void addCellValue(OlapEvalResultCellValue cellValue) {
        this.cellValue = cellValue;
    }

    /**
     * Every display getter in this class throws instead of producing text.
     */
    @Override
    public String getTitle(OlapNameContext nameContext) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public String getReturnType() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public String getReturnValue(OlapNameContext nameContext) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public String getArgumentInfo(OlapNameContext nameContext) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public String toString() {
        return "?";
    }

}
