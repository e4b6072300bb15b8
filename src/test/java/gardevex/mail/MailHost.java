package gardevex.mail;

import org.junit.rules.ExternalResource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * GreenMail with SMTP, POP3 and IMAP on free loopback ports (SMTP on the
 * given port if one is named), and the user ann@example.com, login ann,
 * password secret.
 */
public class MailHost extends ExternalResource
{
  public GreenMail mail;
  private final int _smtpPort;

  public MailHost()
  {
    this(0);
  }

  public MailHost(int smtpPort)
  {
    _smtpPort = smtpPort;
  }

  /**
   * Runs before each test when used as a rule. WebApp calls it directly once for the whole run.
   */
  @Override
  public void before()
  {
    // Port 0 gives each service a free port. Only SMTP may be fixed, as the web app needs port 25.
    mail = new GreenMail(new ServerSetup[] {
      new ServerSetup(_smtpPort, "127.0.0.1", "smtp"),
      new ServerSetup(0, "127.0.0.1", "pop3"),
      new ServerSetup(0, "127.0.0.1", "imap") });
    mail.start();
    mail.setUser("ann@example.com", "ann", "secret");
  }

  @Override
  public void after()
  {
    mail.stop();
  }

  public int smtp()
  {
    return mail.getSmtp().getPort();
  }

  public MailServer server()
  {
    MailServer server = new MailServer("127.0.0.1");
    server.setOutgoingPort(smtp());
    return server;
  }

  public AuthenticatedMailServer authenticated()
  {
    AuthenticatedMailServer server = new AuthenticatedMailServer("127.0.0.1", "ann", "secret");
    server.setOutgoingPort(smtp());
    server.setIncomingPort(mail.getPop3().getPort());
    return server;
  }
}
