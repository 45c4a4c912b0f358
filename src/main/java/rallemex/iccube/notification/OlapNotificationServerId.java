/*
 * Immutable, serializable pair of host name and id; asString renders it as id, then " @ ", then
 * host, so id "a1" on host "srv" gives "a1 @ srv".
 */
package rallemex.iccube.notification;

import java.io.Serializable;

public class OlapNotificationServerId implements Serializable {

    private static final long serialVersionUID = -5711960445064316319L;

    private final String hostname;
    private final String id;

    public OlapNotificationServerId(String hostname,
                                    String id) {
        this.hostname = hostname;
        this.id = id;
    }


    public String asString() {
        return id + " @ " + hostname;
    }
}
