/*
 * Email service that sends messages over SMTP with Jakarta Mail. configure copies every param
 * whose name starts with mail.smtp into a Properties object. When mail.smtp.auth is exactly true,
 * it also builds an authenticator from the icCube.username and icCube.password params. send opens
 * a Session on those properties for each message: plain text without attachment, or a two-part
 * multipart whose second part comes from a File or a PDF byte array. A MessagingException is
 * logged rather than thrown, so callers are not told of it.
 */
package rallemex.iccube.notification.transporter.email;

import rallemex.common.utils.CdPasswordUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.notification.OlapNotificationServiceException;
import rallemex.iccube.notification.definition.OlapNotificationTransportServiceDefinition;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationEmailJavaMailService extends OlapNotificationEmailService {
    /**
     * Matched with startsWith, so names such as mail.smtps.host also qualify, while other mail
     * settings are left out.
     */
    public static final String MAIL_SMTP = "mail.smtp";
    public static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
    /**
     * Read only when mail.smtp.auth is true. They do not start with the prefix, so they never
     * reach smtpProperties.
     */
    public static final String USERNAME = "icCube.username";
    public static final String PASSWORD = "icCube.password";

    /**
     * Filled only by configure and never cleared, so a second configure adds to earlier entries.
     * The console subclass logs these instead of using them.
     */
    protected final Properties smtpProperties = new Properties();
    @Nullable
    protected SmtpAuthenticator authenticator;

    public OlapNotificationEmailJavaMailService() {
        OlapLoggers.SERVER.info("[notification] eMail service (JavaMail SMTP) created");
    }

    @Override
    public void configure(OlapNotificationTransportServiceDefinition configuration) throws OlapNotificationServiceException {
        // Sets the service id before the SMTP params are read.
        super.configure(configuration);

        List<String> properties = configuration.getConfigurationProperties();
        for (String property : properties) {
            if (property.startsWith(MAIL_SMTP)) {
                // With duplicate property names each pass reads the first value.
                String value = configuration.getConfigurationProperty(property);
                OlapLoggers.NOTIFICATION.debug("[notification] SMTP : " + property + " [" + value + "]");
                this.smtpProperties.put(property, value);

                // mail.smtp.auth   : true
                if (MAIL_SMTP_AUTH.equals(property) && "true".equals(value)) {
                    String user = configuration.getConfigurationProperty(USERNAME);
                    if (CdStringUtils.isNullOrBlank(user)) {
                        throw new OlapNotificationServiceException("eMail missing " + USERNAME + " property");
                    }
                    String password = configuration.getConfigurationProperty(PASSWORD);
                    if (CdStringUtils.isNullOrBlank(password)) {
                        throw new OlapNotificationServiceException("eMail missing " + PASSWORD + " property");
                    }
                    // The configured password passes through CdPasswordUtils, and its result is
                    // what the authenticator hands to Jakarta Mail.
                    String pwd = CdPasswordUtils.deObfuscate(password);

                    // A later true mail.smtp.auth param would replace this authenticator.
                    this.authenticator = new SmtpAuthenticator(user, pwd);
                }
            }
        }
    }

    @Nullable
    public String getUser() {
        // Returns null until configure has seen mail.smtp.auth set to true.
        if (authenticator == null) {
            return null;
        }
        return this.authenticator.user;
    }

    @Nullable
    public String getPassword() {
        // Null under the same condition as getUser.
        if (authenticator == null) {
            return null;
        }
        return this.authenticator.pwd;
    }

    @Override
    public void send(InternetAddress from, InternetAddress[] to, @Nullable InternetAddress[] cc, String subject, String body,
                       @Nullable Serializable attachment, @Nullable String attachmentName) {
        if (OlapLoggers.NOTIFICATION.isDebugEnabled()) {
            OlapLoggers.NOTIFICATION.debug("[notification] (send-SMTP) alert eMail [" + subject + "] to " + Arrays.toString(to));
        }

        // Session.getInstance builds a new, unshared session on every call, so each send uses the
        // current properties and authenticator.
        Session session = Session.getInstance(this.smtpProperties, authenticator);
        try {
            Message message = new MimeMessage(session);
            message.setFrom(from);
            message.setRecipients(Message.RecipientType.TO, to);
            if (cc != null && cc.length > 0) {
                message.setRecipients(Message.RecipientType.CC, cc);
            }
            message.setSubject(subject);

            // No attachment
            if (attachment == null) {
                // Plain text body when there is nothing to attach.
                message.setText(body);
            }

            // Attached file/pdf
            if (attachment != null) {
                // Create the message part
                Multipart multipart = new MimeMultipart();

                // Create the message body part
                BodyPart bodyPart = new MimeBodyPart();
                // The body is the first part and the attachment the second.
                bodyPart.setText(body);
                multipart.addBodyPart(bodyPart);

                bodyPart = new MimeBodyPart();
                // FileDataSource streams the file and derives its content type from the file name.
                // The part name defaults to the file's own name.
                if (attachment instanceof File reportFile) {
                    FileDataSource fds = new FileDataSource(reportFile);
                    bodyPart.setDataHandler(new DataHandler(fds));
                    bodyPart.setFileName(attachmentName != null ? attachmentName : fds.getName());
                } else {
                    // Callers must pass either a File or a byte[]. Any other Serializable fails
                    // this cast with ClassCastException, which the catch below does not handle.
                    byte[] reportBytes = (byte[]) attachment;

                    // Byte content is always labelled application/pdf and named report.pdf when no
                    // name is given.
                    ByteArrayDataSource fds = new ByteArrayDataSource(reportBytes, "application/pdf");
                    bodyPart.setDataHandler(new DataHandler(fds));
                    bodyPart.setFileName(attachmentName != null ? attachmentName : "report.pdf");
                }
                multipart.addBodyPart(bodyPart);
                message.setContent(multipart);
            }

            if (OlapLoggers.NOTIFICATION.isDebugEnabled()) {
                OlapLoggers.NOTIFICATION.debug("[notification] (send-SMTP-started) alert SMTP eMail [" + subject + "] to : " + Arrays.toString(to));
            }
            // Connects, sends and closes using the message's session, with its properties and
            // authenticator.
            Transport.send(message);
            if (OlapLoggers.NOTIFICATION.isDebugEnabled()) {
                OlapLoggers.NOTIFICATION.debug("[notification] (send-SMTP-completed) alert SMTP eMail [" + subject + "] to : " + Arrays.toString(to));
            }
        } catch (MessagingException ex) {
            // Address and transport failures end here and are only logged.
            OlapLoggers.NOTIFICATION.error("[notification] eMail error", ex);
        }
    }

    /**
     * Jakarta Mail calls getPasswordAuthentication when the server requests authentication, and
     * the same credentials are returned each time.
     */
    static class SmtpAuthenticator extends Authenticator {
        final String user;
        final String pwd;

        SmtpAuthenticator(String user, String pwd) {
            this.user = user;
            this.pwd = pwd;
        }

        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(this.user, this.pwd);
        }
    }
}
