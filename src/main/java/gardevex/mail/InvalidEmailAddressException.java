package gardevex.mail;

/**
 * This exception is thrown when a user specifies an email address that is not
 * properly formatted.
 * 
 * 
 */
public class InvalidEmailAddressException extends MailException {

   /**
    * Constructs an InvalidEmailAddressException with an explanatory message.
    * 
    * @param address is a string description of the email address that is not
    *        properly formatted
    */
   public InvalidEmailAddressException(String address) {
      super(address);
   }
}
