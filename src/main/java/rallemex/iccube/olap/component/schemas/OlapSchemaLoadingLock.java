/*
 * Immutable pairing of a schema's information with an integer status, both fixed at construction.
 * The class itself gives no meaning to particular status numbers; callers decide what each value
 * means.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.iccube.olap.schema.OlapSchemaInformation;

public class OlapSchemaLoadingLock {
    private final OlapSchemaInformation schemaInformation;
    private final int                   status;

    public OlapSchemaLoadingLock(OlapSchemaInformation schemaInformation, int status) {
        this.schemaInformation = schemaInformation;
        this.status = status;
    }

    public OlapSchemaInformation getSchemaInformation() {
        return schemaInformation;
    }

    public int getStatus() {
        return status;
    }
}
