/*
 * Tests the default notification service and its eMail transport against a minimal SMTP stub.
 * configure writes a notification XML to the temporary directory and parses it. It then creates
 * and configures each transport service from its class name and finally hands the services and the
 * definition to the service. The service, listener and transporter helpers build the XML
 * fragments. The mail tests open a server socket on a free port, start receive on it, send, call
 * stop and read the captured dialogue. The listener test skips XML and feeds notifications
 * straight to a listener with in-memory transporters.
 */
package rallemex.iccube.notification;

import rallemex.iccube.notification.definition.OlapNotificationServiceDefinition;
import rallemex.iccube.notification.definition.OlapNotificationTransportServiceDefinition;
import rallemex.iccube.notification.transporter.OlapNotificationTransportService;

import jakarta.mail.internet.InternetAddress;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapNotificationDefaultServiceTest {

  /**
   * JUnit injects a fresh temporary directory into each test instance; configure writes its
   * notification.xml there.
   */
  @TempDir
  Path dir;

  /**
   * The notification configuration names an SMTP eMail service and a listener of the schema
   * notifications: a schema load reaches a local SMTP server as an eMail to the configured address.
   */
  @Test
  void aSchemaLoadIsSentByEMail() throws Exception {
    try (ServerSocket smtp = new ServerSocket(0)) {
      CompletableFuture<String> mail = receive(smtp);
      // The filter SCHEMA_.* admits only schema notifications, which matters because receive
      // accepts a single connection.
      OlapNotificationDefaultService notifications = configure(service("mail", smtp) + listener("SCHEMA_.*", transporter("mail", "admin@example.com")));

      notifications.onServerReady();
      notifications.onSchemaFullLoad("uuid-1", "admin", "Sales");
      notifications.stop();

      String message = mail.get(10, TimeUnit.SECONDS);
      assertTrue(message.contains("RCPT TO:<admin@example.com>"), message);
      // The expected subject reads level, type and bracketed schema: icCube INFO :
      // SCHEMA_FULL_LOAD [Sales].
      assertTrue(message.contains("Subject: icCube INFO : SCHEMA_FULL_LOAD [Sales]"), message);
      assertTrue(message.contains("Schema : Sales"), message);
    }
  }

  /**
   * An alert carrying an eMail goes to the alert's own recipients with its subject and attachment;
   * two eMail services each send through their own SMTP server.
   */
  @Test
  void anAlertIsSentToItsRecipientsThroughEachService() throws Exception {
    // Two stubs on two free ports, one per eMail service, so each service's delivery can be seen
    // separately.
    try (ServerSocket smtp1 = new ServerSocket(0); ServerSocket smtp2 = new ServerSocket(0)) {
      CompletableFuture<String> mail1 = receive(smtp1);
      CompletableFuture<String> mail2 = receive(smtp2);
      OlapNotificationDefaultService notifications = configure(service("mail1", smtp1) + service("mail2", smtp2)
                                                               + listener("ALERT", transporter("mail1", "admin@example.com") + transporter("mail2", "admin@example.com")));

      // Recipient, subject, body text, a two-byte attachment and its file name make up the eMail
      // carried by the alert.
      OlapNotificationAlertParams.EMail eMail = new OlapNotificationAlertParams.EMail(InternetAddress.parse("sales@example.com"), "Sales dropped", "See the report.", new byte[]{1, 2}, "sales.pdf");
      // The first two arguments, null and false, are passed as they stand.
      notifications.onAlert(null, false, new OlapNotificationAlertParams("sales", eMail, null));
      notifications.stop();

      for (CompletableFuture<String> mail : List.of(mail1, mail2)) {
        String message = mail.get(10, TimeUnit.SECONDS);
        assertTrue(message.contains("RCPT TO:<sales@example.com>"), message);
        assertTrue(message.contains("Subject: Sales dropped"), message);
        // The filename parameter in the MIME part shows the attachment was sent with the message.
        assertTrue(message.contains("filename=sales.pdf"), message);
      }
    }
  }

  /**
   * A transporter of an unknown service, an eMail transporter without recipients, or an SMTP
   * authentication without user: the configuration fails.
   */
  @Test
  void configurationErrors() throws Exception {
    try (ServerSocket smtp = new ServerSocket(0)) {
      assertEquals("missing transport service [sms] referenced by transporter [to-sms]",
                   assertThrows(OlapNotificationServiceException.class, () -> configure(service("mail", smtp) + listener("", transporter("sms", "admin@example.com")))).getMessage());
      assertEquals("eMail transported error : null/blank 'to' configuration",
                   assertThrows(OlapNotificationServiceException.class, () -> configure(service("mail", smtp) + listener("", transporter("mail", " ")))).getMessage());
      // Adds mail.smtp.auth=true to the service parameters without giving any user name.
      String auth = service("mail", smtp).replace("</transportService>", "<param><name>mail.smtp.auth</name><value>true</value></param></transportService>");
      assertEquals("eMail missing icCube.username property",
                   assertThrows(OlapNotificationServiceException.class, () -> configure(auth)).getMessage());
    }
  }

  /**
   * The filter matches whole names and rejects a notification without schema when it names one; a
   * failing transporter does not keep the next one from the notification.
   */
  @Test
  void aListenerPassesTheAcceptedNotificationsToEachTransporter() {
    List<String> received = new ArrayList<>();
    // Listed first, this transporter throws on every notification, so the recording transporter
    // after it shows whether delivery goes on past a failure.
    OlapNotificationServiceTransporter failing = transporter(notification -> {
      throw new IllegalStateException("down");
    });
    OlapNotificationServiceTransporter recording = transporter(notification -> received.add(notification.getLevel() + " " + notification.getSchema()));
    // Arguments as passed: the pattern ERR.*|WARN, null, and the schema pattern Sa.*.
    OlapNotificationServiceListener listener = new OlapNotificationServiceListener(new OlapNotificationFilter("ERR.*|WARN", null, "Sa.*"), List.of(failing, recording));

    OlapNotificationServerId server = new OlapNotificationServerId("localhost", "test");
    OlapNotificationParams sales = new OlapNotificationParams();
    sales.setParam(OlapNotificationParams.SCHEMA, "Sales");
    // Traced: ERROR matches ERR.* and the schema Sales matches Sa.*, so it passes. WARNING does
    // not match WARN as a whole name, so the second is rejected. The third has no schema at all
    // and is rejected by the schema pattern.
    listener.onNotification(new OlapNotification(server, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_LOAD_ERROR, sales));
    listener.onNotification(new OlapNotification(server, OlapNotificationLevel.WARNING, OlapNotificationType.SCHEMA_LOAD_CANCELLED, sales));
    listener.onNotification(new OlapNotification(server, OlapNotificationLevel.ERROR, OlapNotificationType.INTERNAL_ERROR));

    // The assertion follows the calls with no wait, so the test expects the listener to call its
    // transporters on the calling thread.
    assertEquals(List.of("ERROR Sales"), received);
  }

  /**
   * The service of the notification configuration holding the given elements, with its transport
   * services created from their classes as named.
   */
  private OlapNotificationDefaultService configure(String elements) throws Exception {
    // The file name is fixed, so each call overwrites the configuration of the previous one.
    Path xml = dir.resolve("notification.xml");
    Files.writeString(xml, "<icCubeNotificationConfiguration><awaitTermination>10</awaitTermination>" + elements + "</icCubeNotificationConfiguration>");
    OlapNotificationServiceDefinition definition = OlapNotificationServiceDefinition.parseFromXml(xml.toFile());
    List<OlapNotificationTransportService> services = new ArrayList<>();
    for (OlapNotificationTransportServiceDefinition serviceDefinition : definition.getServices()) {
      // Each service definition is validated before its class is instantiated.
      serviceDefinition.validate();
      // Reflective creation needs a no-argument constructor on the class named in service-class.
      OlapNotificationTransportService service = (OlapNotificationTransportService) Class.forName(serviceDefinition.getServiceClass()).getDeclaredConstructor().newInstance();
      service.configure(serviceDefinition);
      services.add(service);
    }
    OlapNotificationDefaultService notifications = new OlapNotificationDefaultService("test", services);
    // The listeners of the definition are configured only after the service has been built with
    // its transport services.
    notifications.configure(definition);
    return notifications;
  }

  /**
   * Points the service at localhost and the stub's port; no authentication parameters are set.
   */
  private static String service(String id, ServerSocket smtp) {
    return "<transportService><id>" + id + "</id>"
           + "<service-class>rallemex.iccube.notification.transporter.email.OlapNotificationEmailJavaMailService</service-class>"
           + "<param><name>mail.smtp.host</name><value>localhost</value></param>"
           + "<param><name>mail.smtp.port</name><value>" + smtp.getLocalPort() + "</value></param></transportService>";
  }

  private static String listener(String type, String transporters) {
    // An empty type, as in configurationErrors, still yields a listener element, so the
    // configuration reaches transporter validation.
    return "<listener><filter><type>" + type + "</type></filter>" + transporters + "</listener>";
  }

  private static String transporter(String service, String to) {
    // The id is "to-" plus the service id, which the unknown-service error message repeats.
    return "<transporter><id>to-" + service + "</id><service>" + service + "</service>"
           + "<param><name>from</name><value>server@example.com</value></param>"
           + "<param><name>to</name><value>" + to + "</value></param></transporter>";
  }

  /**
   * An in-memory transporter whose handler receives each notification; its id and log info are
   * both the fixed text test.
   */
  private static OlapNotificationServiceTransporter transporter(java.util.function.Consumer<OlapNotification> handler) {
    return new OlapNotificationServiceTransporter() {
      @Override
      public String getId() {
        return "test";
      }

      @Override
      public String asLogInfo() {
        return "test";
      }

      @Override
      public void handleNotification(OlapNotification notification) {
        handler.accept(notification);
      }
    };
  }

  /**
   * A local SMTP server accepting one connection: returns the commands and data it receives.
   */
  static CompletableFuture<String> receive(ServerSocket server) {
    // The accept blocks inside the async task, so the caller can start sending right away and
    // collect the dialogue later with get.
    return CompletableFuture.supplyAsync(() -> {
      StringBuilder received = new StringBuilder();
      try (Socket socket = server.accept();
           BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
           PrintStream out = new PrintStream(socket.getOutputStream(), true, StandardCharsets.US_ASCII)) {
        // The 220 greeting comes first because an SMTP client waits for it before sending any
        // command.
        out.print("220 test\r\n");
        // Records what the client sends until QUIT or the end of the stream, so the returned text
        // holds the RCPT TO line and message headers that the tests search.
        for (String line = in.readLine(); line != null && !line.equals("QUIT"); line = in.readLine()) {
          received.append(line).append('\n');
          // DATA gets 354 so that the client sends the message; every other line read here gets
          // 250.
          out.print(line.equals("DATA") ? "354 data\r\n" : "250 ok\r\n");
          while (line.equals("DATA") && !".".equals(line = in.readLine())) {
            received.append(line).append('\n');
          }
        }
        // The 221 reply closes the session after QUIT.
        out.print("221 bye\r\n");
      } catch (Exception ex) {
        // An exception is appended to the text instead of failing the future, so a test's contains
        // check fails and shows it as the message.
        received.append(ex);
      }
      return received.toString();
    });
  }
}
