/*
 * Shared fixtures for the ecommerce tests. One builds a CreditCard with name, billing address,
 * number, type, expiry and an amount of 25.50. The other builds a CartItem with a fixed id, name
 * and price.
 */
package gardevex.ecommerce;

import gardevex.Money;

/** A filled card and cart items for the ecommerce tests. */
public class Cards
{
  public static CreditCard card(String number)
  {
    CreditCard cc = new CreditCard();
    cc.setName("Ann Lee");
    cc.getBillingAddress().setAddress1("1 Main St");
    cc.getBillingAddress().setCity("Springfield");
    cc.getBillingAddress().setState("IL");
    cc.getBillingAddress().setZip("62701");
    cc.setCardNumber(number);
    cc.setCardType(CreditCard.VISA);
    // Expiry is December two years after the current year, so the card is never expired whenever
    // the test runs.
    cc.setExpiration(12, new gardevex.DateUtility().get(java.util.Calendar.YEAR) + 2);
    cc.setAmount(new Money(25.5));
    return cc;
  }

  public static CartItem item(final int id, final String name, final double price)
  {
    // Each getPrice call returns a new Money built from the captured price.
    return new CartItem()
    {
      public String getName() { return name; }
      public int getId() { return id; }
      public Money getPrice() { return new Money(price); }
    };
  }
}
