/*
 * Describes a drillthrough return column labelled PartitionId that produces no values in this
 * class. Both processIndexColumn variants ignore their arguments: the row variant returns
 * OlapEmptyEntity and the member variant returns EMPTY.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughPartitionIdReturnProcessor extends OlapDrillthroughReturnProcessor {
    public OlapDrillthroughPartitionIdReturnProcessor(OlapNameContext nameContext, boolean specifiedInRequest, @Nullable String userDefinedName) {
        super(nameContext, specifiedInRequest, userDefinedName);
    }

    public String[] getColumnIdentifier() {
        return new String[]{ "PartitionId" };
    }

    /**
     * The context and rowId are not read, so every row gets the same shared empty entity.
     */
    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        return OlapEmptyEntity.INSTANCE;
    }

    /**
     * The member, null or not, is ignored.
     */
    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        return EMPTY;
    }
}
