/*
 * Drillthrough return that spreads a dimension member's key over several columns, one per key
 * part. The number of columns is only known once members have been processed. Until then
 * getColumnIdentifier yields a single header, so headers should be read after all rows have been
 * processed.
 */
package rallemex.iccube.olap.goodies.drillthrough.processor;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughMultiKeyReturnProcessor extends OlapDrillthroughReturnProcessor {

    /**
     * Chooses the header style: "Key(U,i)" when true, or "U.Keyi" when false, where U is the
     * dimension's unique name.
     */
    private final boolean forKeyFunction;
    private final OlapDimension dimension;
    /**
     * -1 means no member has been processed yet. After that, it holds the largest key part count
     * seen across the processed members.
     */
    private int maxPartCount = -1;

    public OlapDrillthroughMultiKeyReturnProcessor(
            OlapNameContext nameContext,
            boolean specifiedInRequest,
            @Nullable String userDefinedName,
            boolean forKeyFunction,
            OlapDimension dimension
    ) {
        super(nameContext, specifiedInRequest, userDefinedName);
        this.forKeyFunction = forKeyFunction;
        this.dimension = dimension;
    }

    @Override
    public boolean isForMember() {
        return true;
    }

    /**
     * Counts as an indexing-dimension return only when its own dimension is in the given set.
     */
    @Override
    public boolean isForIndexingDimension(Set<OlapDimension> indexingDimensions) {
        return indexingDimensions.contains(dimension);
    }

    public OlapDimension getAttachedDimension() {
        return dimension;
    }

    public String[] getColumnIdentifier() {
        final String[] identifiers;

        // For example, after members with 1 and 3 key parts, maxPartCount is 3 and three headers
        // are built for parts 0 to 2. If the only members had 0 parts, maxPartCount is 0 and no
        // headers are produced.
        if (maxPartCount == -1) {
            identifiers = new String[1];
        } else {
            identifiers = new String[maxPartCount];
        }

        for (int ii = 0; ii < identifiers.length; ii++) {
            if (forKeyFunction) {
                identifiers[ii] = "Key(" + dimension.getUniqueName(nameContext) + "," + ii + ")";
            } else {
                identifiers[ii] = dimension.getUniqueName(nameContext) + ".Key" + ii;
            }
        }
        return identifiers;
    }

    @Override
    public String[] getColumnIdentifierEx() {
        // A user-defined name is repeated for every key part, so all of these columns share the
        // same header. The array length follows the same maxPartCount rule as getColumnIdentifier.
        if (userDefinedName == null) {
            return getColumnIdentifier();
        } else {

            final String[] identifiers;

            if (maxPartCount == -1) {
                identifiers = new String[1];
            } else {
                identifiers = new String[maxPartCount];
            }

            for (int ii = 0; ii < identifiers.length; ii++) {
                identifiers[ii] = userDefinedName;
            }
            return identifiers;
        }
    }

    /**
     * Returns the empty entity because key values come from the member-based overload, not from
     * the context.
     */
    public OlapScalarEntity processIndexColumn(GFContext context, int rowId) {
        return OlapEmptyEntity.INSTANCE;
    }

    public OlapScalarEntity[] processIndexColumn(@Nullable OlapMember member) {
        // A null member yields EMPTY and leaves maxPartCount unchanged.
        if (member != null) {
            return processKeyColumnMembers(dimension, member);
        }
        return EMPTY;
    }

    private OlapScalarEntity[] processKeyColumnMembers(OlapDimension dimension, OlapMember member) {
        final OlapMemberKey memberKey = member.getKey();
        final int partCount;

        // A value key reports its own part count. Otherwise the count is the length of the level's
        // member key type, or 0 when that type is null, which gives an empty array.
        if (memberKey.isValueKey()) {
            partCount = memberKey.getPartCount();
        } else {
            OlapLevel level = member.getLevel();
            OlapBuilderInputType[] keyType = level.getMemberKeyType();
            if (keyType != null) {
                partCount = keyType.length;
            } else {
                partCount = 0;
            }
        }

        OlapScalarEntity[] entities = new OlapScalarEntity[partCount];
        for (int ii = 0; ii < entities.length; ii++) {
            entities[ii] = memberKey.asScalarEntity(ii);
        }

        // Updating the maximum here is what fixes the later header count. Rows whose keys have
        // fewer parts than the maximum return shorter arrays.
        maxPartCount = Math.max(maxPartCount, partCount);
        return entities;
    }
}
