/*
 * Maps full role names, optionally scoped by a tenant, to short generated unique role names, and
 * looks up names already issued.
 */
package rallemex.iccube.pub.role;

import org.jetbrains.annotations.Nullable;

public interface IOlapOnTheFlyRoleNameFactory
{
  String getOrCreateUniqueRoleName(@Nullable String tenantName, IOlapOnTheFlyRoleDescription<?> description, String fullRoleName);

  String uniqueRoleName__(String fullRoleName);
}
