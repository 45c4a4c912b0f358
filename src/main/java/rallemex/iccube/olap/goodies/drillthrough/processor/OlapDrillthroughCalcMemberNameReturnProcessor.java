/*
 * Drillthrough return that yields one string column, titled "CalcMemberName()", holding the name
 * of the calculated member currently set in the evaluation context.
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

public class OlapDrillthroughCalcMemberNameReturnProcessor extends OlapDrillthroughAbstractCalcMemberReturnProcessor {

    public OlapDrillthroughCalcMemberNameReturnProcessor(
            OlapNameContext nameContext,
            boolean specifiedInRequest,
            @Nullable String userDefinedName
    ) {
        super(nameContext, specifiedInRequest, userDefinedName);
    }

    public String[] getColumnIdentifier() {
        return new String[]{"CalcMemberName()"};
    }

    /**
     * The rowId is ignored. The name is resolved with the processor's own nameContext, given at
     * construction, and the empty entity is returned when no calculated member is current.
     */
    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        OlapCalculatedMember calcMember = context.getCurrentCalcMemberForDrillthrough();
        if (calcMember != null) {
            return new OlapStringEntity<>(calcMember.getName(nameContext));
        }
        return OlapEmptyEntity.INSTANCE;
    }

    /**
     * Returns EMPTY because no value is derived from a member here.
     */
    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        return EMPTY;
    }
}
