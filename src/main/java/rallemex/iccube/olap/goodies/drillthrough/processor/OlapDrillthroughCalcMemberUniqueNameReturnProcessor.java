/*
 * Drillthrough return that yields one string column, titled "CalcMemberUniqueName()", holding the
 * unique name of the calculated member currently set in the evaluation context.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughAbstractCalcMemberReturnProcessor;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughCalcMemberUniqueNameReturnProcessor extends OlapDrillthroughAbstractCalcMemberReturnProcessor {

    public OlapDrillthroughCalcMemberUniqueNameReturnProcessor(
            OlapNameContext nameContext,
            boolean specifiedInRequest,
            @Nullable String userDefinedName
    ) {
        super(nameContext, specifiedInRequest, userDefinedName);
    }

    public String[] getColumnIdentifier() {
        return new String[]{"CalcMemberUniqueName()"};
    }

    /**
     * The rowId is ignored. The unique name is resolved with the processor's nameContext, and the
     * empty entity is returned when no calculated member is current.
     */
    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        OlapCalculatedMember calcMember = context.getCurrentCalcMemberForDrillthrough();
        if (calcMember != null) {
            return new OlapStringEntity<>(calcMember.getUniqueName(nameContext));
        }
        return OlapEmptyEntity.INSTANCE;
    }

    /**
     * Returns EMPTY because the value is not taken from a member.
     */
    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        return EMPTY;
    }
}
