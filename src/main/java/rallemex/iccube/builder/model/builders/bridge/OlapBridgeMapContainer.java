/*
 * Keeps the built bridge maps of a schema, keyed by their single-bridge definition, in a committed
 * cache plus a separate diff cache that collects maps from an incremental load. Setup creates
 * committed maps, full builds fill them, incremental builds fill diff maps, and commitDiff then
 * merges each diff into its committed map or adopts it. Save and restore write or read the cache
 * matching the backup mode to one bridge file, and an incremental restore ends by committing. Both
 * caches are concurrent maps; sizeOf, lookupDefinition and clear act on them.
 */
package rallemex.iccube.builder.model.builders.bridge;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.cluster.master.backup.save.M_BackupContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupMode;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapBridgeMapContainer {

    /**
     * Shallow size of the container, measured once on first need and reused for every instance; -1
     * means not yet measured.
     */
    private static long SHALLOW_SIZE_OF = -1;
    private final Map<OlapSingleBridgeDef, OlapSingleBridgeBaseMap> singleBridgeCache = new ConcurrentHashMap<>();
    /**
     * Maps built by an incremental load, kept apart until commitDiff merges them and empties this
     * map.
     */
    private final Map<OlapSingleBridgeDef, OlapSingleBridgeBaseMap> singleBridgeCacheDiff = new ConcurrentHashMap<>();

    public long sizeOf() {
        // An empty container reports 0 without paying for the shallow-size measurement.
        if (singleBridgeCache.isEmpty() && singleBridgeCacheDiff.isEmpty()) {
            return 0;
        }

        long size = SHALLOW_SIZE_OF != -1
                ? SHALLOW_SIZE_OF
                : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        for (OlapSingleBridgeBaseMap bridge : singleBridgeCache.values()) {
            size += bridge.sizeOf();
        }

        for (OlapSingleBridgeBaseMap bridge : singleBridgeCacheDiff.values()) {
            size += bridge.sizeOf();
        }

        return size;
    }

    /**
     * Returns the committed cache's live key set, so later additions or a clear show through; diff
     * maps are not listed.
     */
    public Collection<OlapSingleBridgeDef> getDefinitions() {
        return singleBridgeCache.keySet();
    }

    /**
     * Linear scan of committed definitions comparing table id and the ordered key and value column
     * names; returns null when none match, and diff-only definitions are never found.
     */
    @Nullable
    public OlapSingleBridgeDef lookupDefinition(String tableId, List<String> keyColNames, List<String> valColNames) {
        BridgeDefKey lookupKey = new BridgeDefKey(tableId, keyColNames, valColNames);
        for (OlapSingleBridgeDef bridgeDef : singleBridgeCache.keySet()) {
            BridgeDefKey key = new BridgeDefKey(bridgeDef);
            if (lookupKey.equals(key)) {
                return bridgeDef;
            }
        }
        return null;
    }

    public void clear() {
        singleBridgeCache.clear();
        singleBridgeCacheDiff.clear();
    }

    public OlapSingleBridgeBaseMap getOrCreateForSetup(@Nullable OlapSingleBridgeDef definition) {
        if (definition == null) {
            return null;
        }

        // Fails while a diff map for this definition awaits commitDiff; otherwise the committed
        // map is created once and reused on later calls.
        if (singleBridgeCacheDiff.get(definition) != null) {
            throw new RuntimeException("internal error: incr. load not committed for bridges : "
                    + definition);
        }

        OlapSingleBridgeBaseMap bridge = singleBridgeCache.computeIfAbsent(
                definition,
                OlapSingleBridgeDef::createMap);
        return bridge;
    }

    /**
     * Incremental builds get a diff map created on first request; full builds need the committed
     * map that getOrCreateForSetup made earlier, and its absence is a programming error.
     */
    public OlapSingleBridgeBaseMap getForBuilding(@Nullable OlapSingleBridgeDef definition, boolean useIncrMap) {
        if (definition == null) {
            return null;
        }

        OlapSingleBridgeBaseMap bridge;
        if (useIncrMap) {
            bridge = singleBridgeCacheDiff.computeIfAbsent(
                    definition,
                    OlapSingleBridgeDef::createMap);
        } else {
            bridge = singleBridgeCache.get(definition);
            if (bridge == null) {
                throw new CdShouldNotBeHereProgrammingException();
            }
        }
        return bridge;
    }

    /**
     * For each diff map, its committed counterpart absorbs it through the subclass commitDiff; a
     * definition with no committed map takes the diff map itself. The diff cache is emptied
     * afterwards, so a second call merges nothing.
     */
    public void commitDiff() {
        for (OlapSingleBridgeBaseMap diff : singleBridgeCacheDiff.values()) {
            OlapSingleBridgeDef def = diff.getDefinition();
            OlapSingleBridgeBaseMap bridge = singleBridgeCache.get(def);
            if (bridge != null) {
                //noinspection unchecked
                bridge.commitDiff(diff);
                continue;
            }

            // no bridge in the cache yet: the diff becomes the bridge
            singleBridgeCache.put(def, diff);
        }
        singleBridgeCacheDiff.clear();
    }

    /**
     * FULL_LOAD writes the whole committed cache, INCR_LOAD writes only the pending diff maps, and
     * any other mode writes nothing; an empty cache leaves no file and only logs.
     */
    public void save(M_BackupContext context) throws IOException {
        S_BackupMode mode = context.getMode();

        Map<OlapSingleBridgeDef, OlapSingleBridgeBaseMap> cache;
        if (mode == S_BackupMode.FULL_LOAD) {
            cache = singleBridgeCache;
        } else if (mode == S_BackupMode.INCR_LOAD) {
            cache = singleBridgeCacheDiff;
        } else {
            return;
        }

        if (context.isCancelling()) {
            return;
        }

        long startMS = System.currentTimeMillis();
        OlapLoggers.BACKUP.info("[backup] saving bridges for schema ["
                + context.getSchemaName() + "] [" + cache.size() + "]");

        if (!cache.isEmpty()) {
            OlapEngineBackupConfiguration configuration = context.getConfiguration();

            File dir = context.getBridgesDir();
            File file = new File(dir, "bridge" + ".icc-data");
            S_BackupOutputStream out = new S_BackupOutputStream(configuration, file);
            try {
                // Layout: bridge count, then each bridge as written by its own save; restore reads
                // the same count and calls the map restore that many times.
                out.writeInt(cache.size());
                for (OlapSingleBridgeBaseMap bridge : cache.values()) {
                    if (context.isCancelling()) {
                        break;
                    }
                    bridge.save(context, out);
                }

                // A cancelled save closes the stream without sync.
                if (context.isCancelling()) {
                    // we can stop here
                } else {
                    out.sync();
                }
            } finally {
                out.close();
            }
        }
        OlapLoggers.BACKUP.info("[backup] saved bridges for schema ["
                + context.getSchemaName() + "] [ "
                + CdTimeUtils.formatMillisEx(startMS) + " ]");
    }

    /**
     * Reads the single bridge file into the committed cache for FULL_LOAD or into the diff cache
     * for INCR_LOAD; a missing file restores nothing but still logs.
     */
    public void restore(M_RestoreContext context) throws IOException {
        S_BackupMode mode = context.getMode();
        if (mode != S_BackupMode.FULL_LOAD && mode != S_BackupMode.INCR_LOAD) {
            return;
        }

        if (context.isCancelling()) {
            return;
        }

        long startMS = System.currentTimeMillis();
        OlapLoggers.BACKUP.info("[backup] restoring bridges for schema ["
                + context.getSchemaName() + "]");

        OlapEngineBackupConfiguration configuration = context.getConfiguration();
        File dir = context.getBridgesDir();
        File file = new File(dir, "bridge" + ".icc-data");

        if (file.exists()) {
            S_BackupInputStream in = new S_BackupInputStream(configuration, file);
            try {
                Map<OlapSingleBridgeDef, OlapSingleBridgeBaseMap> cache;
                if (mode == S_BackupMode.FULL_LOAD) {
                    cache = singleBridgeCache;
                } else {
                    cache = singleBridgeCacheDiff;
                }

                int count = in.readInt();
                for (int ii = 0; ii < count
                        && !context.isCancelling(); ii++) {
                    OlapSingleBridgeBaseMap bridge = OlapSingleBridgeBaseMap.restore(context, in);
                    // A restored bridge replaces any map already stored under an equal definition.
                    cache.put(bridge.getDefinition(), bridge);
                }

                // Incremental data is merged at once into the committed maps, leaving the diff
                // cache empty for the next load.
                if (cache == singleBridgeCacheDiff) {
                    commitDiff();
                }

                in.sync();
            } finally {
                in.closeQuietly();
            }
        }
        OlapLoggers.BACKUP.info("[backup] restored bridges for schema ["
                + context.getSchemaName() + "] [ "
                + CdTimeUtils.formatMillisEx(startMS) + " ]");
    }

    /**
     * Value key matching a definition by table id and column names only; list equality is
     * order-sensitive, so key columns [a, b] do not match [b, a].
     */
    static class BridgeDefKey {
        final String tableId;
        final List<String> keyColNames;
        final List<String> valColNames;

        BridgeDefKey(String tableId, List<String> keyColNames, List<String> valColNames) {
            this.tableId = tableId;
            this.keyColNames = keyColNames;
            this.valColNames = valColNames;
        }

        BridgeDefKey(OlapSingleBridgeDef definition) {
            this.tableId = definition.getTableId();
            this.keyColNames = colNames(definition.getKeyCols());
            this.valColNames = colNames(definition.getValCols());
        }

        /**
         * Keeps column order so the resulting list compares positionally.
         */
        static List<String> colNames(List<IOlapBuilderDataColumnDef> cols) {
            List<String> names = new ArrayList<>();
            for (IOlapBuilderDataColumnDef col : cols) {
                names.add(col.getName());
            }
            return names;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BridgeDefKey that = (BridgeDefKey) o;

            if (!tableId.equals(that.tableId)) return false;
            if (!keyColNames.equals(that.keyColNames)) return false;
            return valColNames.equals(that.valColNames);
        }

        @Override
        public int hashCode() {
            int result = tableId.hashCode();
            result = 31 * result + keyColNames.hashCode();
            result = 31 * result + valColNames.hashCode();
            return result;
        }
    }
}
