/*
 * Turns notifications into eMails sent through the service. An ALERT whose ALERT_TO param is an
 * InternetAddress array goes to those addresses with the alert's subject, body and attachment;
 * every other notification gets a subject built from level, type and schema and a body listing
 * server, date and each param, and goes to the configured recipients. The cc list, when
 * configured, is copied on both paths. Addresses are parsed once in the constructor, so malformed
 * input fails there with AddressException.
 */
package rallemex.iccube.notification.transporter.email;

import rallemex.iccube.notification.OlapNotification;
import rallemex.iccube.notification.OlapNotificationParams;
import rallemex.iccube.notification.OlapNotificationServiceTransporter;
import rallemex.iccube.notification.OlapNotificationType;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Sends the notifications by eMail through its service: an alert carrying an eMail goes to the
 * recipients of the alert with its subject, body and attachment; any other notification goes to
 * the configured recipients, with its parameters as body.
 */
public class OlapNotificationEmailServiceTransporter extends OlapNotificationServiceTransporter {

    private final OlapNotificationEmailService service;

    private final String id;

    private final InternetAddress from;

    private final InternetAddress[] to;

    @Nullable
    private final InternetAddress[] cc;

    /**
     * The to and cc are comma separated lists of addresses.
     */
    public OlapNotificationEmailServiceTransporter(OlapNotificationEmailService service, String id, String from, String to, @Nullable String cc)
        throws AddressException {
        this.service = service;
        this.id = id;
        this.from = new InternetAddress(from);
        this.to = InternetAddress.parse(to);
        // A null cc stays null and is passed on as such to every send.
        this.cc = cc != null ? InternetAddress.parse(cc) : null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String asLogInfo() {
        return "eMail [id:" + id + "] [service:" + service.getId() + "] [from:" + from + "] [to:" + Arrays.toString(to) + "]";
    }

    @Override
    public void handleNotification(OlapNotification notification) {
        final OlapNotificationParams params = notification.getParams();
        final Serializable alertTo = params.getParam(OlapNotificationParams.ALERT_TO);

        // An ALERT without an address array, e.g. with ALERT_TO missing, falls through to the
        // generic mail to the configured recipients.
        if (notification.getType() == OlapNotificationType.ALERT && alertTo instanceof InternetAddress[] alertAddresses) {
            service.send(from, alertAddresses, cc,
                         params.getParamAsString(OlapNotificationParams.ALERT_SUBJECT),
                         params.getParamAsString(OlapNotificationParams.ALERT_BODY),
                         params.getParam(OlapNotificationParams.ALERT_ATTACHMENT),
                         params.getParamAsString(OlapNotificationParams.ALERT_ATTACHMENT_NAME));
            // Stops here so the alert is not also sent as the generic mail.
            return;
        }

        final String schema = notification.getSchema();
        // For example "icCube <level> : ALERT [Sales]"; the bracket part is left out when the
        // schema is null.
        final String subject = "icCube " + notification.getLevel() + " : " + notification.getType()
                               + (schema != null ? " [" + schema + "]" : "");

        final StringBuilder body = new StringBuilder();
        body.append("Server : ").append(notification.getServerId().asString()).append('\n');
        body.append("Date   : ").append(notification.getDate()).append('\n');
        for (String name : params.getNames()) {
            final Serializable value = params.getParam(name);
            // Arrays are printed element by element through Arrays.toString; any other value
            // through its toString, or as "null".
            body.append(name).append(" : ").append(value instanceof Object[] values ? Arrays.toString(values) : value).append('\n');
        }

        // The generic mail carries no attachment.
        service.send(from, to, cc, subject, body.toString(), null, null);
    }
}
