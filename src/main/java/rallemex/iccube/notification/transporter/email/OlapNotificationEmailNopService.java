/*
 * Email service whose send accepts every call and does nothing, so no mail goes out and nothing is
 * logged. Configuration and transporter creation still come from the base class.
 */
package rallemex.iccube.notification.transporter.email;

import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationEmailNopService extends OlapNotificationEmailService {
    public OlapNotificationEmailNopService() {
        OlapLoggers.SERVER.info("[notification] eMail service (nop) created");
    }

    @Override
    public void send(InternetAddress from, InternetAddress[] to, @Nullable InternetAddress[] cc, String subject, String body, @Nullable Serializable attachment,
                       @Nullable String attachmentName) {
    }
}
