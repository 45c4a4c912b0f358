/*
 * Lists eight manager kinds, one of which each CdVFileRevHelperConf records.
 */
package rallemex.common.fs.revision;

public enum CdVFileRevManagerKind {
	MDX,
	ROLES,
	SCHEDULER_ALERT,
	SCHEDULER_LOAD,
	SCHEMA_BUILDER,
	SCHEMA_CUBES,
	TENANTS,
	USERS
}
