/*
 * Mutable holder whose schema can be swapped by resetForSchema; the volatile field makes the
 * latest swap visible to getSchema calls on other threads.
 */
package rallemex.iccube.olap.schema;

public class OlapSchemaReference {
	private final String initialSchemaInfo;
	private volatile OlapSchema schema;

	public OlapSchemaReference(OlapSchema schema) {
		this.initialSchemaInfo = schema.getName();
		this.schema = schema;
	}

	public void resetForSchema(OlapSchema schema) {
		this.schema = schema;
	}

	public OlapSchema getSchema() {
		return schema;
	}
}
