package gardevex.mail;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * This class represents a bodypart of an Email, or a structure of one.
 * 
 * 
 */
public abstract class EmailContent {

   /**
    * This is the disposition of the attachments. Valid values are
    * <strong>attachment</strong> (i.e. download as an attachment) and
    * <strong>inline</strong> (i.e. displayed as part of the MIME message).
    */
   private String _disposition;

   /**
    * This is the filename that the client uses to save the attachment as, if it
    * exists.
    */
   private String _filename;

   /**
    * This is the content identifier for content that is inline in an HTML
    * document, without surrounding angle brackets.
    */
   private String _contentID;

   /**
    * Constructor... which generally doesn't need to be called by the client
    * programmer.
    */
   public EmailContent() {
      _disposition = null;
      _filename = null;
      _contentID = null;
   }

   /**
    * Determines if the content should be displayed INLINE when looking at the
    * mail message
    */
   public boolean isInline() {
      return (_disposition != null && _disposition.equals(Part.INLINE));
   }

   /**
    * Determines if the content should be displayed as an attachment when
    * looking at the mail message.
    */
   public boolean isAttachment() {
      return (_disposition != null && _disposition.equals(Part.ATTACHMENT));
   }

   /**
    * Makes the content inline in the mail message.
    */
   public void makeInline() {
      _disposition = Part.INLINE;
   }

   /**
    * Makes the mail content an attachment.
    */
   public void makeAttachment() {
      _disposition = Part.ATTACHMENT;
   }

   /**
    * Erases any information about the disposition of the mail message.
    */
   public void noDisposition() {
      _disposition = null;
   }

   /**
    * This method returns the filename of the content, for instance "port.gif"
    * or "this.txt".
    * @return String
    */
   public String getFilename() {
      return _filename;
   }

   /**
    * This method assigns the filename of the content, for instance "port.gif"
    * or "this.txt".
    * @param s The filename to assign to this
    */
   public void setFilename(String s) {
      _filename = s;
   }

   /**
    * This method returns the Content-ID for in-line mail content.
    * 
    * @return String
    */
   String getContentId() {
      return _contentID;
   }

   /**
    * This method assigns the Content-ID for in-line mail content. This needs to
    * be unique to this content in the parent Multipart.
    * 
    * @param id The Content-ID to assign to this
    */
   void setContentId(String id) {
      _contentID = id;
   }

   /**
    * This method returns a J2EE object that describes the mail content.
    * Typically, this object is a Java Mail object such as a DataHandler, a
    * Multipart, or a MimeMessage.
    * 
    * @return the object that describes the contents of the email
    */
   abstract Object toJ2eeObject() throws MailException;

   /**
    * Returns the content type for MIME emails.
    * 
    * @return the MIME type of content in the email
    */
   public abstract String getContentType();

   /**
    * Attempts to find the content of a Part and to make it an instance of the
    * appropriate EmailContent derived class.
    * 
    * @param part is the mime part to parse as content
    * @return an EmailContent instance (of the correct derived type) that
    *         represents the content of the mail
    */
   public static EmailContent getInstance(Part part) throws MailException {

      try {
         EmailContent content = null;

         // If the content is text, then build the matching string content
         if (part.getContent() instanceof String) {
            content = StringContent.getStringContent(part);
         }

         // If the content is itself Multipart, build the multipart content
         // from its parts.
         else if (part.getContent() instanceof MimeMultipart) {
            MimeMultipart multi = (MimeMultipart) part.getContent();
            content = MultipartContent.getMultipartContent(multi);
         }

         // If the content is a mime message, then get the Email object
         // from
         // the message that it is in itself.
         else if (part.getContent() instanceof MimeMessage) {
            content = new Email((MimeMessage) part.getContent());
         }

         // If this a delivery status, treat the delivery status like text
         else if (part.getContentType().equals("message/delivery-status")) {

            StreamingContent sc = StreamingContent.getStreamingContent(part);
            content = new StringContent(sc.toString(), sc.getContentType());
         }

         // Otherwise, there is some other content that can be represented
         // by the getContent() object of the mime part.
         else if (part.getContent() instanceof InputStream) {
            content = StreamingContent.getStreamingContent(part);
         }

         // Any other kind of content is not supported.
         else {
            throw new MailException("Unknown content: mime-type is " + part.getContentType()
                     + " and getContent returns an " + "object of type " + part.getContent().getClass().getName());
         }

         // Now, attempts to assign the disposition and file name
         // post-mortem
         if (part.getDisposition() == null) {
            content.noDisposition();
         } else if (part.getDisposition().equals("inline")) {
            content.makeInline();
         } else if (part.getDisposition().equals("attachment")) {
            content.makeAttachment();
         }

         // Attempts to assign the fileName
         if (part.getFileName() != null) {
            content.setFilename(part.getFileName());
         }

         // The MimePart contains the Content-ID, this method also trims
         // the content ID if it is surrounded by angle brackets.
         if (part instanceof MimePart && ((MimePart) part).getContentID() != null) {

            String cid = ((MimePart) part).getContentID();
            if (cid.startsWith("<") && cid.endsWith(">")) {
               cid = cid.substring(1, cid.length() - 1);
            }
            content.setContentId(cid);
         }

         return content;
      } catch (IOException e) {
         throw new MailException(e.toString());
      }

      catch (MessagingException e) {
         throw new MailException(e);
      }
   }
}
