/*
 * Checks phone number clean-up and formatting: a leading 1 and dots or dashes give the (800)
 * 555-1234 form, an extension is kept, and text too short to be a number is returned as it is.
 */
package gardevex;

import static org.junit.Assert.*;

import org.junit.Test;

public class PhoneNumberTest
{
  @Test
  public void normaliseFormatCompare()
  {
    assertEquals("(800) 555-1234", PhoneNumber.americanize("1-800-555-1234"));
    assertEquals("(800) 555-1234 x12", PhoneNumber.americanize("800.555.1234 x12"));
    assertEquals("12", PhoneNumber.americanize("12"));
    PhoneNumber p = new PhoneNumber("(800) 555-1234");
    assertEquals("800-555-1234", p.toStringDashes());
    // Letters become their keypad digits, and the leading 1 is kept here.
    assertEquals("18003569377", new PhoneNumber("1-800-FLOWERS").getNumbersOnly());
    // A number without an area code equals one with it when the other seven digits match, and an
    // empty number equals neither way round.
    assertEquals(new PhoneNumber("555-1234"), p);
    assertNotEquals(new PhoneNumber("555-9999"), p);
    assertNotEquals(new PhoneNumber(), p);
    assertNotEquals(p, new PhoneNumber());
  }

  @Test
  public void storeModes()
  {
    PhoneNumber p = new PhoneNumber("800.555.1234");
    // Until a store mode is chosen, the database value is the text as given; each store method
    // returns the number so calls chain, and an empty number stores null.
    assertEquals("800.555.1234", p.getDatabaseValue());
    assertEquals("8005551234", p.storeNumbersOnly().getDatabaseValue());
    assertEquals("(800) 555-1234", p.storeAmerican().getDatabaseValue());
    assertEquals("800-555-1234", new PhoneNumber("(800) 555-1234").storeWithDashes().getDatabaseValue());
    assertNull(new PhoneNumber().storeAmerican().getDatabaseValue());
    assertNull(new PhoneNumber().storeWithDashes().getDatabaseValue());
  }
}
