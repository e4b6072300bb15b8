package gardevex.jsp;

import java.util.List;
import java.util.Vector;

import gardevex.mail.EmailAddress;
import gardevex.mail.MailServer;
import gardevex.sms.SMSProvider;

/** A caller's pager provider, named in notify.xml: it keeps the pages it is asked to send. */
public class TestPager implements SMSProvider
{
  /**
   * The provider is built by the web app, not the test, so the pages it sends are kept in a static
   * list. Vector keeps adds from request threads synchronized.
   */
  static List<String> pages = new Vector<String>();

  public void sendPage(MailServer server, String pagerId, EmailAddress from, String subject, String body)
  {
    pages.add(pagerId + ": " + subject + ": " + body);
  }

  public String getName()
  {
    return "test pager";
  }
}
