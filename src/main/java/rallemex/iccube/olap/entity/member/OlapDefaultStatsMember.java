/*
 * Member built from a level and a name only, with no parent, a single string key made from the
 * name and no property values. Its caption and description are looked up in the schema
 * localization. It keeps no bitmap of its own and ignores base bitmap and fact indexing updates
 * coming from children.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapDefaultStatsMember extends OlapMemberWithChildren {
    private static long SHALLOW_SIZE_OF = -1;

    public OlapDefaultStatsMember(OlapBuilderContext context, OlapLevel level, String name) {
        // The key wraps the name as a STRING input value, so the name also serves as the key.
        super(context, level, null, name, new OlapSingleValueRegularMemberKey(OlapBuilderInputType.STRING, name), null);
    }

    @Override
    protected long shallowSizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
        // No per-member bitmap is built at the level; getBaseMemberBitmap answers with
        // OlapBitmap.getOne() instead of a stored bitmap.
        return false;
    }

    @Override
    public OlapBitmap getBaseMemberBitmap() {
        return OlapBitmap.getOne();
    }

    @Override
    protected void setBaseMemberBitmap(OlapMember child) {
        // nope
    }

    @Override
    @Nullable
    protected String doGetCaption(Locale locale) {
        // The caption is resolved through the schema of this member's dimension, so it can differ
        // per locale.
        OlapSchema schema = getDimension().getSchema();
        OlapSchemaLocalization localization = schema.getLocalization();
        return localization.getSchemaStatsMemberCaption(locale, this);
    }

    @Override
    @Nullable
    public String getDescription(Locale locale) {
        OlapSchema schema = getDimension().getSchema();
        OlapSchemaLocalization localization = schema.getLocalization();
        return localization.getSchemaStatsMemberDescription(locale, this);
    }

    @Override
    protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
        // nope
    }
}
