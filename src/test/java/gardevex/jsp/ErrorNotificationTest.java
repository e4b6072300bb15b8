/*
 * Checks what happens when a shop action throws. The page shows the error text, the stack trace is
 * mailed to the administrator, and one page is sent. A second crash right after sends no further
 * mail and no further page.
 */
package gardevex.jsp;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ErrorNotificationTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    WebApp.start();
  }

  @Test
  public void handlerErrorMailedAndPagedOnceInTheInterval() throws Exception
  {
    WebApp.mail.mail.purgeEmailFromAllMailboxes();
    WebApp.Page page = WebApp.post("/shop", "action=crash&forward_url=done.jsp");
    assertTrue(page.body, page.body.contains("Our staff has been told."));
    assertTrue(WebApp.mail.mail.waitForIncomingEmail(5000, 1));
    javax.mail.internet.MimeMessage m = WebApp.mail.mail.getReceivedMessages()[0];
    assertEquals("Shop error", m.getSubject());
    // The recipient address is compared with its letter case kept.
    assertEquals("Admin@Example.com", m.getAllRecipients()[0].toString());
    assertTrue(m.getContent().toString().contains("java.lang.IllegalStateException: stock table locked"));
    assertEquals(1, TestPager.pages.size());
    assertTrue(TestPager.pages.get(0).startsWith("8005551234: Web error: java.lang.IllegalStateException"));

    page = WebApp.post("/shop", "action=crash&forward_url=done.jsp");
    assertTrue(page.body.contains("Our staff has been told."));
    // The wait gives a second mail time to arrive, if one were sent, before the mailbox is
    // counted.
    Thread.sleep(500);
    assertEquals(1, WebApp.mail.mail.getReceivedMessages().length);
    assertEquals(1, TestPager.pages.size());
  }
}
