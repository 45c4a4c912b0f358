/*
 * Drillthrough return that yields one string column, titled "CalcMemberInstr()", holding the MDX
 * text of the calculated-member instruction currently set in the evaluation context.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughAbstractCalcMemberReturnProcessor;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughCalcMemberInstrReturnProcessor extends OlapDrillthroughAbstractCalcMemberReturnProcessor {

    public OlapDrillthroughCalcMemberInstrReturnProcessor(
            OlapNameContext nameContext,
            boolean specifiedInRequest,
            @Nullable String userDefinedName
    ) {
        super(nameContext, specifiedInRequest, userDefinedName);
    }

    public String[] getColumnIdentifier() {
        return new String[]{"CalcMemberInstr()"};
    }

    /**
     * The rowId is ignored because the value depends only on the context. When the context holds
     * no instruction, the empty entity is returned.
     */
    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        GFNode instr = context.getCurrentCalcMemberInstrForDrillthrough();
        if (instr != null) {
            String value = instr.getMdxForDrillthrough();
            return new OlapStringEntity<>(value);
        }
        return OlapEmptyEntity.INSTANCE;
    }

    /**
     * Returns EMPTY because this value comes from the evaluation context, not from a member.
     */
    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        return EMPTY;
    }
}
