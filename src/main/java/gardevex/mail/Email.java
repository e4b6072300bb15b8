package gardevex.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import gardevex.DateUtility;

/**
 * <p>
 * This class represents an email message: its sender, recipients, subject and
 * content. It can be built locally and converted to a MIME message, or
 * constructed from an existing MIME message, for instance one retrieved with
 * an AuthenticatedMailServer.
 * </p>
 * <p>
 * Use getContent() to retrieve the EmailContent that represents the message
 * body of the mail message.
 * </p>
 * 
 */
public class Email extends EmailContent {

   // Most of the data represented in this class was taken from the
   // Message class.

   /**
    * The sender of the message.
    */
   private List<Address> _from;

   /**
    * The message's primary recipient(s).
    */
   private List<Address> _to;

   /**
    * The message's CC'd recipient(s).
    */
   private List<Address> _cc;

   /**
    * The message's BCC'd recipient(s).
    */
   private List<Address> _bcc;

   /**
    * The address(es) replies to the message should be sent to.
    */
   private List<Address> _replyTo;

   /**
    * The subject/title of the message that the client will see in his/her mail
    * client's preferred folder view.
    */
   private String _subject;

   /**
    * The content of the email.
    */
   private EmailContent _content;

   /**
    * This is a reference to the underlying MimeMessage. This will be null if
    * the message was constructed locally and has not yet been converted to a
    * MimeMessage.
    */
   private MimeMessage _message;

   /**
    * Constructs an Email that has no members.
    */
   public Email() {
      // The cast selects the EmailContent constructor. A bare null would be ambiguous against
      // Email(MimeMessage).
      this((EmailContent) null);
   }

   /**
    * Assigns the contents of the Email to those specified in the EmailContent
    * object.
    * 
    * @param content describes the objects this mail object represents
    */
   public Email(EmailContent content) {

      _from = new Vector<Address>();
      _to = new Vector<Address>();
      _cc = new Vector<Address>();
      _bcc = new Vector<Address>();
      _replyTo = new Vector<Address>();
      // The subject starts empty rather than null, but a message read from a server may still set
      // it to null.
      _subject = "";

      // Content may stay null until setContent is called. toMimeMessage refuses to convert without
      // it.
      _content = content;
      _message = null;
   }

   /**
    * Constructs an Email object from an existing class that represents an
    * existing message, presumably residing on a server somewhere.
    * 
    * @param message the message to interrogate for member initialization
    * @throws MailException
    */
   public Email(MimeMessage message) throws MailException {

      // Starts from empty lists, so each header below only adds to them.
      this();
      try {
         // getRecipients returns null, not an empty array, when a header is absent, hence the null
         // checks.
         Address[] from = message.getFrom();
         Address[] to = message.getRecipients(MimeMessage.RecipientType.TO);
         Address[] cc = message.getRecipients(MimeMessage.RecipientType.CC);
         Address[] bcc = message.getRecipients(MimeMessage.RecipientType.BCC);
         // MimeMessage.getReplyTo falls back to the From addresses when there is no Reply-To
         // header. So _replyTo may repeat _from, and it is later written back as an explicit
         // Reply-To.
         Address[] replyTo = message.getReplyTo();

         if (from != null) {
            _from.addAll(Arrays.asList(from));
         }

         if (to != null) {
            _to.addAll(Arrays.asList(to));
         }
         if (cc != null) {
            _cc.addAll(Arrays.asList(cc));
         }
         if (bcc != null) {
            _bcc.addAll(Arrays.asList(bcc));
         }

         if (replyTo != null) {
            _replyTo.addAll(Arrays.asList(replyTo));
         }

         // This is null when the message has no Subject header. toMimeMessage then removes the
         // header.
         _subject = message.getSubject();
         _content = EmailContent.getInstance(message);
         // Keeping the original lets toMimeMessage update it in place and lets the time getters
         // read its dates.
         _message = message;

      } catch (MessagingException e) {
         throw new MailException(e);
      }
   }

   /**
    * Assigns the value of this email based on a string message (presumably in
    * the MIME protocol).
    * 
    * @param msg is the string representation of the Email object
    * @return an Email object parsed from the string msg
    * @throws MailException if a problem occurs parsing the message as an email
    */
   public static Email parseMessage(String msg) throws MailException {

      try {
         // The string is encoded as UTF-8 before parsing. A null msg throws NullPointerException.
         InputStream instream = new ByteArrayInputStream(msg.getBytes("UTF-8"));
         // Uses the JVM-wide default session, so properties given to that session elsewhere apply
         // here too.
         MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties(), null), instream);
         return new Email(message);
      } catch (MessagingException e) {
         throw new MailException(e);
      } catch (UnsupportedEncodingException e) {
         throw new MailException("UTF-8 not supported");
      }
   }

   /**
    * Retrieves a generic EmailContent class that represents the content of the
    * mail.
    * 
    * @return an EmailContent that represents the email content
    */
   public EmailContent getContent() {
      return _content;
   }

   /**
    * Assigns a content object for the email.
    * 
    * @param content is the content to assign the email.
    */
   public void setContent(EmailContent content) {
      _content = content;
   }

   /*
    * (non-Javadoc)
    * 
    * @see gardevex.mail.EmailContent#toJ2eeObject()
    */
   Object toJ2eeObject() throws MailException {
      return toMimeMessage();
   }

   /*
    * (non-Javadoc)
    * 
    * @see gardevex.mail.EmailContent#getContentType()
    */
   public String getContentType() {
      return "message/rfc822";
   }

   /**
    * Clears the "From" addresses from the object.
    * 
    * @throws MailException if an error occurs
    */
   public void clearFrom() throws MailException {
      // Only the local list is replaced. An existing MimeMessage keeps its old From until
      // toMimeMessage runs again.
      _from = new Vector<Address>();
   }

   public void clearTo() throws MailException {
      _to = new Vector<Address>();
   }

   /**
    * Clear the "CC" recipients from the object.
    * 
    * @throws MailException if an error occurs
    */
   public void clearCC() throws MailException {
      _cc = new Vector<Address>();
   }

   public void clearBCC() throws MailException {
      _bcc = new Vector<Address>();
   }

   /**
    * Clears all the recipients from the mail object (To, CC, and BCC).
    * 
    * @throws MailException if an error occurs
    */
   public void clearRecipients() throws MailException {
      clearTo();
      clearCC();
      clearBCC();
   }

   /**
    * Determines the total number of From: addresses for this object.
    * 
    * @return the number of <code>From:</code> addresses for the object
    */
   public int getNumberFrom() {
      return _from.size();
   }

   /**
    * Retrieves the specified From: address
    * 
    * @param i is the index of the From: address (i.e. 0 for the first address,
    *        1 for the second address, ...). If i is out of range, an
    *        ArrayIndexOutOfBoundsException will be thrown
    * @return the specified From: address
    */
   public Address getFrom(int i) {
      return _from.get(i);
   }

   /**
    * Adds a From: address.
    * 
    * @param address is the member of the From: email address that created the
    *        email
    */
   public void addFrom(Address address) {
      // Unlike the To, CC, BCC and Reply-To adders, this accepts any Address type.
      _from.add(address);
   }

   /**
    * Returns the number of recipients the email is sent to.
    * 
    * @return the number of recipients the email is sent to
    */
   public int getNumberTo() {
      return _to.size();
   }

   /**
    * Retrieves the specified To: address.
    * 
    * @param i is the index in the To: addresses in which to retrieve
    * @return the specified To: address
    */
   public Address getTo(int i) {
      return _to.get(i);
   }

   /**
    * Adds a recipient address.
    * 
    * @param address is the recipient address for the message
    */
   public void addTo(InternetAddress address) {
      _to.add(address);
   }

   /**
    * Retrieves the number of CC'd recipients.
    * 
    * @return the number of CC'd recipients
    */
   public int getNumberCc() {
      return _cc.size();
   }

   /**
    * Retrieves the specified CC'd recipient.
    * 
    * @param i is the index in the CC'd addresses of the recipient to retrieve
    * @return the specified CC'd recipient address
    */
   public Address getCc(int i) {
      return _cc.get(i);
   }

   /**
    * Adds a CC'd recipient address.
    * 
    * @param address is the recipient's address to add.
    */
   public void addCc(InternetAddress address) {
      _cc.add(address);
   }

   /**
    * Retrieves the number of BCC'd recipients.
    * 
    * @return the number of recipients of a blind carbon copy of the mail
    */
   public int getNumberBcc() {
      return _bcc.size();
   }

   /**
    * Retrieves the specified BCC'd recipient.
    * 
    * @param i is the index of the recipient to query.
    * @return the specified BCC'd recipient
    */
   public Address getBcc(int i) {
      return _bcc.get(i);
   }

   /**
    * Adds a BCC'd recipient.
    * 
    * @param address is the BCC'd recipient to add
    */
   public void addBcc(InternetAddress address) {
      _bcc.add(address);
   }

   /**
    * Retrieves the number of Reply-To: addresses. This mechanism is typically
    * used for the person (or entity) that receives all mail and sends out the
    * email from their list server or from a mail forwarder.
    * 
    * @return the number of Reply-To: addresses
    */
   public int getNumberReplyTo() {
      return _replyTo.size();
   }

   /**
    * Retrieves the specified Reply-To: address. The index indicates the
    * Reply-To's in the order in which they are specified.
    * 
    * @param i is the index of the Reply-To to retrieve
    * @return the specified Reply-To: address
    */
   public Address getReplyTo(int i) {
      return _replyTo.get(i);
   }

   /**
    * Adds a Reply-To address.
    * 
    * @param address is the Reply-To address to add
    */
   public void addReplyTo(InternetAddress address) {
      _replyTo.add(address);
   }

   /**
    * Retrieves the subject/title of the email.
    * 
    * @return the subject of the email
    */
   public String getSubject() {
      return _subject;
   }

   /**
    * Assigns the subject of the email.
    * 
    * @param subj is the email's subject
    */
   public void setSubject(String subj) {
      _subject = subj;
   }

   /**
    * Determines the time the message was sent. If there is any problem parsing
    * the time from the email, this method will return null.
    * 
    * @return the time that the email was sent
    */
   public DateUtility getTimeSent() {

      // Only a message read through the constructor, or already converted with toMimeMessage, has
      // dates to report. A locally built Email returns null until then.
      if (_message == null) {
         return null;
      }

      try {
         return new DateUtility(_message.getSentDate());
      } catch (MessagingException e) {
         return null;
      }
   }

   /**
    * Determines the time the message was received at the server. If there is
    * any problem parsing the time from the email, this method will return null.
    * 
    * @return the time that the email was received at the server
    */
   public DateUtility getTimeReceived() {

      if (_message == null) {
         return null;
      }

      try {
         return new DateUtility(_message.getReceivedDate());
      } catch (MessagingException e) {
         return null;
      }
   }

   /**
    * Converts the email object to a mime message, creating a session if the
    * message does not exist yet.
    * 
    * @return the mime message associated with this mail object
    * @throws MailException upon error parsing the message
    */
   public MimeMessage toMimeMessage() throws MailException {
      return toMimeMessage(null);
   }

   /**
    * Converts the email object to a mime message. If this Email already has a
    * MimeMessage, that message is updated and returned; otherwise a new one is
    * created.
    * 
    * @param sess is the session to construct the mime message in, or null if
    *        one should be created by the method.
    * @return the mime message associated with this mail object
    * @throws MailException upon error parsing the message
    */
   public MimeMessage toMimeMessage(Session sess) throws MailException {

      try {
         if (_message == null) {
            // sess is only used when no message exists yet. An existing message keeps its own
            // session.
            Session session = (sess == null) ? Session.getDefaultInstance(new Properties(), null) : sess;
            _message = new MimeMessage(session);
         } else {
            // The add calls below append, so the old headers are removed first. Without this,
            // repeated conversions would duplicate every address. The casts pick the Address
            // overloads over the String ones.
            _message.setFrom((Address) null);
            _message.setRecipients(Message.RecipientType.TO, (Address[]) null);
            _message.setRecipients(Message.RecipientType.CC, (Address[]) null);
            _message.setRecipients(Message.RecipientType.BCC, (Address[]) null);
            _message.setReplyTo(null);
         }

         // Copies the addresses and the subject to the message
         Address[] template = new Address[0];
         _message.addFrom(_from.toArray(template));
         _message.addRecipients(Message.RecipientType.TO, _to.toArray(template));
         _message.addRecipients(Message.RecipientType.CC, _cc.toArray(template));
         _message.addRecipients(Message.RecipientType.BCC, _bcc.toArray(template));
         // setReplyTo replaces the header, and an empty list removes it.
         _message.setReplyTo(_replyTo.toArray(template));
         _message.setSubject(_subject);

         // The headers are already copied at this point, so this failure leaves them applied. For
         // a new Email, it also leaves _message set.
         if (_content == null)
            throw new MailException("The email has no content");
         Object j2ee = _content.toJ2eeObject();

         // A DataHandler carries its own type, and a Multipart supplies its own. Any other object
         // needs the content type stated explicitly.
         if (j2ee instanceof DataHandler) {
            _message.setDataHandler((DataHandler) j2ee);
         } else if (j2ee instanceof Multipart) {
            _message.setContent((Multipart) j2ee);
         } else {
            _message.setContent(j2ee, _content.getContentType());
         }

         // Updates MIME headers such as Content-Type and Message-ID to match the new content
         // before the message is written or sent.
         _message.saveChanges();
         return _message;
      } catch (MessagingException e) {
         throw new MailException(e);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   public String toString() {

      try {
         ByteArrayOutputStream outstream = new ByteArrayOutputStream();
         // This creates or rewrites _message, so the time getters may stop returning null
         // afterwards.
         toMimeMessage().writeTo(outstream);
         // The bytes are decoded with the platform default charset.
         return new String(outstream.toByteArray());
      } catch (Exception e) {
         // Any failure, including missing content, is returned as text instead of thrown.
         return e.toString();
      }
   }
}
