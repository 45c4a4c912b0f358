/*
 * Debug node for a single computed cell, holding its cell tuples, its full tuple, the result cell,
 * and start and end times. The title joins the first column index with the member names of the
 * first cell tuple. The return type and value are read from the cell's VALUE property on each
 * call.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.result.OlapResCell;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugCellNode extends OlapMdxDebugNode {

    private final OlapTuple[] cellTuples;
    private final OlapTuple tuple;
    private final OlapResCell cell;
    private final int column;
    private final String columnInfo;

    public OlapMdxDebugCellNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parent, long startTime, long endTime, int[] columns, OlapTuple[] cellTuples, OlapTuple tuple, @Nullable List<OlapMember> defaultMembers, OlapResCell cell) {
        // Unlike the zero-time nodes, this one records real start and end times, along with the
        // default members.
        super(collector, parent, defaultMembers, startTime, endTime);
        this.cellTuples = cellTuples;
        this.tuple = tuple;
        this.cell = cell;
        // Only the first column index is kept; columns must hold at least one entry or this throws
        // ArrayIndexOutOfBoundsException.
        this.column = columns[0];
        StringBuilder ci = new StringBuilder();
        // Example: a first cell tuple with members X and Y gives " ( X, Y ) "; with no tuples, or
        // no members, columnInfo is an empty string and never null.
        if (cellTuples.length > 0) {
            OlapTuple cellTuple = cellTuples[0];
            if (cellTuple.getMemberCount() > 0) {
                ci.append(" ( ");
                for (int ii = 0; ii < cellTuple.getMemberCount(); ii++) {
                    if (ii > 0) {
                        ci.append(", ");
                    }
                    OlapMember member = cellTuple.getMember(ii);
                    ci.append(member.getNameX());
                }
                ci.append(" ) ");
            }
        }
        this.columnInfo = ci.toString();
    }

    public OlapTuple[] getCellTuples() {
        return cellTuples;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        // With column 2 and that suffix, the title reads "Columns-2 ( X, Y ) ".
        return "Columns-" + column + columnInfo;
    }

    @Override
    public String getTuple(OlapNameContext nameContext) {
        return tuple.toMdxString(nameContext, true, 512);
    }

    public OlapResCell getCell() {
        return cell;
    }

    @Override
    public String getReturnType() {
        // The value is fetched from the cell each time rather than cached, and getReturnValue
        // below does the same lookup.
        OlapScalarEntity value = cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE);
        return asReturnType(value);
    }

    @Override
    public String getReturnValueExtraInfo(OlapNameContext nameContext) {
        return "ordinal:" + cell.getOrdinal();
    }

    @Override
    public String getReturnValue(OlapNameContext nameContext) {
        OlapScalarEntity value = cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE);
        return asReturnValue(nameContext, value);
    }

    @Override
    public String getArgumentInfo(OlapNameContext nameContext) {
        return "";
    }
}
