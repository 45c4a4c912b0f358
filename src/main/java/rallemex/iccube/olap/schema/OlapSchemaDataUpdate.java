/*
 * Immutable record of a schema's last refresh and last data update, each kept both as epoch
 * milliseconds and as a caller-supplied ISO 8601 string.
 */
package rallemex.iccube.olap.schema;

import java.util.Date;

public class OlapSchemaDataUpdate {

    public final long schemaLastRefreshTimestamp;
    public final String schemaLastRefreshTime_ISO_8601;
    public final long schemaLastDataUpdateTimestamp;
    public final String schemaLastDataUpdateTime_ISO_8601;

    public OlapSchemaDataUpdate(
            Date schemaLastRefreshTimestamp,
            String schemaLastRefreshTime_ISO_8601,
            Date schemaLastDataUpdateTimestamp,
            String schemaLastDataUpdateTime_ISO_8601
    ) {
        // Dates are reduced to milliseconds with getTime, so a null date throws
        // NullPointerException here; the string forms are stored as given and are not checked
        // against the numbers.
        this.schemaLastRefreshTimestamp = schemaLastRefreshTimestamp.getTime();
        this.schemaLastRefreshTime_ISO_8601 = schemaLastRefreshTime_ISO_8601;
        this.schemaLastDataUpdateTimestamp = schemaLastDataUpdateTimestamp.getTime();
        this.schemaLastDataUpdateTime_ISO_8601 = schemaLastDataUpdateTime_ISO_8601;
    }
}
