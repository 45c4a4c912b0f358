/*
 * Records, per schema name, the milliseconds spent on permissions, and reports either the sum or a
 * per-schema breakdown. setElapsedMS starts or replaces a schema's counter, while addElapsedMS
 * only adds to a counter that already exists, so a schema must be set before additions count. The
 * map is concurrent and each counter is atomic, so several threads can record and read at once.
 */
package rallemex.iccube.authorizationx.permissions.schemas;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OlapRoleSchemasPermissionsTimings {
    private final ConcurrentHashMap<String, AtomicLong> schemaElapsedMS = new ConcurrentHashMap<>();
    private final OlapRoleSchemasRegularPermissions perms;

    public OlapRoleSchemasPermissionsTimings(OlapRoleSchemasRegularPermissions perms) {
        this.perms = perms;
    }

    public long getTotalElapsedMS() {
        // Sums the current counters. A counter updated while the values are being iterated may or
        // may not be included.
        long ms = 0;
        for (AtomicLong value : schemaElapsedMS.values())
            ms += value.get();
        return ms;
    }

    public String getDetailedTotalElapsedMS() {
        // Writes one "name:duration" line per schema, formatted by formatMillis, in the map's
        // iteration order. An empty map gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, AtomicLong> entry : schemaElapsedMS.entrySet()) {
            sb.append(entry.getKey()).append(":").append(CdTimeUtils.formatMillis(entry.getValue().get())).append("\n");
        }
        return sb.toString();
    }

    public void setElapsedMS(String schema, long elapsedMS) {
        // Replaces any earlier counter and discards its total. For example, a set of 500 after
        // additions totaling 300 leaves 500.
        schemaElapsedMS.put(schema, new AtomicLong(elapsedMS));
        if (OlapLoggers.AUTHORIZATION.isDebugEnabled()) {
            OlapLoggers.AUTHORIZATION.debug("[auth] schema [" + schema + "] perms. elapsed (set) : " + CdTimeUtils.formatMillis(elapsedMS));
        }
    }

    public void addElapsedMS(String schema, long elapsedMS) {
        // Without an earlier set there is no counter, so nothing is added, the total stays -1 and
        // the debug line prints "-" in its place. With a counter at 500, adding 200 gives 700.
        AtomicLong ms = schemaElapsedMS.get(schema);
        long totalMS = -1;
        if (ms != null) {
            totalMS = ms.addAndGet(elapsedMS);
        }
        if (OlapLoggers.AUTHORIZATION.isDebugEnabled()) {
            OlapLoggers.AUTHORIZATION.debug("[auth] schema [" + schema + "] perms. elapsed (add) : " + CdTimeUtils.formatMillis(elapsedMS) + " [ " + (totalMS != -1 ? CdTimeUtils.formatMillis(totalMS) : "-") + " ]");
        }
    }
}
