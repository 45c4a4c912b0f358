/*
 * Base for the email transport services. configure stores the service id, and transporter turns
 * each transporter definition into an OlapNotificationEmailServiceTransporter bound to this
 * service. Subclasses must supply send, which decides whether a message goes out over SMTP, to the
 * log or nowhere.
 */
package rallemex.iccube.notification.transporter.email;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.notification.OlapNotificationServiceException;
import rallemex.iccube.notification.OlapNotificationServiceTransporter;
import rallemex.iccube.notification.definition.OlapNotificationTransportServiceDefinition;
import rallemex.iccube.notification.definition.OlapNotificationTransporterDefinition;
import rallemex.iccube.notification.transporter.OlapNotificationTransportService;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public abstract class OlapNotificationEmailService implements OlapNotificationTransportService {
    /**
     * Null until configure runs.
     */
    private String id;

    protected OlapNotificationEmailService() {
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void configure(OlapNotificationTransportServiceDefinition configuration) throws OlapNotificationServiceException {
        this.id = configuration.getId();
    }

    @Override
    public OlapNotificationServiceTransporter transporter(OlapNotificationTransporterDefinition configuration)
        throws OlapNotificationServiceException {
        try {
            String id = configuration.getId();

            // from and to are required. A missing or blank one stops creation with an
            // OlapNotificationServiceException before any transporter exists.
            String from = configuration.getConfigurationProperty("from");
            if (CdStringUtils.isNullOrBlank(from)) {
                throw new OlapNotificationServiceException("eMail transported error : null/blank 'from' configuration");
            }

            String to = configuration.getConfigurationProperty("to");
            if (CdStringUtils.isNullOrBlank(to)) {
                throw new OlapNotificationServiceException("eMail transported error : null/blank 'to' configuration");
            }

            // Optional and possibly null; passed on as the raw string.
            String cc = configuration.getConfigurationProperty("cc");

            // The address strings are handed over unparsed. An AddressException raised while
            // building the transporter is rewrapped below.
            return new OlapNotificationEmailServiceTransporter(this, id, from, to, cc);
        } catch (AddressException ex) {
            throw new OlapNotificationServiceException("eMail transporter error", ex);
        }
    }

    /**
     * cc, attachment and attachmentName may be null. The JavaMail implementation expects an
     * attachment to be a File or a byte array.
     */
    public abstract void send(InternetAddress from, InternetAddress[] to, @Nullable InternetAddress[] cc, String subject, String body, @Nullable Serializable attachment,
                              @Nullable String attachmentName);
}
