/*
 * Checks EmailAddress.isValid against one good address and several malformed ones, null included.
 * It also checks the name-plus-address form of toString. Finally it checks that the constructor
 * throws InvalidEmailAddressException for an address without a top-level domain.
 */
package gardevex.mail;

import static org.junit.Assert.*;

import org.junit.Test;

public class EmailAddressTest
{
  @Test
  public void validation() throws Exception
  {
    assertTrue(EmailAddress.isValid("ann.lee@mail.example.com"));
    // Doubled at signs or dots, an empty local part and a one-letter top-level domain all fail.
    for (String bad : new String[] { null, "ann", "@example.com", "ann@@example.com", "ann@.com", "ann@example.c", "ann@example..com" })
      assertFalse(bad, EmailAddress.isValid(bad));
    assertEquals("Ann <ann@example.com>", new EmailAddress("ann@example.com", "Ann").toString());
    try
    {
      new EmailAddress("ann@example");
      fail();
    }
    catch (InvalidEmailAddressException e) { }
  }
}
