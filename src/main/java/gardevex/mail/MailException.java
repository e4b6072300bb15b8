package gardevex.mail;

import javax.mail.MessagingException;

/**
 * This exception shields clients of the mail classes from the exceptions
 * thrown by the Java Mail API by wrapping them, or by carrying an
 * explanatory message.
 * 
 * 
 */
public class MailException extends Exception {

   /**
    * Constructs a MailException that wraps the MessagingException passed as the
    * argument.
    * 
    * @param e is the MessagingException to wrap
    */
   public MailException(MessagingException e) {
      // super(e) sets the cause and also takes the wrapped exception's toString as this message.
      super(e);
   }

   /**
    * Constructs a MailException with an explanatory message.
    * 
    * @param msg is the exception message
    */
   public MailException(String msg) {
      super(msg);
   }

   /**
    * If the exception was caused by a messaging exception, this method can be
    * used to retrieve it.
    * 
    * @return the MessagingException, or null if this is not the cause of the
    *         MailException
    */
   public MessagingException getMessagingException() {
      // Returns null for the message-only constructor, which sets no cause.
      return (MessagingException) getCause();
   }
}
