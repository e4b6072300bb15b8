package gardevex.ecommerce;

import static org.junit.Assert.*;

import org.junit.Test;

import gardevex.Requests;

/**
 * Tests two things on CreditCard. Its prompt must contain an input for every card and billing
 * field, prefilled with the card's values. A card built from request parameters must split the
 * name, map the type code, parse the expiry and mask the number.
 */
public class CreditCardTest
{
  @Test
  public void promptReadsBackFromTheRequest()
  {
    CreditCard filled = Cards.card("4111111111111111");
    String prompt = filled.getPrompt();
    for (String name : new String[] { "ccnum", "cctype", "expmonth", "expyear", "ccname", "_cc_address1", "_cc_city", "_cc_state", "_cc_zip" })
      assertTrue(name, prompt.contains("name='" + name + "'"));
    assertTrue(prompt.contains("value='Springfield'"));

    // A type code of "2" maps to MASTERCARD, and an address2 of one space reads back as null.
    CreditCard cc = new CreditCard(Requests.of("ccnum", "4111111111111111", "cctype", "2", "expmonth", "3", "expyear", "2031",
      "ccname", "Mary Ann Lee", "_cc_address1", "1 Main St", "_cc_address2", " ", "_cc_city", "Springfield", "_cc_state", "IL", "_cc_zip", "62701"));
    // The first word of ccname becomes the first name and the rest the last name.
    assertEquals("Mary", cc.getFirstName());
    assertEquals("Ann Lee", cc.getLastName());
    assertEquals(CreditCard.MASTERCARD, cc.getCardType());
    assertEquals(3, cc.getExpMonth());
    assertEquals(2031, cc.getExpYear());
    assertEquals("Springfield", cc.getBillingAddress().getCity());
    assertNull(cc.getBillingAddress().getAddress2());
    // All but the last four of the 16 digits are masked, giving 12 asterisks.
    assertEquals("************1111", cc.getMaskedCardNumber());
    cc.setExpiration(2, 28);
    // A two-digit year passed to setExpiration is widened to a full four-digit year.
    assertEquals(2028, cc.getExpYear());
  }
}
