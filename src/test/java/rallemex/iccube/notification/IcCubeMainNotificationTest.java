/*
 * End-to-end test that a server started with a notification file in its work directory sends an
 * eMail for the schema's full load. The one-connection SMTP stub from
 * OlapNotificationDefaultServiceTest listens on a free loopback port. The file points the mail
 * service at that host and port and routes notifications whose type matches SCHEMA_.* to one
 * recipient. After the server run, the captured SMTP dialogue is checked for that recipient and
 * the subject.
 */
package rallemex.iccube.notification;

import rallemex.iccube.IcCubeMain;
import rallemex.iccube.IcCubeTestServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start with the notification file beside the configuration file: run from the project's root
 * directory.
 */
class IcCubeMainNotificationTest {

  @Test
  void theSchemaFullLoadIsSentByEMail(@TempDir Path work) throws Exception {
    // Port 0 picks a free port, the backlog is 1, and binding to loopback keeps the stub local.
    try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Starts accepting before the server runs, so the stub is already listening when the mail is
      // sent.
      CompletableFuture<String> mail = OlapNotificationDefaultServiceTest.receive(smtp);
      // The host written to the file is the socket's own address, so the mail reaches the loopback
      // stub.
      Files.writeString(work.resolve(IcCubeMain.NOTIFICATION_FILE_NAME),
                        "<icCubeNotificationConfiguration><awaitTermination>10</awaitTermination>"
                        + "<transportService><id>mail</id>"
                        + "<service-class>rallemex.iccube.notification.transporter.email.OlapNotificationEmailJavaMailService</service-class>"
                        + "<param><name>mail.smtp.host</name><value>" + smtp.getInetAddress().getHostAddress() + "</value></param>"
                        + "<param><name>mail.smtp.port</name><value>" + smtp.getLocalPort() + "</value></param></transportService>"
                        + "<listener><filter><type>SCHEMA_.*</type></filter>"
                        + "<transporter><id>to-admin</id><service>mail</service>"
                        + "<param><name>from</name><value>server@example.com</value></param>"
                        + "<param><name>to</name><value>admin@example.com</value></param></transporter></listener>"
                        + "</icCubeNotificationConfiguration>");

      // Only the schema name is given, with no query; the expected SCHEMA_FULL_LOAD shows that the
      // start itself loads the schema.
      IcCubeTestServer.run(IcCubeTestServer.licence("notification", true), null, work, "Sales");

      // Waits at most ten seconds; on timeout the get throws and the test fails.
      String message = mail.get(10, TimeUnit.SECONDS);
      assertTrue(message.contains("RCPT TO:<admin@example.com>"), message);
      assertTrue(message.contains("Subject: icCube INFO : SCHEMA_FULL_LOAD [Sales]"), message);
    }
  }
}
