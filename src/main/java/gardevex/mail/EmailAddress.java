package gardevex.mail;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class EmailAddress extends InternetAddress
{
   /**
    * Constructs an EmailAddress given a string representing the email address.
    * 
    * @param address is the email address string to parse into an
    *        InternetAddress
    * 
    * @throws InvalidEmailAddressException if the email is malformed
    */
   public EmailAddress(String address) throws InvalidEmailAddressException
   {
      if( !isValid(address) )
      {
         throw new InvalidEmailAddressException(address);
      }

      setAddress(address);
   }

   /**
    * Constructs an EmailAddress given a string representing the email address
    * and the personal name.
    * 
    * @param address is the email address string to parse to an
    *        InternetAddress
    * 
    * @param personal is the "John Doe" part of the InternetAddress.
    * 
    * @throws InvalidEmailAddressException if the email is malformed
    */
   public EmailAddress(String address, String personal) throws InvalidEmailAddressException
   {
      this(address);

      try
      {
         setPersonal(personal);
      }
      catch (UnsupportedEncodingException e)
      {
      }
   }

   /**
    * Tests the if the address is a valid Internet Email Address. The following
    * is a quick list of rules for validating a properly formatted Internet
    * email address:
    * <ol>
    * <li>Determine if the email address contains an @ symbol.</li>
    * <li>Determine if the email contains a period . in the domain (but on the
    * right to the @).</li>
    * <li>Ensure there is only ONE @ symbol in the address.</li>
    * <li>Ensure the @ symbol isn't the first character.</li>
    * <li>Make sure there is at least one character between the @ symbol and the
    * period.</li>
    * <li>Make sure there are at least two characters after the last period.</li>
    * <li>Make sure the last period does not directly follow the first period
    * of the domain.</li>
    * </ol>
    * 
    * @param email is the string that represents the email address
    * @return true if the email address is valid by the above sense, or false if
    *         it is not.
    */
   public static boolean isValid(String email)
   {
      if( email == null )
      {
         return false;
      }

      // See if the MIME implementation can parse the email
      try
      {
         new InternetAddress(email);
      }
      catch (AddressException a)
      {
         return false;
      }

      // Now, apply the syntax rules on the email

      // Determines if the email address contains an @ symbol
      int at = email.indexOf("@");
      if( at == -1 )
      {
         return false;
      }

      // Determines if the domain (after the @) contains a dot
      int dot = email.indexOf(".", at);
      if( dot == -1 )
      {
         return false;
      }

      // Checks the last dot symbol
      int lastDot = email.lastIndexOf(".");

      // Do not allow any within-name @ symbols, i.e only one @ symbol
      if( email.lastIndexOf("@") != at )
      {
         return false;
      }

      // The @ symbol may not be the first character
      if( at < 1 )
      {
         return false;
      }

      // There has to be at least one letter between the @ and the dot
      if( dot - at == 1 )
      {
         return false;
      }

      // At least two letters after the last dot, for instance hh.hh.x
      // is not valid, while hh.hh.xx is.
      if( email.length() - lastDot <= 2 )
      {
         return false;
      }

      // The last dot may not directly follow the first dot of the domain
      if( lastDot - dot == 1 )
      {
         return false;
      }

      return true;
   }
}
