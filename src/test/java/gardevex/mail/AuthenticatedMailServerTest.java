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
    server.send(MailServerTest.email("ann@example.com", "second"));
    assertTrue(host.mail.waitForIncomingEmail(5000, 2));

    Email[] kept = server.leaveMessagesOnServer().getMessages();
    assertEquals(2, kept.length);
    assertEquals("first", kept[0].getSubject());
    assertEquals("ann@example.com", kept[0].getTo(0).toString());

    AuthenticatedMailServer imap = new AuthenticatedMailServer("127.0.0.1", "ann", "secret");
    imap.setProtocol("imap");
    imap.setIncomingPort(host.mail.getImap().getPort());
    assertEquals(2, imap.getMessages().length);
    assertEquals(0, imap.getMessages().length);
  }
}
