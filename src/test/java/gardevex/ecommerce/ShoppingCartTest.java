package gardevex.ecommerce;

import static org.junit.Assert.*;

import org.junit.Test;

import gardevex.Money;

/**
 * Tests ShoppingCart totals. It checks quantities of repeated items, a default tax rate, tax rates
 * chosen by zip prefix, shipping priced per unit, removal by id and by index, and caller-supplied
 * handlers for tax and shipping.
 */
public class ShoppingCartTest
{
  @Test
  public void totalsWithTaxByZipPrefixAndShipping()
  {
    ShoppingCart cart = new ShoppingCart();
    CartItem pen = Cards.item(1, "Pen", 2.5), book = Cards.item(2, "Book", 10);
    cart.addItem(pen);
    cart.addItem(pen);
    cart.addItem(book);
    // Adding the same item twice counts as a quantity of 2.
    assertEquals(2, cart.getQuantity(pen));
    // 2 × 2.50 + 10 = 15.00. With no tax rate set, the tax is null and the total equals the
    // subtotal.
    assertEquals("$15.00", cart.getSubtotal().toString());
    assertNull(cart.getTax());
    assertEquals("$15.00", cart.getTotal().toString());

    cart.setTaxRate(0.05);
    cart.addTaxRate("62", 0.1);
    cart.addTaxRate("627", 0.08);
    cart.getShippingAddress().setZip("62701");
    // Zip 62701 matches both "62" and "627". The longer prefix wins: 15 × 0.08 = 1.20.
    assertEquals("$1.20", cart.getTax().toString());
    cart.addTaxRate("921", 0.0825);
    assertEquals("8.25%", cart.getTaxRateString("92101"));
    cart.getShippingAddress().setZip("90210");
    // Zip 90210 matches no prefix, so the default 5% applies: 15 × 0.05 = 0.75, and the total is
    // 15.75.
    assertEquals("$0.75", cart.getTax().toString());
    assertEquals("$15.75", cart.getTotal().toString());

    cart.addShippingRate(new Money(4));
    cart.addShippingRate(new Money(1));
    cart.setQuantity(pen, 1);
    cart.addItem(Cards.item(3, "Cup", 3));
    // The first rate prices the first unit and the second each further unit. One pen, one book and
    // one cup make 3 units: 4 + 1 + 1 = 6.00.
    assertEquals("$6.00", cart.getShipping().toString());
    cart.setQuantity(pen, 3);
    // Three pens make 5 units: 4 + 4 × 1 = 8.00.
    assertEquals("$8.00", cart.getShipping().toString());
    cart.removeItemById(3);
    // After the cup is removed by id, index 0 is the pen line, so only the book remains.
    cart.removeItem(0);
    assertEquals(1, cart.getNumberOfItems());
    assertEquals("$10.00", cart.getSubtotal().toString());
  }

  @Test
  public void callersHandlersTakePrecedence()
  {
    ShoppingCart cart = new ShoppingCart();
    cart.addItem(Cards.item(1, "Pen", 2.5));
    cart.setTaxRate(0.5);
    cart.addShippingRate(new Money(4));
    cart.setTaxHandler(c -> new Money(0.1));
    cart.setShippingHandler(c -> new Money(9));
    // The handlers replace the rate-based results: the tax is 0.10 instead of 2.50 × 0.5, and the
    // shipping is 9 instead of 4.
    assertEquals("$0.10", cart.getTax().toString());
    assertEquals("$9.00", cart.getShipping().toString());
    cart.setTaxHandler(c -> null);
    // A tax handler that returns null falls back to the rate: 2.50 × 0.5 = 1.25.
    assertEquals("$1.25", cart.getTax().toString());
  }
}
