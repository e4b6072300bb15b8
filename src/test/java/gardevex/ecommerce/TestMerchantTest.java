/*
 * Tests how TestMerchant turns a card number into an outcome. The last digit of the number selects
 * the result: an approval with a six-character authorization code, a credit-limit decline, an
 * unexpected response, a TransactionException that is not a decline, or an IOException. A missing
 * number or a past expiration date is refused.
 */
package gardevex.ecommerce;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class TestMerchantTest
{
  @Test
  public void lastDigitPicksTheOutcome() throws Exception
  {
    TestMerchant merchant = new TestMerchant();
    assertEquals(6, merchant.process(Cards.card("4111111111111111")).getAuthorizationCode().length());
    try { merchant.process(Cards.card("4111111111111114")); fail(); } catch (DeclinedException e) { assertEquals("Your credit limit has been reached.", e.getReason()); }
    try { merchant.process(Cards.card("4111111111111117")); fail(); } catch (UnexpectedResponseException e) { }
    // This passes only for a TransactionException that is not a DeclinedException, so a decline
    // here would fail the assertion.
    try { merchant.process(Cards.card("4111111111111118")); fail(); } catch (TransactionException e) { assertFalse(e instanceof DeclinedException); }
    try { merchant.process(Cards.card("4111111111111119")); fail(); } catch (IOException e) { }
  }

  @Test
  public void missingDataAndExpiredCardsRefused() throws Exception
  {
    CreditCard noNumber = Cards.card(null);
    try { new TestMerchant().process(noNumber); fail(); } catch (TransactionException e) { assertEquals("Missing the credit card number", e.getMessage()); }
    CreditCard expired = Cards.card("4111111111111111");
    // The number ends in 1, which on its own is approved, so this decline can only come from the
    // expiration date.
    expired.setExpiration(1, 2001);
    try { new TestMerchant().process(expired); fail(); } catch (DeclinedException e) { assertTrue(e.getMessage().contains("has passed")); }
  }
}
