/*
 * Drillthrough return that yields one string column, titled "CalcMemberTuple()", holding the tuple
 * of the calculated member currently evaluated, rendered as text.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughAbstractCalcMemberReturnProcessor;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughCalcMemberTupleReturnProcessor extends OlapDrillthroughAbstractCalcMemberReturnProcessor {

    public OlapDrillthroughCalcMemberTupleReturnProcessor(
            OlapNameContext nameContext,
            boolean specifiedInRequest,
            @Nullable String userDefinedName
    ) {
        super(nameContext, specifiedInRequest, userDefinedName);
    }

    public String[] getColumnIdentifier() {
        return new String[]{"CalcMemberTuple()"};
    }

    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        GFFactsEvalTuple tuple = context.getCurrentCalcMemberTupleForDrillthrough();
        // The empty entity is returned when no calculated-member tuple is set in the context.
        if (tuple == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        // Unlike the name and unique-name processors, this one renders with the context's name
        // context rather than the nameContext field.
        String value = tuple.asStringForDrillthrough(context.getNameContext());

        return new OlapStringEntity<>(value);
    }

    /**
     * Returns EMPTY because member-based lookup yields no value for this return.
     */
    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        return EMPTY;
    }
}
