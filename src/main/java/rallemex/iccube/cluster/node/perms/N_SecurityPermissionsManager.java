/*
 * Caches per-role fact permission bitmaps for each schema and drops them on schema events.
 * permsDefinitions holds the current definition for each role and schema, set by
 * onSchemaSecurityPermissionsSwitched; perms holds bitmaps solved from a definition against a
 * bitmap container. getOrCreateSchemaSecurityPermissions serves hits without locking, computes
 * misses under a lock, and caches a result only if its definition is still the current one.
 * Unloading a schema, or removing all of its permissions, clears both maps for that schema.
 */
package rallemex.iccube.cluster.node.perms;

import rallemex.iccube.cluster.node.engine.N_CacheEventListener;
import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapOne;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class N_SecurityPermissionsManager implements N_CacheEventListener {
    private final Map<N_SecurityPermissionsKey.RoleSchema, S_FactPermsDef> permsDefinitions = new ConcurrentHashMap<>();
    /**
     * When a definition yields no tor, OlapFactsBitmapOne.INSTANCE is stored in place of a solved
     * bitmap.
     */
    private final Map<N_SecurityPermissionsKey, OlapFactsBitmap> perms = new ConcurrentHashMap<>();

    /**
     * Only unload, permissions-removed and permissions-switched events change the caches; the
     * other schema events are ignored.
     */
    @Override
    public void onSchemaLoadedDone(S_SchemaRef schemaRef) {
    }

    @Override
    public void onSchemaLoaded(S_SchemaRef schemaRef) {
    }

    @Override
    public void onSchemaLoadedOnError(S_SchemaRef schemaRef) {
    }

    @Override
    public void onSchemaIncrLoaded(S_SchemaRef schemaRef) {
    }

    @Override
    public void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef) {
    }

    @Override
    public void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef) {
    }

    @Override
    public void onSchemaPartitionsLoaded(S_SchemaRef schemaRef) {
    }

    @Override
    public void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef) {
    }

    @Override
    public void onSchemaScriptStatementApplied(S_SchemaRef schemaRef) {
    }

    @Override
    public void onSchemaUnloaded(S_SchemaRef schemaRef) {
        removeAllPermissions(schemaRef);
    }

    @Override
    public void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef) {
        removeAllPermissions(schemaRef);
    }

    @Override
    public void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String roleName, S_FactPermsDef perms) {
        final N_SecurityPermissionsKey.RoleSchema key = new N_SecurityPermissionsKey.RoleSchema(roleName, schemaRef);
        // The new definition is stored before the eviction below, so a concurrent
        // createPermissions that finishes afterwards sees it and does not cache a bitmap built
        // from the old definition.
        this.permsDefinitions.put(key, perms);
        // Evicts every cached bitmap for this role and schema, whatever definition or container
        // produced it.
        this.perms.entrySet().removeIf(entry -> entry.getKey().asRoleSchema().equals(key));
    }

    @Nullable
    public S_FactPermsDef getSchemaSecurityPermissions(String role, S_SchemaRef schemaRef) {
        final N_SecurityPermissionsKey.RoleSchema key = new N_SecurityPermissionsKey.RoleSchema(role, schemaRef);
        final S_FactPermsDef permsDef = this.permsDefinitions.get(key);
        return permsDef;
    }

    /**
     * Returns null when access is unrestricted, that is when the result is the OlapFactsBitmapOne
     * singleton, and otherwise the bitmap of permitted facts.
     */
    @Nullable
    public OlapFactsBitmap getOrCreateSchemaSecurityPermissions(String role, S_SchemaRef schemaRef,
                                                                S_FactPermsDef permsDef, N_FactBitmapContainer bitmapContainer) {
        final N_SecurityPermissionsKey key = new N_SecurityPermissionsKey(role, schemaRef, permsDef, bitmapContainer);
        OlapFactsBitmap bitmap = this.perms.get(key);
        if (bitmap == null) {
            bitmap = createPermissions(key);
        }
        return bitmap == OlapFactsBitmapOne.INSTANCE ? null : bitmap;
    }

    private void removeAllPermissions(S_SchemaRef schemaRef) {
        for (N_SecurityPermissionsKey.RoleSchema key : this.permsDefinitions.keySet()) {
            // Matches the schema reference by identity, not by equals.
            if (key.getSchemaRef() == schemaRef) {
                // Removing during keySet iteration is allowed on a ConcurrentHashMap, whose
                // iterators are weakly consistent and do not throw
                // ConcurrentModificationException.
                this.permsDefinitions.remove(key);
            }
        }

        for (N_SecurityPermissionsKey key : this.perms.keySet()) {
            if (key.getSchemaRef() == schemaRef) {
                this.perms.remove(key);
            }
        }
    }

    private OlapFactsBitmap createPermissions(N_SecurityPermissionsKey key) {
        // The map is read again under the lock, so concurrent misses on the same key compute the
        // bitmap only once.
        synchronized (this.perms) {
            OlapFactsBitmap bitmap = this.perms.get(key);
            if (bitmap == null) {
                final N_FactBitmapContainer bitmapContainer = key.getMeasureGroup();
                final S_FactPermsDef permDef = key.getPermsDef();
                final OlapBitmapTor tor = permDef.createBitmapTor(key.getRole(), bitmapContainer.getMeasureGroupDef(), bitmapContainer);
                // A null tor means no restriction and is represented by the all-ones singleton;
                // otherwise the tor is solved into a bitmap.
                bitmap = tor == null ? OlapFactsBitmapOne.INSTANCE : tor.solve();

                final S_FactPermsDef currentPermsDef = this.permsDefinitions.get(key.asRoleSchema());
                // Compares by identity with the definition registered now. If that definition was
                // replaced or removed in the meantime, this caller still gets the bitmap but it is
                // not cached. For example, with no definition registered, currentPermsDef is null
                // and nothing is stored.
                if (currentPermsDef == permDef) {
                    this.perms.put(key, bitmap); // cannot store permissions if permDef is obsoleted
                }
            }
            return bitmap;
        }
    }
}
