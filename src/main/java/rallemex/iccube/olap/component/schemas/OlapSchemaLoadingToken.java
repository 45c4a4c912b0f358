/*
 * Marks a load of one named schema. The released flag only ever goes from false to true, and it is
 * volatile so other threads see the release.
 */
package rallemex.iccube.olap.component.schemas;

public class OlapSchemaLoadingToken {
    private final    String  schema;
    private volatile boolean released;

    public OlapSchemaLoadingToken(String schema) {
        this.schema = schema;

        released = false;
    }

    public String getSchema() {
        return schema;
    }

    public boolean released() {
        return released;
    }

    public void release() {
        released = true;
    }
}
