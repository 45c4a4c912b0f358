/*
 * Process-wide singleton that hands out short role names for long full role names. Each pair is
 * cached in a map, so the same full name within the same tenant gets the same generated name on
 * every call. Reads, writes and the counter reset all run under the map's monitor, so the counter
 * and the map change together. clear() drops every cached name and restarts numbering, so the next
 * name issued ends in 1 again.
 */
package rallemex.iccube.pub.role;

import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public class OlapOnTheFlyRoleNameFactory implements IOlapOnTheFlyRoleNameFactory
{
  public static final OlapOnTheFlyRoleNameFactory INSTANCE = new OlapOnTheFlyRoleNameFactory();

  private final AtomicLong uniqueRoleUuid = new AtomicLong();
  /**
   * Keys are full role names prefixed with the escaped tenant; values are the generated names.
   */
  private final Map<String, String> uniqueRoleNames = new HashMap<String, String>();

  private OlapOnTheFlyRoleNameFactory()
  {
  }

  public void clear()
  {
    synchronized(uniqueRoleNames)
    {
      uniqueRoleUuid.set(0L);
      uniqueRoleNames.clear();
    }
  }

  public String getOrCreateUniqueRoleName(IOlapOnTheFlyRoleDescription<?> description, String fullRoleName)
  {
    return getOrCreateUniqueRoleName(null, description, fullRoleName);
  }

  @Override
  public String getOrCreateUniqueRoleName(@Nullable String tenantName, IOlapOnTheFlyRoleDescription<?> description, String fullRoleName)
  {
    synchronized(uniqueRoleNames)
    {
      String tenantPrefix = tenantName != null ? tenantName + "-" : "";
      // The key uses the escaped tenant, but the generated name uses it raw. For tenant t1, full
      // name R, namespace $OFT$ and a counter still at zero, the key is t1-R and the value is
      // t1-$OFT$-1. With a null tenant, both the key and the name have no prefix.
      fullRoleName = (tenantName != null ? escapeKeyPart(tenantName) + "-" : "") + fullRoleName;

      String roleName = uniqueRoleNames.get(fullRoleName);
      if (roleName == null)
      {
        roleName = tenantPrefix + description.getNameSpace() + "-" + uniqueRoleUuid.incrementAndGet();
        uniqueRoleNames.put(fullRoleName, roleName);
      }

      if (OlapLoggers.AUTHORIZATION_ON_THE_FLY_CONTENT.isDebugEnabled())
      {
        OlapLoggers.AUTHORIZATION_ON_THE_FLY_CONTENT.debug("[auth] on-the-fly-role role-name [" + roleName + "] [" + fullRoleName + "]");
      }

      return roleName;
    }
  }

  @Override
  @Nullable
  public String uniqueRoleName__(String fullRoleName)
  {
    synchronized(uniqueRoleNames)
    {
      // The argument must already include the escaped tenant prefix, as built by
      // getOrCreateUniqueRoleName; the result is null when no name was issued for it.
      return uniqueRoleNames.get(fullRoleName);
    }
  }

  /**
   * Escapes the "-" that joins the parts of a full role name, so that different parts never give
   * the same key.
   */
  @Nullable
  public static String escapeKeyPart(@Nullable String part)
  {
    // Backslashes are doubled before dashes are escaped, so a-b becomes a\-b and a\-b becomes
    // a\\\-b, and the two stay distinct.
    return part == null ? null : part.replace("\\", "\\\\").replace("-", "\\-");
  }
}
