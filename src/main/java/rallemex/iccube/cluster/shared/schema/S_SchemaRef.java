package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.cluster.shared.common.S_ObjectRef;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One ref per schema object, kept across its loads; it points back to the schema that created it
 * and the schema name is its debug label.
 */
public class S_SchemaRef extends S_ObjectRef<OlapSchema> {
	/**
	 * Shared by all schema refs; ids start at 0 and never repeat in the process.
	 */
	private static final AtomicLong NEXT_UID = new AtomicLong(0);

	public S_SchemaRef(String name, OlapSchema schema) {
		super(name, NEXT_UID.getAndIncrement());
		// Bound at creation, so getSchema needs no lookup.
		setReferenced(schema);
	}

	public OlapSchema getSchema() {
		return getReferenced();
	}
}
