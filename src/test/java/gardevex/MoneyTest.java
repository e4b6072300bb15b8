/*
 * Checks that amounts are kept in cents: 12.345 rounds to $12.35, and a negative amount prints
 * with a leading "- ".
 */
package gardevex;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoneyTest
{
  @Test
  public void arithmeticAndFormattingInCents()
  {
    assertEquals("$12.35", new Money(12.345).toString());
    assertEquals("- $5.00", new Money(-5).toString());
    assertEquals(725, new Money("$7.25").getCents());
    Money m = new Money(10).add(new Money(2.5)).subtract(new Money(0.5));
    assertEquals("$12.00", m.toString());
    assertEquals("$36.00", m.multiply(3).toString());
    // $12.00 holds only if multiply(3) above changed m itself to $36.00, so the arithmetic works
    // in place: 10 + 2.5 - 0.5 = 12, times 3, divided by 3.
    assertEquals("$12.00", m.divide(3).toString());
    // Amounts equal in cents hash and compare alike, whether built from a number or from text.
    assertEquals(1, new java.util.HashSet<Money>(java.util.Arrays.asList(new Money(5), new Money("$5.00"))).size());
  }

  @Test
  public void getStringHasNoExponent()
  {
    // Ten million prints in full digits, not in exponent form.
    assertEquals("$10000000.00", Money.getString(1e7));
    assertEquals("$0.50", Money.getString(0.5));
  }
}
