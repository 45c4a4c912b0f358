/*
 * Carries one alert's name plus optional e-mail and SMS delivery details to the notification
 * service, which copies them into notification parameters. Either part may be null; the nested
 * fields are package-private, so only code in this package, such as the default service's onAlert,
 * reads them.
 */
package rallemex.iccube.notification;

import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public
class OlapNotificationAlertParams
{
    public final String alertName;
    @Nullable public final EMail eMail;
    @Nullable public final SMS sms;

    public static
    class EMail
    {
        final InternetAddress[] toAddresses;
        final String subject;
        final String body;
        @Nullable final Serializable attachment;
        @Nullable final String attachmentName;

        public
        EMail(InternetAddress[] toAddresses,
              String subject,
              String body,
              @Nullable Serializable attachment,
              @Nullable String attachmentName)
        {
            this.toAddresses = toAddresses;
            this.subject = subject;
            this.body = body;
            this.attachment = attachment;
            this.attachmentName = attachmentName;
        }
    }

    public static
    class SMS
    {
        /**
         * Recipients of the SMS part; the report, when present, is passed on under the SMS
         * DASHBOARD parameter.
         */
        final OlapPhoneNumber[] toPhones;
        final String message;
        @Nullable final String report;

        public
        SMS(OlapPhoneNumber[] toPhones,
            String message,
            @Nullable String report)
        {
            this.toPhones = toPhones;
            this.message = message;
            this.report = report;
        }
    }

    public
    OlapNotificationAlertParams(String alertName,
                                @Nullable EMail eMail,
                                @Nullable SMS sms)
    {
        this.alertName = alertName;
        this.eMail = eMail;
        this.sms = sms;
    }
}
