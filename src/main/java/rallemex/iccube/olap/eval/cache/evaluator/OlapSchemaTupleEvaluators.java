/*
 * Keeps one static tuple evaluator per permission set, created lazily in a concurrent map, and
 * passes every schema event it receives to each existing evaluator through onSchemaUpdated.
 * Incremental loads, load errors, script statements and partition loads or unloads only notify the
 * evaluators and keep them. A schema unload or the removal of all permissions notifies and then
 * drops every evaluator, so the next lookup builds a fresh one. A permission switch drops only the
 * evaluator of the previous permissions, and one for the new permissions is created on its next
 * lookup.
 */
package rallemex.iccube.olap.eval.cache.evaluator;

import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStaticTupleEvaluator;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaTupleEvaluators {
    private final Map<IOlapSchemaPermission, GFStaticTupleEvaluator> evaluators = new ConcurrentHashMap<>();

    public GFStaticTupleEvaluator getOrCreateStaticTupleEvaluator(IOlapSchemaPermission permissions) {
        // computeIfAbsent creates the evaluator atomically for the key, so concurrent callers with
        // equal permissions get the same instance; keys compare by the permission's equals and
        // hashCode, and a null permission makes ConcurrentHashMap throw NullPointerException.
        GFStaticTupleEvaluator evaluator = evaluators.computeIfAbsent(permissions, p -> new GFStaticTupleEvaluator());
        return evaluator;
    }

    public void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
        onSchemaUpdated();
    }

    public void onSchemaIncrLoadedOnError(OlapSchema schema) {
        onSchemaUpdated();
    }

    public void onSchemaScriptStatementApplied(OlapSchema schema, OlapScriptInformation information) {
        onSchemaUpdated();
    }

    public void onSchemaUnloaded(OlapSchema schema) {
        onSchemaUpdated();
        // Evaluators are notified before the map is emptied, so any instance a caller still holds
        // has seen the update.
        evaluators.clear();
    }

    public void onSchemaPartitionsUnloaded(OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        onSchemaUpdated();
    }

    public void onSchemaPartitionsLoaded(OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        onSchemaUpdated();
    }

    public void onSchemaPartitionsLoadError(OlapSchema schema) {
        onSchemaUpdated();
    }

    public void onSchemaSecurityAllPermissionsRemoved(OlapSchema schema) {
        onSchemaUpdated();
        evaluators.clear();
    }

    public void onSchemaSecurityPermissionsSwitched(OlapSchema schema,
                                                    String roleName,
                                                    IOlapSchemaPermission newPerms,
                                                    @Nullable IOlapSchemaPermission prevPerms) {
        onSchemaUpdated();
        // prevPerms is null when the role had no earlier permissions; only that one evaluator is
        // dropped, and the rest stay cached after being notified.
        if (prevPerms != null) {
            evaluators.remove(prevPerms);
        }
    }

    // ~ internals

    private void onSchemaUpdated() {
        // Iteration over ConcurrentHashMap values is weakly consistent, so an evaluator created
        // during the loop may or may not be notified.
        for (GFStaticTupleEvaluator evaluator : evaluators.values()) {
            evaluator.onSchemaUpdated();
        }
    }
}
