/*
 * Sends buyer and seller notifications through the mail rule's server and checks both messages in
 * two rounds. The first round is an approved transaction with a masked card number and an
 * authorization code. The second is a failed one, a null transaction, with masking turned off. In
 * each round the buyer's message is read at index 0 and the seller's at index 1.
 */
package gardevex.ecommerce;

import static org.junit.Assert.*;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import gardevex.mail.MailHost;

public class TransactionNotificationTest
{
  @Rule
  public MailHost host = new MailHost();

  @Test
  public void buyerAndSellerConfirmations() throws Exception
  {
    ShoppingCart cart = new ShoppingCart();
    cart.setName("Ann Lee");
    cart.setEmail("ann@example.com");
    cart.addItem(Cards.item(1, "Blue Pen", 2.5));
    CreditCard cc = Cards.card("4111111111111111");

    TransactionNotification tn = new TransactionNotification();
    tn.setMailServer(host.server());
    tn.setCompany("Pen Shop");
    tn.setSellerName("Sales");
    tn.setSellerEmail("sales@example.com");
    tn.sendNotifications(cart, cc, new TestMerchant().process(cc));
    // Waits up to five seconds for both messages before any of them is read.
    assertTrue(host.mail.waitForIncomingEmail(5000, 2));
    MimeMessage[] got = host.mail.getReceivedMessages();
    String buyer = (String) got[0].getContent(), seller = (String) got[1].getContent();
    assertEquals("Thank you for your order", got[0].getSubject());
    assertEquals("ann@example.com", got[0].getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
    assertTrue(got[0].getFrom()[0].toString().startsWith("Pen Shop"));
    assertTrue(buyer.contains(tn.getBuyerHeader()) && buyer.contains("Blue Pen") && buyer.contains("************1111"));
    assertTrue(buyer.contains("Authorization code: "));
    assertEquals("Purchase notification", got[1].getSubject());
    assertTrue(got[1].getAllRecipients()[0].toString().contains("sales@example.com"));
    // A masked number keeps only its last four digits, and the full number must not appear
    // anywhere in the seller's copy.
    assertTrue(seller.contains(tn.getSellerHeader()) && seller.contains("************1111") && !seller.contains("4111111111111111"));

    // Purging the mailboxes keeps indices 0 and 1 pointing at the second round's messages.
    host.mail.purgeEmailFromAllMailboxes();
    tn.setMaskCardNumber(false);
    // A null transaction selects the failed headers and leaves the authorization code out of both
    // messages.
    tn.sendNotifications(cart, cc, null);
    assertTrue(host.mail.waitForIncomingEmail(5000, 2));
    got = host.mail.getReceivedMessages();
    assertTrue(((String) got[0].getContent()).contains(tn.getBuyerHeaderFailed()));
    seller = (String) got[1].getContent();
    assertTrue(seller.contains(tn.getSellerHeaderFailed()) && seller.contains("4111111111111111"));
    assertFalse(seller.contains("Authorization code"));
  }
}
