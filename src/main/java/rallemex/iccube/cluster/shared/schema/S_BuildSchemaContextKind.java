/*
 * Load kinds; each chooses how S_BuildSchemaContextRef obtains the schema definition.
 */
package rallemex.iccube.cluster.shared.schema;

public enum S_BuildSchemaContextKind {
	FULL_LOAD,
	INCREMENTAL_LOAD,
	PARTITION_LOAD
}
