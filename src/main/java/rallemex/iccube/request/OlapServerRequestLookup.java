/*
 * Holds a request UUID, read through the getter; REQUEST_UUID declares it as a read-write property
 * accessed directly on the field.
 */
package rallemex.iccube.request;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class OlapServerRequestLookup {

    public static final CdProperty REQUEST_UUID =
            new CdReadWriteProperty(OlapServerRequestLookup.class, "requestUuid", CdProperty.Access.FIELD);

    private String requestUuid;

    public String getRequestUuid() {
        return requestUuid;
    }
}
