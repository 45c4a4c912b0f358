/*
 * Splits a "name/role" user string at its first slash into a user name and an optional role, and
 * keeps the password exactly as given. The object is immutable, and its toString prints name and
 * role but never the password.
 */
package rallemex.common.credentials;

import rallemex.common.utils.CdStringUtils;

import org.jetbrains.annotations.Nullable;

public class CdCredentials {

    public final String userName;
    @Nullable
    public final String userRole;
    @Nullable
    public final String userPassword;

    private CdCredentials(String userName, @Nullable String userRole, @Nullable String userPassword) {
        this.userName = userName;
        this.userRole = userRole;
        this.userPassword = userPassword;
    }

    public static CdCredentials extractCredentials(@Nullable String userInformation, @Nullable String userPassword) {
        final String userName = extractUserName(userInformation);
        final String userRole = extractUserRole(userInformation);
        return new CdCredentials(userName, userRole, userPassword);
    }

    /**
     * A null input gives an empty name. Without a slash the whole text is the name, so "user1" and
     * "user1/admin" both yield "user1".
     */
    private static String extractUserName(@Nullable String credentials) {
        if (credentials == null) {
            return "";
        }
        final int pos = credentials.indexOf("/");
        if (pos == -1) {
            return credentials;
        }
        return credentials.substring(0, pos);
    }

    @Nullable
    private static String extractUserRole(@Nullable String credentials) {
        if (credentials == null) {
            return null;
        }
        final int pos = credentials.indexOf("/");
        if (pos == -1) {
            return null;
        }
        final String role = credentials.substring(pos + 1);
        return CdStringUtils.isNullOrBlank(role) ? null : role;
    }

    @Override
    public String toString() {
        return this.userName + (this.userRole != null ? ("/" + this.userRole) : "");
    }

}
