/*
 * A string-keyed map describing the query behind a materialized table: optional caching pairs,
 * then the hierarchy unique-name style, schema and cube names, optional timestamps and two flags.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.common.collection.CdStrPair;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableQuery extends HashMap<String, Object> {

    /**
     * Leaves the map empty.
     */
    public OlapResMdxTidyMaterializedTableQuery() {
    }

    public OlapResMdxTidyMaterializedTableQuery(
            @Nullable List<CdStrPair> cachingInfo,
            OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle,
            String schemaName,
            String cubeName,
            @Nullable Date schemaLastRefreshTimestamp,
            @Nullable Date schemaLastDataUpdateTimestamp,
            boolean drilldownStop,
            boolean axis0asColumns
    ) {
        // Caching pairs go in first, so a fixed key below with the same name replaces them.
        if (cachingInfo != null) {
            for (CdStrPair info : cachingInfo) {
                this.put(info.fst, info.snd);
            }
        }
        // The enum is stored by its constant name.
        this.put("hierarchyUniqueNameStyle", hierarchyUniqueNameStyle.name());
        this.put("schemaName", schemaName);
        this.put("cubeName", cubeName);
        // Each timestamp is stored twice, as epoch milliseconds and as text from CdTimeUtils; both
        // keys are absent when the date is null.
        if (schemaLastRefreshTimestamp != null) {
            put("schemaLastRefreshTimestamp", schemaLastRefreshTimestamp.getTime());
            put("schemaLastRefreshTime_ISO_8601", CdTimeUtils.formatServerTimeForJavascript(schemaLastRefreshTimestamp));
        }
        if (schemaLastDataUpdateTimestamp != null) {
            put("schemaLastDataUpdateTimestamp", schemaLastDataUpdateTimestamp.getTime());
            put("schemaLastDataUpdateTime_ISO_8601", CdTimeUtils.formatServerTimeForJavascript(schemaLastDataUpdateTimestamp));
        }
        put("drilldownStop", drilldownStop);
        put("axis0asColumns", axis0asColumns);

    }

}
