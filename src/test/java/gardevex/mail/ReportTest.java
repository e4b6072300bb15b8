/*
 * Sends a delivery status report that carries a human-readable text, machine-readable status
 * fields and the original email. It then reads the report back from GreenMail and checks that the
 * status text and the original message's subject and recipient survived.
 */
package gardevex.mail;

import static org.junit.Assert.*;

import javax.mail.internet.InternetAddress;

import org.junit.Rule;
import org.junit.Test;

public class ReportTest
{
  @Rule
  public MailHost host = new MailHost();

  @Test
  public void deliveryStatusReportSentAndReadBack() throws Exception
  {
    Email original = MailServerTest.email("gone@example.com", "lost");
    // A per-message field, a blank line, then per-recipient fields; only the Status line is
    // checked after the round trip.
    String dsn = "Reporting-MTA: dns; mail.example.com\r\n\r\nFinal-Recipient: rfc822; gone@example.com\r\nAction: failed\r\nStatus: 5.1.1\r\n";
    Email bounce = new Email(new Report("Your mail could not be delivered.", dsn, original));
    bounce.addFrom(new InternetAddress("postmaster@example.com"));
    bounce.addTo(new InternetAddress("ann@example.com"));
    bounce.setSubject("Undeliverable");
    host.server().send(bounce);
    assertTrue(host.mail.waitForIncomingEmail(5000, 1));

    // The bounce is the only message received, so it is at index 0, and its content must come back
    // as a Report.
    Report back = (Report) new Email(host.mail.getReceivedMessages()[0]).getContent();
    assertTrue(back.getDeliveryStatus(), back.getDeliveryStatus().contains("Status: 5.1.1"));
    assertEquals("lost", back.getOriginalMessage().getSubject());
    assertEquals("gone@example.com", back.getOriginalMessage().getTo(0).toString());
  }
}
