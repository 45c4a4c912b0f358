/*
 * Signals that a named schema was not found; the name goes into the message and is also kept for
 * callers to read back.
 */
package rallemex.iccube.olap.component;

import rallemex.common.exception.CdException;

public class OlapMissingSchemaException extends CdException {
    private static final long serialVersionUID = -8955472407464871729L;

    private final String schemaName;

    public OlapMissingSchemaException(String schemaName) {
        super("schema '" + schemaName + "' not found");

        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
