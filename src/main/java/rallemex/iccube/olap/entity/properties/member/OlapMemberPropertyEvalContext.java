/*
 * Carries the per-evaluation settings that member properties read: locale, naming context,
 * dimension permissions, cube name and an optional visual-totals manager. Every field is final and
 * is set once by the constructors. The four-argument constructor leaves the manager null.
 * getVisualTotalCaption lets properties adjust a caption, and it returns the given caption
 * unchanged when no manager is set.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsManager;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapMemberPropertyEvalContext {

    private final Locale locale;
    private final OlapNameContext nameContext;
    private final IOlapDimensionsPermission schemaPermissions;
    private final String cubeName;

    /**
     * Null when visual totals are not in effect, so callers of getVisualTotalManager must check
     * for it.
     */
    @Nullable
    private final OlapVisualTotalsManager visualTotalManager;

    public OlapMemberPropertyEvalContext(final Locale locale, final OlapNameContext nameContext,
            final IOlapDimensionsPermission schemaPermissions, final String cubeName) {
        this(locale, nameContext, schemaPermissions, cubeName, null);
    }

    public OlapMemberPropertyEvalContext(final Locale locale, final OlapNameContext nameContext,
            final IOlapDimensionsPermission schemaPermissions, final String cubeName,
            @Nullable final OlapVisualTotalsManager visualTotalManager) {
        this.locale = locale;
        this.nameContext = nameContext;
        this.schemaPermissions = schemaPermissions;
        this.cubeName = cubeName;
        this.visualTotalManager = visualTotalManager;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public OlapNameContext getNameContext() {
        return this.nameContext;
    }

    @Nullable
    public OlapMemberFilter getSchemaPermissionsFilter() {
        // Asks the permissions object on every call; a context built with null permissions throws
        // NullPointerException here, and the returned filter itself may be null.
        return this.schemaPermissions.getMemberFilter();
    }

    public String getCubeName() {
        return this.cubeName;
    }

    public String getVisualTotalCaption(final OlapMember member, final String currentCaption) {
        if (this.visualTotalManager == null) {
            return currentCaption;
        }

        // The manager decides the caption for this member, starting from the caption computed so
        // far.
        return this.visualTotalManager.getCaption(member, currentCaption);
    }

    @Nullable
    public OlapVisualTotalsManager getVisualTotalManager() {
        return this.visualTotalManager;
    }

}
