package gardevex.mail;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

/**
 * Represents an outbound mail server for sending mail.  The standard way to get
 * an instance of this class is:<br>
 * <br>
 * <code>MailServer server = MailServer.getInstance(servlet.getServletContext());</code><br>
 * <br>
 * If the given ServletContext is configured with the context-param
 * "JNDIMailServer", the JNDI resource will be used as the mail server
 * configuration. Otherwise, the following context-param's will be looked for:<br> 
 * <br>
 * <ul>
 * <li>MailServer - required - the outbound mail server to connect to
 * <li>MailPort -   optional - defaults to port 25
 * <li>MailUsername -   optional - the username for authenticating to the mail
 *     server
 * <li>MailPassword -   optional - the password for authenticating to the mail
 *     server 
 * </ul>
 * <br>
 * If no MailUsername is specified, an unauthenticated 
 * connection is opened.  Otherwise an authenticated connection is opened. */

public class MailServer {
	/**
	 * Stays null until getSession builds one from _host; when built from a JNDI resource it holds
	 * the looked-up session instead.
	 */
	private String _host;
	private int _port;
	private Session _session;
	private int _maxErrors;
	
	
	
/**
 * Creates a new MailServer pointing to the given hostname on port 25. */

	public MailServer(String host){
		_host = host;
		_port = 25;
		_session = null;
		_maxErrors = 100;
	}
	
	
	
/**
 * Creates a new MailServer based on the JNDI resource. */

	MailServer(Session session) throws MailException{
		super();
		_session = session;
		_maxErrors = 100;
		// The host is whatever the resource sets in mail.smtp.host and may be null if the resource
		// does not set it.
		_host = session.getProperty("mail.smtp.host");
		String port = session.getProperty("mail.smtp.port");
		try{
			// A missing port falls back to 25, while a non-numeric one is rejected here rather
			// than when mail is first sent.
			_port = port == null ? 25 : Integer.parseInt(port);
		}
		catch (NumberFormatException e){
			throw new MailException("mail.smtp.port is not numeric: "+port);
		}
	}
	
	
	
/**
 * Looks up a MailServer by the given JNDI name.  If the resource specifies
 * a user to log in as, a AuthenticatedMailServer is returned.  Otherwise, a
 * plain MailServer is returned. */

	public static MailServer getInstance(String jndiName) throws MailException{
		try{
			InitialContext ctx = new InitialContext();
			Session session = (Session)ctx.lookup(jndiName);
			// Only the presence of mail.smtp.user decides whether the authenticated subclass is
			// used; a password property is not checked.
			if (session.getProperty("mail.smtp.user") == null)
				return new MailServer(session);
			else
				return new AuthenticatedMailServer(session);
		}
		catch (NamingException e){
			throw new MailException("Error loading jndi resource "+jndiName+": "+e.getMessage());
		}
	}

	
	
/**
 * Creates a MailServer from web.xml config, or if the context-param
 * "JNDIMailServer" is given, then the JNDI with that name is resolved.  If no
 * web.xml config "MailServer" param is specified, and not JNDI resource is
 * configured, a MailException is thrown. */

	public static MailServer getInstance(ServletContext application) throws MailException{
		// When JNDIMailServer is set, the MailServer, MailPort and credential params are all
		// ignored.
		if (application.getInitParameter("JNDIMailServer") != null)
			return getInstance(application.getInitParameter("JNDIMailServer"));
		else{
			String host = application.getInitParameter("MailServer");
			if (host == null)
				throw new MailException("web.xml must contain either context-param JNDIMailServer or MailServer.  Neither was found.");
			
			String port = application.getInitParameter("MailPort");
			String username = application.getInitParameter("MailUsername");
			String password = application.getInitParameter("MailPassword");
			MailServer server = null;
			// The username alone selects authentication; the password may still be null and is
			// passed on as is.
			if (username == null)
				server = new MailServer(host);
			else
				server = new AuthenticatedMailServer(host, username, password);
			try{
				// The port is applied after construction, so an absent MailPort keeps the default
				// 25 and a non-numeric one becomes a MailException.
				if (port != null)
					server.setOutgoingPort(Integer.parseInt(port));
				
				return server;
			}
			catch (NumberFormatException e){
				throw new MailException("The value of MailPort was not numeric: "+port);
			}
		}
	}
	
	
	
/**
 * Returns the mail server machine address that this MailServer was configured
 * to connect to. */

	public String getHost(){
		return _host;
	}
	
	
	
/**
 * Sets the outgoing SMTP port that will be connected to. */

	public void setOutgoingPort(int port){
		_port = port;
	}
	
	
	
/**
 * Returns the SMTP port that will be connected to. */

	public int getOutgoingPort(){
		return _port;
	}
	
	
	
/**
 * Creates a new javax.mail.Session for this SMTP host. */

	Session createSession() throws MailException{
		Properties props = new Properties();
		props.put("mail.smtp.host", _host);
		// Only the host goes into the properties; the port is supplied when connecting, in
		// createTransport.
		return Session.getInstance(props, null);
	}
	
	
	
/**
 * Returns the SMTP session, creates one if necessary. */

	Session getSession() throws MailException{
		// The session is built once on first use and then reused by every later send.
		if (_session == null)
			_session = createSession();
		
		return _session;
	}
	
	
	
/**
 * Opens a connection and returns a javax.mail.Transport that is connected to
 * this SMTP server. */

	Transport createTransport() throws MailException{
		try{
			Transport transport = getSession().getTransport("smtp");
			// With null host and credentials the transport takes the host from the session's
			// mail.smtp.host property; only the port is given explicitly.
			transport.connect(null, _port, null, null);
			return transport;
		}
		catch (MessagingException e){
			throw new MailException(e);
		}
	}
	
	
	
/**
 * Sends an email through this MailServer instance's host and port.
 * @param email the message to send
 * @throws MailException if a connection or other error occurs while sending
 *         the mail(s) */

	public void send(Email email) throws MailException{
		// The message is built before any connection is opened, so a failing conversion never
		// leaves a transport open.
		Message message = email.toMimeMessage(getSession());
		try{
			Address[] alladdr = message.getAllRecipients();
			// A message with no recipients returns quietly without connecting or reporting
			// anything.
			if (alladdr == null || alladdr.length <= 0)
				return;
		
			Transport transport = createTransport();
			try{
				transport.sendMessage(message, alladdr);
			}
			finally{
				transport.close();
			}
		}
		catch (MessagingException e){
			throw new MailException(e);
		}
	}
	
	
	
/**
 * When mass mailings are handled by send(Collection) or send(Iterator), if
 * this number of errors are encountered, the mass mailing will be halted,
 * and send(Collection) or send(Iterator) will return.  The Iterator
 * will be stopped at the point it was when halted.  The default is 100. */

	public void setMassMailingErrorThreshold(int maxErrors){
		// Not checked; a value of 0 or less halts a mass mailing on its first error.
		_maxErrors = maxErrors;
	}
	
	
	
/**
 * Sends a collection of Email objects to the SMTP host.  All emails will be
 * sent through a single Transport object. */

	public MassMailingReport send(Collection emails) throws MailException{
		return send(emails.iterator());
	}
	
	
	
/** 
 * Sends a collection of Email objects to the SMTP host, by polling an
 * iterator for its objects.  This is useful especially when the Mail objects
 * to send are generated on the fly by the iterator and taken in and sent one
 * at a time.
 *
 * <p>All emails will be sent through a single Transport object.
 *
 * <p>Errors while sending a message or while retrieving it from the Iterator
 * do not stop the mailing; they are recorded in the returned
 * MassMailingReport.  Once the error threshold is reached, the mailing is
 * halted and the remaining emails are available from the report.  A
 * MailException is thrown only if the Transport cannot be created.
 *
 * <p>There is a possibility that in the course of generating your Email
 * objects to be sent, your application may throw exceptions.  These excpetions
 * can be reported, but you should still have error checking in your
 * application so that all your exceptions are eliminated <i>before</i> sending
 * the mass mailing.  You should make sure your exceptions are handled in
 * according to your business practice.
 *
 * <p>MassMailingReport has a method to tell you whether an address has had
 * an error.
 *
 * @return MassMailingReport giving details of the mass mailings
 * @param emails Collection, or any Iterator, of Email objects to be sent
 * @see MassMailingReport
 */

	public MassMailingReport send(Iterator emails) throws MailException{
		// This is the only step whose failure is thrown. An empty iterator still opens and closes
		// one connection.
		Transport transport = createTransport();
		MassMailingReport mmr = new MassMailingReport();
		// Only this first hasNext call is unguarded; later calls go through the retry loop below
		// so that their failures are recorded.
		boolean hasNext = emails.hasNext();
		
		while (hasNext){
			try{
				// A failing next() or a non-Email element reaches the outer catch, where the error
				// is recorded without an Email.
				Email email = (Email)emails.next();
				
				try{
					MimeMessage message = email.toMimeMessage(getSession());

					Address[] alladdr = message.getAllRecipients();
					// Messages without recipients are skipped but still counted as sent.
					if (alladdr != null && alladdr.length > 0)
						transport.sendMessage(message, alladdr);
					
					mmr.incrementSent();
				}
				catch (Exception e){
					mmr.addError(email, e);
					
					// With the default of 100, the hundredth error halts the run, and the report
					// receives the iterator positioned just after the failing element.
					if (mmr.getTotalErrors() >= _maxErrors){
						mmr.setIterator(emails);
						try{
							// A failed close is recorded as one more error, so the total can end
							// above the threshold.
							transport.close();
						}
						catch (MessagingException me){
							mmr.addError(me);
						}
						return mmr;
					}
				}
			}
			catch (Exception e){
				mmr.addError(e);
				
				if (mmr.getTotalErrors() >= _maxErrors){
					mmr.setIterator(emails);
					try{
						transport.close();
					}
					catch (MessagingException me){
						mmr.addError(me);
					}
					return mmr;
				}
			}
		
			//Ok, if we get here, we've sent an email, recorded any errors.  Let's try to get another email
			boolean gotHasNext = false;
			// hasNext is retried until it answers. Each failure counts toward the threshold, so a
			// hasNext that keeps throwing stops only when the threshold is reached.
			while (!gotHasNext){
				try{
					hasNext = emails.hasNext();
					gotHasNext = true;
				}
				catch (Exception e){
					mmr.addError(e);
					
					if (mmr.getTotalErrors() >= _maxErrors){
						mmr.setIterator(emails);
						try{
							transport.close();
						}
						catch (MessagingException me){
							mmr.addError(me);
						}
						return mmr;
					}
				}
			}
		}
		
		//If we get here, then we've sent all the messages in the iterator
		try{
			// After a full run a close failure goes into the report instead of being thrown.
			transport.close();
		}
		catch (MessagingException e){
			mmr.addError(e);
		}
		return mmr;
	}
	
} //MailServer
