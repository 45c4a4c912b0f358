/*
 * Supplies the drillthrough RowId() column, whose value is the row index itself. isRowId answers
 * true and isForCell answers false, which marks it apart from the other processors. Only the
 * row-index variant of processIndexColumn yields data: a rowId of 42 comes back as a numeric
 * entity of 42.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughRowIdReturnProcessor extends OlapDrillthroughReturnProcessor {
    public OlapDrillthroughRowIdReturnProcessor(OlapNameContext nameContext, boolean specifiedInRequest, @Nullable String userDefinedName) {
        super(nameContext, specifiedInRequest, userDefinedName);
    }

    public boolean isRowId() {
        return true;
    }

    public boolean isForCell() {
        return false;
    }

    public String[] getColumnIdentifier() {
        return new String[]{ "RowId()" };
    }

    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        return new OlapNumericEntity(rowId);
    }

    /**
     * A member carries no row id, so this variant contributes EMPTY even for a non-null member.
     */
    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        return EMPTY;
    }
}
