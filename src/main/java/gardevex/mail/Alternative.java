package gardevex.mail;

import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

/**
 * This class represents a mail object that consists of multiple parts, where
 * each part of the message is an alternative representation of the same
 * content. Typically, these differing details can be between a Java String,
 * HTML, or an image.
 * 
 */
public class Alternative extends MultipartContent {

   /**
    * Creates an Alternative object from a Multipart object that is
    * dissembled into its individual parts.
    * 
    * @param multi
    * @throws MailException
    */
   public Alternative(Multipart multi) throws MailException {
      super(multi);
   }

   /**
    * Constructs an empty Alternative instance. If the inheriting class
    * desire so, it can overload this constructor to add items during
    * the construction.
    */
   public Alternative() {
      super();
   }

   /**
    * Constructs an Alternative instance with two parts.
    * 
    * @param plain is the plain text alternative part.
    * @param html is the HTML alternative part
    */
   public Alternative(PlainText plain, HtmlContent html) {
      this();
      setPlainAlternative(plain);
      setHtmlAlternative(html);
   }

   /*
    * (non-Javadoc)
    * 
    * @see gardevex.mail.EmailContent#getContentType()
    */
   public String getContentType() {
      return "multipart/alternative";
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * gardevex.mail.MultipartContent#getMimeMultipartInstance()
    */
   MimeMultipart getMimeMultipartInstance() {
      return new MimeMultipart("alternative");
   }

   /**
    * This is a convenience method to retrieve the plain text alternative
    * representation in the multipart. Since there should only be one
    * alternative representation of this type, this getter should return the
    * content, or null if it does not exist.
    * 
    * @return the plain text alternative representation
    */
   public PlainText getPlainAlternative() {
      for (EmailContent part : getParts()) {
         if (part instanceof PlainText) {
            return (PlainText) part;
         }
      }
      return null;
   }

   /**
    * This is a convenience method to retrieve the HTML alternative
    * representation, if it exists.
    * 
    * @return the HTML alternative representation, if it exists, or null if it
    *         does not exist
    */
   public HtmlContent getHtmlAlternative() {
      for (EmailContent part : getParts()) {
         if (part instanceof HtmlContent) {
            return (HtmlContent) part;
         }
      }
      return null;
   }

   /**
    * This method sets a plain text version of the message. If a plain text
    * version of the alternatives already exist, it is replaced by this
    * presentation.
    * 
    * @param text is the plain text object to set the message to
    */
   public void setPlainAlternative(PlainText text) {
      addPart(text);
   }

   /**
    * This method sets an HTML version of the message. If an HTML version of the
    * alternatives already exist, it is replaced by this presentation.
    * 
    * @param html is the HTML object to set the alternative to
    */
   public void setHtmlAlternative(HtmlContent html) {
      addPart(html);
   }

   /*
    * (non-Javadoc)
    * 
    * @see gardevex.mail.MultipartContent#addPart(gardevex.mail.EmailContent)
    */
   public void addPart(final EmailContent content) {

      List<EmailContent> parts = getParts();
      for (int i = 0; i < parts.size(); i++) {
         if (getParts().get(i).getContentType().equals(content.getContentType())) {
            parts.set(i, content);
            return;
         }
      }

      // Special Case: The first alternative in the text should be PlainText,
      // followed by all successive alternatives.
      if (content instanceof PlainText && !parts.isEmpty()) {
         // Inserts the PlainText in front of the existing alternatives.
         parts.add(0, content);
      } else {
         super.addPart(content);
      }
   }
}
