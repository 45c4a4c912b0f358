/*
 * Contract for a notification transport. An implementation is configured from its service
 * definition and then builds transporters from transporter definitions.
 */
package rallemex.iccube.notification.transporter;

import rallemex.iccube.notification.OlapNotificationServiceException;
import rallemex.iccube.notification.OlapNotificationServiceTransporter;
import rallemex.iccube.notification.definition.OlapNotificationTransportServiceDefinition;
import rallemex.iccube.notification.definition.OlapNotificationTransporterDefinition;

public interface OlapNotificationTransportService {
    String getId();

    /**
     * In OlapNotificationEmailService, getId returns null until this has run.
     */
    void configure(OlapNotificationTransportServiceDefinition configuration) throws OlapNotificationServiceException;

    /**
     * Failures to build a transporter, such as missing required params, surface as
     * OlapNotificationServiceException.
     */
    OlapNotificationServiceTransporter transporter(OlapNotificationTransporterDefinition configuration) throws OlapNotificationServiceException;
}
