/*
 * Passes each notification to a list of transporters, but only if the optional filter accepts it;
 * a null filter accepts everything. The constructor logs the registration, the filter and each
 * transporter's description. Failures are kept apart: a RuntimeException from one transporter is
 * logged and the remaining transporters still run. An outer catch logs errors from the filter or
 * the loop itself, so no runtime exception reaches the caller.
 */
package rallemex.iccube.notification;

import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationServiceListener {

    private final @Nullable OlapNotificationFilter filter;
    /**
     * Stored as given, not copied, and walked in list order for each notification.
     */
    private final List<OlapNotificationServiceTransporter> transporters;

    public OlapNotificationServiceListener(@Nullable OlapNotificationFilter filter,
                                           List<OlapNotificationServiceTransporter> transporters) {
        this.filter = filter;
        this.transporters = transporters;
        OlapLoggers.NOTIFICATION.info("[notification] listener registered");
        OlapLoggers.NOTIFICATION.info("[notification]         filter : "
                + OlapNotificationFilter.asLogInfo(filter));
        transporters.forEach(transporter -> OlapLoggers.NOTIFICATION.info(
                "[notification]    transporter : "
                        + transporter.asLogInfo()));
    }

    public void onNotification(OlapNotification notification) {
        try {
            if ((filter == null) || filter.accepts(notification)) {
                for (OlapNotificationServiceTransporter transporter : transporters) {
                    try {
                        transporter.handleNotification(notification);
                    } catch (RuntimeException e) {
                        OlapLoggers.NOTIFICATION.error(
                                "[notification] could not notify the transporter [" + transporter.getId() + "]",
                                e);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Covers runtime failures in the filter's accepts call and in the iteration.
            OlapLoggers.NOTIFICATION.error("[notification] could not notify the transporters", e);
        }
    }
}
