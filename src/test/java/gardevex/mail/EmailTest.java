/*
 * Checks that Email content survives being composed, sent and read back. Emails are sent through
 * the in-process GreenMail server of the MailHost rule and fetched from its received messages.
 * Each received message is wrapped in a new Email, and the test checks that each part comes back
 * as the same content class. The tests also parse raw MIME text, and they rewrite image sources to
 * content ids and back inside Related content. The rule gives each test a fresh server, so indexes
 * of received messages start at 0 in every test.
 */
package gardevex.mail;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import gardevex.ui.UIImage;

public class EmailTest
{
  @Rule
  public MailHost host = new MailHost();

  /**
   * Waits up to 5000 ms until at least i + 1 messages have arrived, then wraps message i; the
   * index is zero based, so received(1) needs two deliveries.
   */
  private Email received(int i) throws Exception
  {
    assertTrue(host.mail.waitForIncomingEmail(5000, i + 1));
    return new Email(host.mail.getReceivedMessages()[i]);
  }

  @Test
  public void composeSendAndReadBack() throws Exception
  {
    // The accented letter and the euro sign only come back intact if the UTF-8 charset is carried
    // through sending, and the content type check below shows the charset parameter is kept.
    Email email = new Email(new PlainText("caf\u00e9 \u20ac", "UTF-8"));
    email.addFrom(new InternetAddress("shop@example.com"));
    email.addTo(new InternetAddress("ann@example.com"));
    email.addCc(new InternetAddress("bob@example.com"));
    email.setSubject("Your order");
    host.server().send(email);
    Email got = received(0);
    assertEquals("Your order", got.getSubject());
    assertEquals("caf\u00e9 \u20ac", got.getContent().toString());
    assertEquals("text/plain; charset=UTF-8", got.getContent().getContentType());

    // Three parts in a set order (alternative, attachment, inline image); the read-back checks
    // rely on the same order at indexes 0, 1 and 2.
    Mixed mixed = new Mixed();
    mixed.addPart(new Alternative(new PlainText("plain"), new HtmlContent("<p>html</p>")));
    StreamingContent file = new StreamingContent(new java.io.ByteArrayInputStream("a,b\n1,2\n".getBytes("UTF-8")), "text/csv");
    file.setFilename("data.csv");
    mixed.addAttachment(file);
    BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
    // A 4 by 3 image sent as GIF; decoding it again must give width 4.
    mixed.addInlinePart(new ImageContent(new UIImage(img), "image/gif"));
    Email multi = new Email(mixed);
    multi.addFrom(new InternetAddress("shop@example.com"));
    multi.addTo(new InternetAddress("ann@example.com"));
    host.server().send(multi);

    // Index 1 is the second message of this test, the multipart one.
    Mixed back = (Mixed) received(1).getContent();
    assertEquals(3, back.getParts().size());
    Alternative alt = (Alternative) back.getParts().get(0);
    assertEquals("plain", alt.getPlainAlternative().toString());
    assertEquals("<p>html</p>", alt.getHtmlAlternative().toString());
    StreamingContent csv = (StreamingContent) back.getParts().get(1);
    assertTrue(csv.isAttachment());
    assertEquals("data.csv", csv.getFilename());
    assertEquals("a,b\n1,2\n", new String(csv.toByteArray(), "UTF-8").replace("\r\n", "\n"));
    ImageContent gif = (ImageContent) back.getParts().get(2);
    assertTrue(gif.isInline());
    assertEquals(4, gif.toUIImage().toBufferedImage().getWidth());
  }

  @Test
  public void parseRawMime() throws Exception
  {
    Email email = Email.parseMessage("From: Ann <ann@example.com>\r\nTo: bob@example.com, cy@example.com\r\n"
      + "Cc: dee@example.com\r\nSubject: Hello\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nSee you.\r\n");
    assertEquals("Hello", email.getSubject());
    assertEquals("ann@example.com", ((InternetAddress) email.getFrom(0)).getAddress());
    assertEquals(2, email.getNumberTo());
    assertEquals("cy@example.com", ((InternetAddress) email.getTo(1)).getAddress());
    assertEquals(1, email.getNumberCc());
    assertTrue(email.getContent() instanceof PlainText);
    assertEquals("See you.", email.getContent().toString().trim());

    MimeMessage mm = email.toMimeMessage();
    assertTrue(EmailContent.getInstance(mm) instanceof PlainText);

    // The header uses a capitalised Charset name and a quoted value, while the expected content
    // type has a lower-case name and no quotes.
    Email notes = Email.parseMessage("From: ann@example.com\r\nSubject: Notes\r\nContent-Type: text/xml; Charset=\"utf-8\"\r\n\r\n<a/>\r\n");
    assertEquals("text/xml; charset=utf-8", notes.getContent().getContentType());
    StreamingContent csv = new StreamingContent("a,b", "text/csv");
    // Reading the text twice must give the same result both times, so toString must not use up the
    // content.
    assertEquals("a,b", csv.toString());
    assertEquals("a,b", csv.toString());
    try
    {
      // An Email with no content and no addresses must make toMimeMessage throw MailException.
      new Email().toMimeMessage();
      fail();
    }
    catch (MailException e) { }
  }

  @Test
  public void relatedImagesToCidsAndBack() throws Exception
  {
    Related related = new Related();
    HtmlContent html = new HtmlContent("<p><img src=\"/images/logo.gif\"><img src=\"http://x.example/a.gif\"></p>");
    related.addPart(html);
    ImageContent logo = new ImageContent(new UIImage(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)), "image/gif");
    logo.setFilename("logo.gif");
    related.addPart(logo);
    // Only the relative source whose file name matches the part's filename logo.gif becomes
    // cid:<content id>, and the http URL stays as it is; converting back gives the bare name
    // logo.gif, not the original /images/logo.gif path.
    related.convertImageNamesToCids();
    assertTrue(html.toString(), html.toString().contains("src=\"cid:" + logo.getContentId() + "\""));
    assertTrue(html.toString().contains("http://x.example/a.gif"));
    related.convertCidsToImageNames();
    assertTrue(html.toString(), html.toString().contains("src=\"logo.gif\""));
  }
}
