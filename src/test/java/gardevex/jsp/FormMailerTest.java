/*
 * Posts forms to /formmail in the embedded web app and reads the message it mails through
 * GreenMail. Fields with a leading underscore steer the mail: recipient, sender, subject, server,
 * forward and error pages, field order, groups, labels, and text chosen by true or false values.
 * The other fields make up the body. Further tests cover a multipart post with a file, an
 * unaccepted recipient, a missing recipient, and forwards that are refused or redirected.
 */
package gardevex.jsp;

import static org.junit.Assert.*;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormMailerTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    WebApp.start();
  }

  @Before
  public void empty() throws Exception
  {
    // Emptying the mailboxes before each test lets mailed() read that test's message at index 0.
    WebApp.mail.mail.purgeEmailFromAllMailboxes();
  }

  private static String mailed() throws Exception
  {
    assertTrue(WebApp.mail.mail.waitForIncomingEmail(5000, 1));
    MimeMessage m = WebApp.mail.mail.getReceivedMessages()[0];
    // CRLF line ends are folded to LF so that bodies compare against plain newlines.
    return m.getSubject() + "\n" + m.getContent().toString().replace("\r\n", "\n");
  }

  @Test
  public void formFieldsMailedInOrderAndBrowserForwarded() throws Exception
  {
    WebApp.Page page = WebApp.post("/formmail", "_to=ann@example.com&_from=site@example.com&_subject=Order&_server=127.0.0.1"
      + "&_forward=done.jsp&_top_message=New+order&_bottom_message=Bye&_order=city,customer"
      + "&name=Bob&_group_customer=name,email&email=bob@example.com&color=red&_alt_color=Colour&city=Oslo"
      + "&gift=true&_true_gift=Wrap+it&_false_news=No+newsletter");
    assertEquals(200, page.status);
    assertTrue(page.body, page.body.startsWith("done"));
    // _order puts city first and then the customer group, which prints name and email together.
    // _alt_color relabels color. gift=true prints its _true_ text, and news, absent from the form,
    // prints its _false_ text. Blank lines separate the blocks between the top and bottom
    // messages.
    assertEquals("Order\nNew order\n\ncity: Oslo\n\nname: Bob\nemail: bob@example.com\n\nColour: red\n\nWrap it\n\nNo newsletter\n\nBye",
      mailed());
  }

  @Test
  public void multipartPostWithAFile() throws Exception
  {
    WebApp.Page page = WebApp.request("/formmail", Forms.TYPE, Forms.multipart("_to=ann@example.com", "_from=site@example.com",
      "_server=127.0.0.1", "_forward=done.jsp", "name=Bob", "resume;cv.txt;text/plain=ten years"));
    assertEquals(200, page.status);
    String mail = mailed();
    assertTrue(mail, mail.contains("name: Bob") && mail.contains("resume: ten years"));
  }

  @Test
  public void onlyTheSitesServerRecipientsAndPages() throws Exception
  {
    // Although _server names another host, the message still reaches the local mail host, and
    // smoking=yes selects its _true_ text.
    WebApp.Page page = WebApp.post("/formmail", "_to=ann@example.com&_server=mail.invalid&_forward=done.jsp"
      + "&smoking=yes&_true_smoking=I+smoke&_false_smoking=I+do+not+smoke");
    assertTrue(page.body, page.body.startsWith("done"));
    String smoking = mailed();
    assertTrue(smoking, smoking.contains("I smoke"));

    WebApp.mail.mail.purgeEmailFromAllMailboxes();
    // _error decodes to done.jsp?n=error, and this recipient sends the browser there without
    // mailing anything.
    page = WebApp.post("/formmail", "_to=eve@example.org&_forward=done.jsp&_error=done.jsp%3Fn%3Derror&name=Bob");
    assertTrue(page.body, page.body.startsWith("done error"));
    assertEquals(0, WebApp.mail.mail.getReceivedMessages().length);

    // Forwards into WEB-INF or to another host get 403, while an absolute URL on this site is
    // answered with a 302 redirect to that same URL.
    assertEquals(403, WebApp.post("/formmail", "_to=ann@example.com&_forward=WEB-INF/web.xml&name=Bob").status);
    assertEquals(403, WebApp.post("/formmail", "_to=ann@example.com&_forward=http://elsewhere.example/&name=Bob").status);
    String done = "http://127.0.0.1:" + WebApp.port + "/app/done.jsp";
    page = WebApp.post("/formmail", "_to=ann@example.com&_forward=" + done + "&name=Bob");
    assertEquals(302, page.status);
    assertEquals(done, page.location);
  }

  @Test
  public void formWithoutRecipientEndsOnTheErrorPath() throws Exception
  {
    // Without _to the servlet takes the error path, and the page it shows names an exception.
    WebApp.Page page = WebApp.post("/formmail", "_from=site@example.com&_server=127.0.0.1&_forward=done.jsp&_error=done.jsp%3Fn%3Derror&name=Bob");
    assertTrue(page.body, page.body.startsWith("done error") && page.body.contains("Exception"));
    assertEquals(0, WebApp.mail.mail.getReceivedMessages().length);
  }
}
