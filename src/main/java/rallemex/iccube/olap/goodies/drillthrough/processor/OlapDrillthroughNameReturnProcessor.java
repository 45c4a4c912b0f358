/*
 * Supplies one drillthrough return column holding a member's name for a single dimension. The
 * column header is built from the dimension's unique name in one of two spellings chosen by
 * forNameFunction. Values come only through the member variant of processIndexColumn, which wraps
 * the member's name in a one-element string entity array. The row-index variant always yields
 * OlapEmptyEntity.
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

public class OlapDrillthroughNameReturnProcessor extends OlapDrillthroughReturnProcessor {
    private final boolean forNameFunction;
    private final OlapDimension dimension;

    public OlapDrillthroughNameReturnProcessor(OlapNameContext nameContext, boolean specifiedInRequest, @Nullable String userDefinedName, boolean forNameFunction, OlapDimension dimension) {
        super(nameContext, specifiedInRequest, userDefinedName);
        this.forNameFunction = forNameFunction;
        this.dimension = dimension;
    }

    public boolean isForMember() {
        return true;
    }

    public boolean isForIndexingDimension(Set<OlapDimension> indexingDimensions) {
        // Matching uses the given set's contains test on the stored dimension, so the result
        // depends on how OlapDimension defines equality.
        return indexingDimensions.contains(dimension);
    }

    public OlapDimension getAttachedDimension() {
        return dimension;
    }

    public String[] getColumnIdentifier() {
        // Given a dimension unique name X, forNameFunction true gives the header Name(X) and false
        // gives X.Name.
        if (forNameFunction) {
            return new String[]{ "Name(" + dimension.getUniqueName(nameContext) + ")" };
        }
        else {
            return new String[]{ dimension.getUniqueName(nameContext) + ".Name" };
        }
    }

    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        return OlapEmptyEntity.INSTANCE;
    }

    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        // A null member gives EMPTY instead of a name entity, so callers cannot count on one value
        // per processor.
        if (member != null) {
            return new OlapScalarEntity[]{
                    new OlapStringEntity<>(member.getName(nameContext))
            };
        }
        else {
            return EMPTY;
        }
    }
}
