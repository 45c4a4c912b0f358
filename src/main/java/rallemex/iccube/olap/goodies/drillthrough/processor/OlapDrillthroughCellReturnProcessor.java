/*
 * Drillthrough return that yields one column, titled "Cell()", holding the current cell's tuple
 * rendered as a string by the inherited asString.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughCellReturnProcessor extends OlapDrillthroughReturnProcessor {

    public OlapDrillthroughCellReturnProcessor(
            OlapNameContext nameContext,
            boolean specifiedInRequest,
            @Nullable String userDefinedName
    ) {
        super(nameContext, specifiedInRequest, userDefinedName);
    }

    /**
     * Returning true makes the single-measure collector reject this return with
     * DRILLTHROUGH_SINGLE_CELL_WITH_CELL.
     */
    public boolean isForCell() {
        return true;
    }

    public String[] getColumnIdentifier() {
        return new String[]{"Cell()"};
    }

    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        OlapTuple tuple = context.getCellTupleForDrillthrough();
        return asString(context, tuple);
    }

    /**
     * Returns EMPTY because the value comes from the cell tuple, not from a member.
     */
    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        return EMPTY;
    }
}
