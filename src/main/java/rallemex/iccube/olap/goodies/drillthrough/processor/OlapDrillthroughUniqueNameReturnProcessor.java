/*
 * Supplies one drillthrough return column holding each member's unique name for a single
 * dimension. The header always has the single form UniqueName(X), where X is the dimension's
 * unique name. The member variant of processIndexColumn wraps the member's unique name in a
 * one-element string entity array, and a null member gives EMPTY. The row-index variant always
 * yields OlapEmptyEntity.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughUniqueNameReturnProcessor extends OlapDrillthroughReturnProcessor {
    private final OlapDimension dimension;

    public OlapDrillthroughUniqueNameReturnProcessor(OlapNameContext nameContext, boolean specifiedInRequest, @Nullable String userDefinedName, OlapDimension dimension) {
        super(nameContext, specifiedInRequest, userDefinedName);
        this.dimension = dimension;
    }

    public boolean isForMember() {
        return true;
    }

    public boolean isForIndexingDimension(Set<OlapDimension> indexingDimensions) {
        // Matching uses the given set's contains test on the stored dimension.
        return indexingDimensions.contains(dimension);
    }

    public OlapDimension getAttachedDimension() {
        return dimension;
    }

    public String[] getColumnIdentifier() {
        // Unlike the name and key processors, there is no flag here, so only the function-call
        // spelling is produced.
        return new String[]{ "UniqueName(" + dimension.getUniqueName(nameContext) + ")" };
    }

    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        return OlapEmptyEntity.INSTANCE;
    }

    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        // The unique name is resolved through the same nameContext used for the header.
        if (member != null) {
            return new OlapScalarEntity[]{
                    new OlapStringEntity<>(member.getUniqueName(nameContext))
            };
        }
        else {
            return EMPTY;
        }
    }
}
