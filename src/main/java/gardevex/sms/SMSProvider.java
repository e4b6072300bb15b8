package gardevex.sms;

import gardevex.mail.EmailAddress;
import gardevex.mail.MailException;
import gardevex.mail.MailServer;

/**
 * A pager or text message service.  The class that implements it is
 * named in the error notification XML and made with its no-argument
 * constructor.
 */
public interface SMSProvider {

	/**
	 * Sends a page to the pager or phone of the pager id.
	 */
	public void sendPage(MailServer server, String pagerId, EmailAddress from, String subject, String body)
		throws SMSException, MailException;

	/**
	 * Gets the name of the service.
	 */
	public String getName();
}
