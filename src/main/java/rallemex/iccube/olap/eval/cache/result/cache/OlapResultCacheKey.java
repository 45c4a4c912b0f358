/*
 * Builds the key under which result caches are found. equals and hashCode both cover the role
 * name, the locale, the schema and the schema permission, so two keys match only when all four
 * match. Role and locale may be null and are compared null-safely. The schema and permission are
 * dereferenced directly in equals, so they must not be null.
 */
package rallemex.iccube.olap.eval.cache.result.cache;

import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Identifies one result cache: requests that share the role, the locale, the schema and the
 * effective schema permission share their cached results.
 */
public class OlapResultCacheKey {
    /**
     * A null role equals only another null role, and the same holds for the locale.
     */
    @Nullable
    private final String roleName;
    @Nullable
    private final Locale locale;
    private final OlapSchema schema;
    private final IOlapSchemaPermission schemaPermission;

    public OlapResultCacheKey(@Nullable String roleName, @Nullable Locale locale, OlapSchema schema, IOlapSchemaPermission schemaPermission) {
        this.roleName = roleName;
        this.locale = locale;
        this.schema = schema;
        this.schemaPermission = schemaPermission;
    }

    public OlapSchema getSchema() {
        return schema;
    }

    public String getSchemaName() {
        return schema.getName();
    }

    public IOlapSchemaPermission getSchemaPermission() {
        return schemaPermission;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OlapResultCacheKey that = (OlapResultCacheKey) o;
        // Schema and permission compare through their own equals, so whether two permissions share
        // a cache depends on how the permission type defines equality.
        return Objects.equals(roleName, that.roleName)
                && Objects.equals(locale, that.locale)
                && schema.equals(that.schema)
                && schemaPermission.equals(that.schemaPermission);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal keys hash alike as long as the schema's
        // and permission's hashCode agree with their equals.
        return Objects.hash(roleName, locale, schema, schemaPermission);
    }
}
