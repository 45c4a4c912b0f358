/*
 * Returns the local host name, resolving it at most once and caching it in a volatile static
 * field. A non-null name passed in is returned unchanged and is never cached. If resolution fails,
 * a warning is logged and "localhost" is cached instead, so later calls do not retry the lookup.
 */
package rallemex.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class CdNetworkUtils {

    public static final Logger GENERAL = Logger.getLogger("icCube.general");

    private static volatile String resolvedHostName;

    public static String getHostname() {
        return getHostname(null);
    }

    public static String getHostname(@Nullable final String hostname) {
        try {
            if (hostname != null) {
                return hostname;
            }

            // Once set, the cached name is reused for every later call and is never cleared.
            if (resolvedHostName != null) {
                return resolvedHostName;
            }

            resolvedHostName = InetAddress.getLocalHost().getHostName();
            return resolvedHostName;
        } catch (final UnknownHostException ex) {
            GENERAL.warn(
                    "XMLA server name : localhost cannot be resolved (" +
                            "hint: the host/DNS settings seems misconfigured; the hostname might " +
                            "be missing from the DNS and/or from the /etc/hosts file)",
                    ex);

            resolvedHostName = "localhost";
            return resolvedHostName;
        }
    }
}
