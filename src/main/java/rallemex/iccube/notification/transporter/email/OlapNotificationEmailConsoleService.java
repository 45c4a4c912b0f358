/*
 * Email service that writes each message to the NOTIFICATION log instead of sending it. It
 * inherits configure from the JavaMail service, so the SMTP properties and authenticator collected
 * there are logged with every message. After them come sender, recipients, subject, body and the
 * attachment name. No connection is opened and the attachment content is not read.
 */
package rallemex.iccube.notification.transporter.email;

import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class OlapNotificationEmailConsoleService extends OlapNotificationEmailJavaMailService {
    public OlapNotificationEmailConsoleService() {
        OlapLoggers.SERVER.info("[notification] eMail service (console) created");
    }

    @Override
    public void send(InternetAddress from, InternetAddress[] to, @Nullable InternetAddress[] cc, String subject, String body, @Nullable Serializable attachment,
                       @Nullable String attachmentName) {
        // The settings block appears only when configure stored at least one mail.smtp property or
        // built an authenticator.
        if (!smtpProperties.isEmpty() || authenticator != null) {
            OlapLoggers.NOTIFICATION.info("");
            OlapLoggers.NOTIFICATION.info("-----------------------------------------------------------------------------------------");
            for (Map.Entry<Object, Object> entry : smtpProperties.entrySet()) {
                OlapLoggers.NOTIFICATION.info(String.format("[eMail] [%s][%s]", entry.getKey(), entry.getValue()));
            }

            if (authenticator != null) {
                // Logs the user, but a fixed *** in place of the password.
                OlapLoggers.NOTIFICATION.info(String.format("[eMail] [%s][%s]", authenticator.user, "***"));
            }
        }
        OlapLoggers.NOTIFICATION.info("");
        OlapLoggers.NOTIFICATION.info("-----------------------------------------------------------------------------------------");
        OlapLoggers.NOTIFICATION.info("FROM     : " + from.toString());
        OlapLoggers.NOTIFICATION.info("TO       : " + StringUtils.join(to, ","));
        // CC is logged only for a non-null, non-empty array.
        if (cc != null && cc.length > 0) {
            OlapLoggers.NOTIFICATION.info("CC        : " + StringUtils.join(cc, ","));
        }
        OlapLoggers.NOTIFICATION.info("SUBJECT  : " + subject);
        OlapLoggers.NOTIFICATION.info("BODY     : ");
        OlapLoggers.NOTIFICATION.info(body);
        if (attachment != null) {
            // Falls back to reportFile.pdf when no name is given. The attachment itself, File or
            // byte array, is not inspected.
            OlapLoggers.NOTIFICATION.info("ENCLOSED : " + (attachmentName != null ? attachmentName : "reportFile.pdf"));
        }
        OlapLoggers.NOTIFICATION.info("-----------------------------------------------------------------------------------------");
    }
}
