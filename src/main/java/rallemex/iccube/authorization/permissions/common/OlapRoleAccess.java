/*
 * Access level of a role at run time, mapped from the definition's access value: READ stays READ,
 * and WRITE becomes READ_WRITE.
 */
package rallemex.iccube.authorization.permissions.common;

import rallemex.iccube.authorization.definition.common.OlapRoleAccessDefinition;

public enum OlapRoleAccess {
	READ,
	READ_WRITE;
	
	public boolean isReadOnly() {
		return this == READ;
	}

	public boolean isReadWrite() {
		return this == READ_WRITE;
	}

	public static OlapRoleAccess fromAccessDefinition(OlapRoleAccessDefinition access) {
		switch(access) {
		case READ:
			return READ;
		case WRITE:
			return READ_WRITE;
		// Any other definition value fails at once with a RuntimeException.
		default:
			throw new RuntimeException("unexpected access definition [" + access + "]");
		}
	}
	
}
