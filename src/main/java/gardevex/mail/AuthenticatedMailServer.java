package gardevex.mail;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Reads mail over POP3 or IMAP with the same host and credentials it uses for authenticated SMTP
 * sending. The protocol field is only ever "pop3" or "imap", so each protocol check below matches
 * one of the two branches.
 */
public class AuthenticatedMailServer extends MailServer {

   private String _username;

   private String _password;

   private String _protocol;

   private int _incomingPort;

   private boolean _leaveMessages;

   public final static String POP3 = "pop3";

   public final static String IMAP = "imap";

   private final static int POP3_PORT = 110;

   private final static int IMAP_PORT = 143;

   /**
    * Constructs an AuthenticatedMailServer instance that will connect to the
    * specified host using POP3 as the default incoming mail protocol.
    * 
    * @param host is the mail host to connect to to send mail.
    */
   public AuthenticatedMailServer(String host, String username, String password) {

      super(host);
      _username = username;
      _password = password;
      _protocol = POP3;
      // -1 means no port was assigned: getIncomingPort reports the protocol default, and
      // getMessages connects without a port so the provider picks it.
      _incomingPort = -1;
      _leaveMessages = false;
   }

   /**
    * Constructs an AuthenticatedMailServer instance based on an existing
    * Session. This constructor will set the SMTP authentication property to
    * true and reads the username and password from the Session's
    * mail.smtp.user and mail.smtp.password properties.
    * 
    * @param session is the Session to use to send mail
    * @throws MailException
    */
   AuthenticatedMailServer(Session session) throws MailException {

      super(session);
      // This changes the passed Session itself, so SMTP authentication is turned on for every user
      // of that Session.
      session.getProperties().setProperty("mail.smtp.auth", "true");
      // Either property may be absent from the Session, which leaves that credential null.
      _username = session.getProperty("mail.smtp.user");
      _password = session.getProperty("mail.smtp.password");
      _protocol = POP3;
      _incomingPort = -1;
      _leaveMessages = false;
   }

   /**
    * Retrieves the protocol that is used by the server to read mail.
    * 
    * @return the incoming mail retrieval protocol
    */
   public String getProtocol() {
      return _protocol;
   }

   /**
    * Determines if the port used to connect to the mail sever is the default
    * port specified in the protocol.
    * 
    * @return true if the assigned port is the default port
    */
   private boolean portIsDefault() {
      if (_protocol.equals(POP3)) {
         return (_incomingPort == POP3_PORT);
      } else if (_protocol.equals(IMAP)) {
         return (_incomingPort == IMAP_PORT);
      }

      return false;
   }

   /**
    * Assigns the protocol used to retrieve mail from the incoming mail server.
    * The only valid options for this are POP3 and IMAP.
    * 
    * @param protocol is the incoming mail retrieval protocol to use to retrieve
    *        mail
    */
   public void setProtocol(String protocol) {

      if (protocol == null) {
         throw new NullPointerException("Null is not a valid protocol");
      }

      // Matching ignores case, and the lowercase form is stored, so "IMAP" is kept as "imap" and
      // equals the IMAP constant.
      if (protocol.toLowerCase().equals(POP3) || protocol.toLowerCase().equals(IMAP)) {
         _protocol = protocol.toLowerCase();
      } else {
         throw new IllegalArgumentException(protocol + " not a valid protocol.  The only valid arguments for " +
                  "setProtocol are AuthenticatedMailServer.POP3 or AuthenticatedMailServer.IMAP.");
      }
   }

   /**
    * Retrieves the incoming mail port.
    * 
    * @return the port used to read mail
    */
   public int getIncomingPort() {

      // Return an explicitly assigned port, if it is set
      if (_incomingPort > 0) {
         return _incomingPort;
      }

      // Return the default POP3 port according to the standard
      else if (_protocol.equals(POP3)) {
         return POP3_PORT;
      }

      // Return the default IMAP port according to the standard
      else if (_protocol.equals(IMAP)) {
         return IMAP_PORT;
      }

      // Otherwise, the port was explicitly define to be another value.
      return _incomingPort;
   }

   /**
    * Assigns the incoming port. This is the port used to connect to the
    * incoming mail server.
    * 
    * @param port is the port to use to read mail
    */
   public void setIncomingPort(int port) {
      // No range check. Any value above zero overrides the default in getIncomingPort, and -1
      // restores the default everywhere. Zero or other negatives read back as the default here but
      // are still passed to connect.
      _incomingPort = port;
   }

   /**
    * Instructs the receive mail method not to delete messages from the server
    * (default behavior is to erase the mail after each call to
    * getMessages()).
    * 
    * @return this instance (for method chaining)
    */
   public AuthenticatedMailServer leaveMessagesOnServer() {
      // This class offers no way to clear the flag once it is set.
      _leaveMessages = true;
      return this;
   }

   /**
    * This method queries the mail server that instance is assigned to and
    * gets the emails sent to the user name and password that are on the server.
    * 
    * @return an Email object for each email stored at the server
    * @throws MailException
    * @throws IOException
    */
   public Email[] getMessages() throws MailException, IOException {

      try {
         // Gets a session for the mail properties
         Properties props = new Properties();
         props.put("mail.smtp.auth", "true");
         // getDefaultInstance returns the one shared session of the JVM, so these properties only
         // apply if no default session exists yet.
         Session session = Session.getDefaultInstance(props, null);

         // Creates a store and gets its default folder
         Store store = session.getStore(_protocol);

         if (_incomingPort == -1) {
            store.connect(getHost(), _username, _password);
         } else {
            store.connect(getHost(), _incomingPort, _username, _password);
         }

         // The messages are in INBOX, for POP3 and IMAP alike.
         Folder folder = store.getFolder("INBOX");

         // Write access is needed to flag messages DELETED and expunge them. It is requested even
         // when messages are kept.
         folder.open(Folder.READ_WRITE);

         // Gets the message from the default folder
         Message[] messages = folder.getMessages();
         // An empty INBOX yields a zero-length array, and nothing is deleted.
         Email[] mail = new Email[messages.length];
         for (int i = 0; i < messages.length; i++) {
            // The POP3 and IMAP providers return MimeMessage subclasses. Each Email is built while
            // the folder is still open, because the message data is fetched through it.
            mail[i] = new Email((MimeMessage) messages[i]);
         }

         if (_leaveMessages) {
            // No expunge, so every message stays on the server.
            folder.close(false);
         } else {
            // Deletes the messages from the server to honor the POP3 standard.
            // This works for IMAP also since the API does not require the
            // author
            // to distinguish the two when it comes to deleting messages.
            for (int i = 0; i < messages.length; i++) {
               messages[i].setFlag(Flags.Flag.DELETED, true);
            }

            // Closes the folder and expunges the deleted messages
            folder.close(true);
         }

         store.close();
         return mail;
      } catch (MessagingException e) {
         throw new MailException(e);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see gardevex.mail.MailServer#createSession()
    */
   Session createSession() throws MailException {
      Properties props = new Properties();

      // Configures SMTP properties
      props.put("mail.smtp.auth", "true");
      props.put("mail.smtp.host", getHost());
      props.put("mail.smtp.user", _username);
      // getInstance builds a fresh Session on each call. Properties rejects null values, so a null
      // host or username throws NullPointerException here.
      return Session.getInstance(props, null);
   }

   /*
    * (non-Javadoc)
    * 
    * @see gardevex.mail.MailServer#createTransport()
    */
   Transport createTransport() throws MailException {

      try {

         Transport transport = getSession().getTransport("smtp");

         // Connects on the outgoing port. The host is left null so it
         // defaults to mail.smtp.host, and the username is taken from the
         // Session.
         transport.connect(null, getOutgoingPort(), null, _password);

         // The transport is returned already connected, and closing it is left to the caller.
         return transport;
      } catch (MessagingException e) {
         throw new MailException(e);
      }
   }
}
