/*
 * Supplies one drillthrough return column holding a single part of a member's key for one
 * dimension. The header names the dimension and the zero-based keyPart in one of two spellings
 * chosen by forKeyFunction. The member variant of processIndexColumn delegates to
 * processKeyColumnMembers. That method turns a no-value key into an empty entity, rejects an
 * out-of-range part with an evaluation error, and otherwise returns the chosen part as a scalar.
 * The row-index variant always yields OlapEmptyEntity.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughSingleKeyReturnProcessor extends OlapDrillthroughReturnProcessor {
    private final boolean forKeyFunction;
    private final OlapDimension dimension;
    /**
     * Zero-based index of the key part to return; it is not checked here but only when a member is
     * processed.
     */
    private final int keyPart;
    
    public OlapDrillthroughSingleKeyReturnProcessor(OlapNameContext nameContext, boolean specifiedInRequest, @Nullable String userDefinedName, boolean forKeyFunction, OlapDimension dimension, int keyPart) {
        super(nameContext, specifiedInRequest, userDefinedName);
        this.forKeyFunction = forKeyFunction;
        this.dimension = dimension;
        this.keyPart = keyPart;
    }

    public boolean isForMember() {
        return true;
    }

    public boolean isForIndexingDimension(Set<OlapDimension> indexingDimensions) {
        return indexingDimensions.contains(dimension);
    }

    public OlapDimension getAttachedDimension() {
        return dimension;
    }

    public String[] getColumnIdentifier() {
        if (forKeyFunction) {
            // With dimension unique name X and keyPart 1, forKeyFunction true gives Key(X,1) and
            // false gives X.Key1.
            return new String[]{ "Key(" + dimension.getUniqueName(nameContext) + "," + keyPart + ")" };
        }
        else {
            return new String[]{ dimension.getUniqueName(nameContext) + ".Key" + keyPart };
        }
    }

    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        return OlapEmptyEntity.INSTANCE;
    }

    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        if (member != null) {
            return new OlapScalarEntity[]{
                    processKeyColumnMembers(dimension, keyPart, member)
            };
        }
        else {
            return EMPTY;
        }
    }

    /**
     * Static, and it reads nothing from the instance beyond the arguments passed in; the dimension
     * argument is not used in its body.
     */
    private static OlapScalarEntity processKeyColumnMembers(OlapDimension dimension, int keyPart, OlapMember member) {
        OlapMemberKey memberKey = member.getKey();
        // The no-value key is tested before the range check, so such a member yields an empty
        // entity rather than an error, whatever keyPart is.
        if (memberKey.isNoValueKey()) {
            return OlapEmptyEntity.INSTANCE;
        }

        int partCount = memberKey.getPartCount();
        // Valid parts run from 0 to partCount - 1: with a two-part key, keyPart 2 or -1 fails. The
        // error carries the hierarchy's log name, the bad part and the bounds 0 and partCount.
        if (keyPart < 0 || keyPart >= partCount) {
            throw new OlapEvaluationException((OlapErrorLocation) null, OlapErrorCode.DRILLTHROUGH_KEY_PART_INVALID_VALUE, ONames.uname4Log(member.getHierarchy()), keyPart, 0, partCount);
        }

        return memberKey.asScalarEntity(keyPart);
    }
}
