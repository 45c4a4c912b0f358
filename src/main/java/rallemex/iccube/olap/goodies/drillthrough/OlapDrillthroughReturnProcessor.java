/*
 * Base type for the per-column producers that turn collected fact rows into drillthrough values.
 * The boolean queries default to false and the attached dimension and measure default to null, so
 * a subclass overrides only the ones that apply. Collector logic reads these to validate columns
 * and decide which to keep. Subclasses supply column identifiers and index-column values. This
 * base derives empty values and the displayed identifier, and renders tuples or members as MDX
 * strings.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapRegularTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapDrillthroughReturnProcessor
{
    /**
     * A one-element array that holds only the empty entity, for a processor that yields a single
     * empty value.
     */
    public final static OlapScalarEntity[] EMPTY = new OlapScalarEntity[]{OlapEmptyEntity.INSTANCE};

    protected final OlapNameContext nameContext;
    protected final @Nullable String userDefinedName;
    /**
     * True when the processor comes from a RETURN written in the request. The multi-measure
     * collector always keeps such index columns unless their dimension is not authorized.
     */
    private final boolean specifiedInRequest;

    public OlapDrillthroughReturnProcessor(final OlapNameContext nameContext, final boolean specifiedInRequest, final @Nullable String userDefinedName)
    {
        this.nameContext = nameContext;
        this.specifiedInRequest = specifiedInRequest;
        this.userDefinedName = userDefinedName;
    }

    public boolean isSpecifiedInRequest()
    {
        return specifiedInRequest;
    }
    public boolean isRowId()
    {
        return false;
    }
    public boolean isForCell()
    {
        return false;
    }
    public boolean isForCalcMember()
    {
        return false;
    }
    public boolean isForMember()
    {
        return false;
    }
    public boolean isForIndexingDimension(final Set<OlapDimension> indexingDimensions)
    {
        return false;
    }

    public @Nullable OlapDimension getAttachedDimension()
    {
        return null;
    }
    public @Nullable OlapMeasureMember getAttachedMeasure()
    {
        return null;
    }

    /**
     * The column/value identifier
     */
    public abstract String[] getColumnIdentifier();
    public String[] getColumnIdentifierEx()
    {
        // A user-defined name replaces the whole identifier with one element, so a two-part
        // identifier under a user name becomes a one-element array holding that name.
        if (userDefinedName == null)
            return getColumnIdentifier();
        return new String[]{userDefinedName};
    }

    /**
     * One empty value per column identifier
     */
    public OlapScalarEntity[] getEmptyValues()
    {
        String[] ids = getColumnIdentifier();
        OlapScalarEntity[] values = new OlapScalarEntity[ids.length];
        // The length follows getColumnIdentifier, not getColumnIdentifierEx. A processor with a
        // two-part identifier therefore gets two empty values even when a user-defined name
        // shortens its displayed identifier to one.
        Arrays.fill(values, OlapEmptyEntity.INSTANCE);

        return values;
    }

    /**
     * @param cubeElementMember The cube-element-member (possibly null)
     */
    public abstract OlapScalarEntity[] processIndexColumn(final @Nullable OlapMember cubeElementMember);

    public abstract OlapScalarEntity processIndexColumn(final GFContext context, final int rollupRowId);

    protected OlapScalarEntity asString(final GFContext context, final @Nullable OlapTuple tuple)
    {
        // A null tuple yields the empty entity rather than a string value.
        if (tuple == null)
            return OlapEmptyEntity.INSTANCE;

        String value = OlapRegularTuple.toMdxString(tuple, context.getNameContext(), true, 512);

        return new OlapStringEntity<>(value);
    }
    protected OlapScalarEntity asString(final GFContext context, final @Nullable IOlapMembers tuple)
    {
        // The same null handling as the tuple overload, applied to a members list.
        if (tuple == null)
            return OlapEmptyEntity.INSTANCE;

        String value = OlapRegularTuple.toMdxString(tuple, context.getNameContext(), true, 512);

        return new OlapStringEntity<>(value);
    }
}
