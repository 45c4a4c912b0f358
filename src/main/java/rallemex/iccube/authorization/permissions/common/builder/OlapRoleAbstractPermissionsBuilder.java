/*
 * Common base for the permission builders, giving each subclass the shared builder logger.
 */
package rallemex.iccube.authorization.permissions.common.builder;

import rallemex.iccube.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;

public abstract class OlapRoleAbstractPermissionsBuilder {

	public static final Logger LOGGER = OlapLoggers.BUILDER;
	
}
