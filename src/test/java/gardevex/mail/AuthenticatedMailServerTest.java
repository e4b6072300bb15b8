/*
 * Sends two messages through an AuthenticatedMailServer: a plain one, and a multipart one with a
 * CSV attachment. It reads them back twice. The first read uses leaveMessagesOnServer and keeps
 * them. The second is an IMAP read as user ann, which removes them.
 */
package gardevex.mail;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

public class AuthenticatedMailServerTest
{
  @Rule
  public MailHost host = new MailHost();

  @Test
  public void receiveOverPop3AndImap() throws Exception
  {
    AuthenticatedMailServer server = host.authenticated();
    server.send(MailServerTest.email("ann@example.com", "first"));
    Mixed mixed = new Mixed();
    mixed.addPart(new PlainText("see the file"));
    StreamingContent file = new StreamingContent("a,b\n1,2", "text/csv");
    file.setFilename("data.csv");
    mixed.addAttachment(file);
    Email second = new Email(mixed);
    second.addFrom(new javax.mail.internet.InternetAddress("shop@example.com"));
    second.addTo(new javax.mail.internet.InternetAddress("ann@example.com"));
    second.setSubject("second");
    server.send(second);
    assertTrue(host.mail.waitForIncomingEmail(5000, 2));

    // Leaving the messages on the server is why the IMAP read below still finds both of them.
    Email[] kept = server.leaveMessagesOnServer().getMessages();
    assertEquals(2, kept.length);
    assertEquals("first", kept[0].getSubject());
    assertEquals("ann@example.com", kept[0].getTo(0).toString());

    AuthenticatedMailServer imap = new AuthenticatedMailServer("127.0.0.1", "ann", "secret");
    imap.setProtocol("imap");
    imap.setIncomingPort(host.mail.getImap().getPort());
    Email[] read = imap.getMessages();
    assertEquals(2, read.length);
    // Part 0 is the plain text and part 1 is the CSV attachment.
    StreamingContent csv = (StreamingContent) ((Mixed) read[1].getContent()).getParts().get(1);
    // The attachment can come back with CRLF line ends, so these are folded before comparing.
    assertEquals("a,b\n1,2", new String(csv.toByteArray(), "UTF-8").replace("\r\n", "\n"));
    // A second read finds nothing, since the earlier read without leaveMessagesOnServer removed
    // the messages.
    assertEquals(0, imap.getMessages().length);
  }
}
