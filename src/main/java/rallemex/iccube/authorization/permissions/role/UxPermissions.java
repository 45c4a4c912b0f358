/*
 * Immutable summary of a role's permissions for display: its identifier, name, on-the-fly flag,
 * last-use time and total elapsed time, plus a static helper that turns a millisecond timestamp
 * into a UTC string.
 */
package rallemex.iccube.authorization.permissions.role;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

public class UxPermissions {

  private final String uuid;
  private final String roleName;
  private final boolean onTheFly;
  private final long lastUsed;
  private final long totalElapsedMS;

  public UxPermissions(
      String uuid,
      String roleName,
      boolean onTheFly,
      long lastUsed,
      long totalElapsedMS
  ) {
    this.uuid = uuid;
    this.roleName = roleName;
    this.onTheFly = onTheFly;
    this.lastUsed = lastUsed;
    this.totalElapsedMS = totalElapsedMS;
  }

  public String getUUID() {
    return uuid;
  }

  public String getRoleName() {
    return roleName;
  }

  public boolean isOnTheFly() {
    return onTheFly;
  }

  @Nullable
  public String getLastUsedS() {
    return getLastUsedS(lastUsed);
  }

  @Nullable
  public static String getLastUsedS(long lastUsed) {

    // A value of -1 stands for no recorded use and yields null instead of a date.
    if (lastUsed == -1L) {
      return null;
    }

    Date timestamp = new Date(lastUsed);
    // A fresh formatter is built on each call rather than shared, because SimpleDateFormat is not
    // thread-safe; for example, 0 formats as 1970-01-01 00-00-00 000 UTC.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");

    df.setTimeZone(TimeZone.getTimeZone("UTC"));

    return df.format(timestamp);
  }

  public long getTotalElapsedMS() {
    return totalElapsedMS;
  }
}
