/*
 * Provides a marker member with a fixed name and a constant no-value key, placed on the last level
 * of a measures dimension that create builds for a given schema. The member never has a parent:
 * setParent rejects any non-null value, and getParent always returns null. It does not use a data
 * handler, and its name is the same whatever naming context is passed in.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapValidateMarkerMember extends OlapMemberWithChildren {
    private static final String NAME = "$ic3-invalid-member$";
    public static final OlapMemberKey KEY = OlapNoValueMemberKey.INSTANCE ;
    private static long SHALLOW_SIZE_OF = -1L;

    private OlapValidateMarkerMember(
            OlapMeasuresDimension dimension
    ) {
        // Passes a null parent and a null third argument, and attaches the member to the
        // dimension's last level.
        super(null,
                dimension.getHierarchy().getLastLevel(),
                null,
                NAME,
                KEY
        );
    }

    @Override
    protected long shallowSizeOf() {
        return SHALLOW_SIZE_OF != -1L
                ? SHALLOW_SIZE_OF
                : (SHALLOW_SIZE_OF =
                CdRamUsageEstimator.shallowSizeOf(this)
        );
    }

    @Override
    protected boolean useDataHandler() {
        return false;
    }

    @Override
    protected void setParent(OlapMember parent) {
        // Setting null is accepted as a no-op; any real parent means a programming error.
        if (parent != null)
            throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    @Nullable
    public OlapMember getParent() {
        return null;
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return NAME;
    }

    @Override
    public OlapMemberKey getKey() {
        return KEY;
    }

    @Override
    public Comparable getKeyValue() {
        // The key value is the key object itself, not a value extracted from it.
        return KEY;
    }

    // -- Construction
    public static OlapValidateMarkerMember create(OlapSchema schema) {
        // Each call creates a new measures dimension, so each call yields a separate marker
        // instance with its own level.
        OlapMeasuresDimension dimension = new OlapMeasuresDimension(schema, null, Integer.MAX_VALUE, Integer.MAX_VALUE);
        return new OlapValidateMarkerMember(dimension);
    }
}
