package gardevex.jsp;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import gardevex.DataTree;
import gardevex.DateUtility;
import gardevex.Hash;
import gardevex.PhoneNumber;
import gardevex.mail.Email;
import gardevex.mail.EmailAddress;
import gardevex.mail.InvalidEmailAddressException;
import gardevex.mail.MailException;
import gardevex.mail.MailServer;
import gardevex.mail.MassMailingReport;
import gardevex.mail.PlainText;
import gardevex.sms.SMSException;
import gardevex.sms.SMSProvider;
import gardevex.xml.XMLElement;
import gardevex.xml.XMLParseException;

/**
	Utility class to send notifications.  The recipients of these notifications, the text of these
	notifications, and the information to notifiy are all kept in an XML file specified in web.xml.
*/
public class ErrorNotification{

	/**
 		Internal storage of notifications
 	*/
	private static DataTree _notifications=new DataTree();

	/**
	 * This is returned when at least one recipient was notified now or within the interval.
	 */
	private static final String DEFAULT_SUCCESS_MESSAGE="There was an error processing your request. Our IT staff has been alerted to this problem and it should be resolved shortly. We apologize for the inconvenience.";
	
	private static final String DEFAULT_ERROR_MESSAGE="There was an error processing your request. Please try back in a few minutes. If this problem persists, please contact the site administrator.";
						
	private static final int DEFAULT_INTERVAL=15;

	/**
		Logging facility.
	*/
	private static Log log=LogFactory.getLog(ErrorNotification.class);

	/**
 		Loads and sends the notifications.
		@param page page context from JSP (<code>this</code> in JSP).
 		@throws NullPointerException if <code>page</code> is null.
 	*/
	public static synchronized String send(PageContext page,Throwable t){
	
		// This is the fallback subject, used when neither the top level nor the matching
		// notification sets one.
		String defaultSubject="Error at "+page.getRequest().getServerName();

		ServletContext application=page.getServletContext();
		String notifyFile=null;
		if(application.getInitParameter("ErrorNotificationProperties")==null) {
			log.error("Error notifications could not be sent because the \"ErrorNotificationProperties\" context-param was not found");
			return DEFAULT_ERROR_MESSAGE;
		}
		notifyFile=application.getInitParameter("ErrorNotificationProperties");
		// Separators are normalized to the platform's form before the path is appended to the
		// application path.
		if(File.separator.equals("/")) {
			notifyFile=StringUtils.replace(notifyFile, "\\", "/");
		}
		else if(File.separator.equals("\\")) {
			notifyFile=StringUtils.replace(notifyFile, "/", "\\");
		}
		notifyFile=JspUtility.getAppPath(page.getServletContext())+notifyFile;

		XMLElement xml=null;
		try {
			xml=XMLElement.load(notifyFile);
		}
		catch(XMLParseException e) {
			log.error("Error parsing "+notifyFile+": "+e.getMessage());
		}
		catch(FileNotFoundException e) {
			log.error("Notification file not found: "+notifyFile);
		}

		// A file that is missing or fails to parse sends nothing and returns the default error
		// message.
		if(xml==null) {
			return DEFAULT_ERROR_MESSAGE;
		}
		XMLElement elSubject=xml.getElement("subject");
		XMLElement elInterval=xml.getElement("interval");
		XMLElement elMessage=xml.getElement("message");
		XMLElement elErrorMessage=xml.getElement("error-message");

		String subject=(elSubject==null?null:elSubject.getCharacters());
		String successMsg=(elMessage==null?null:elMessage.getCharacters());
		String errorMsg=(elErrorMessage==null?null:elErrorMessage.getCharacters());
		// -1 marks the interval as unset. An explicit -1 in the file also falls back to
		// DEFAULT_INTERVAL, and an unparsable value keeps whatever was set before it.
		int interval=-1;
		if(elInterval!=null) {
			try {
				interval=Integer.parseInt(elInterval.getCharacters());
			}
			catch(NumberFormatException e) {
				log.warn("Notification Warning: interval "+elInterval.getCharacters()+" invalid.  Using default.");
			}
		}

		//collect a list of the recipients of the notifications.
		Collection<String> recipients=new HashSet<String>();
		Hash<String,String> pagerRecipients=new Hash<String,String>();

		boolean exceptionMatches=false;
		List<XMLElement> notifications=xml.getElements("notification");
		// The outer loop stops at the first notification with a matching exception. Only that
		// notification adds recipients and overrides settings, so the order of notifications in
		// the file sets the priority.
		for(int i=0;i<notifications.size()&&!exceptionMatches;i++) {

			XMLElement notification=notifications.get(i);

			//Now that we have a notification, lets see if we match an exception.
			List<XMLElement> exceptions=notification.getElements("exception");

			for(int j=0;j<exceptions.size()&&!exceptionMatches;j++) {
				XMLElement el=exceptions.get(j);
				try {
					// The configured class matches the thrown class or any subclass of it. A broad
					// class such as java.lang.Throwable listed early will capture every error.
					exceptionMatches=Class.forName(el.getCharacters()).isAssignableFrom(t.getClass());
				}
				catch(ClassNotFoundException e) {
					log.warn("Notification Warning: Exception "+el.getCharacters()+" was not found. Skipping.");
				}
			}

			//If we do match an exception, add all the necessary data to the current master sets.
			if(exceptionMatches) {

				//Add all the recipients to the list.
				List<XMLElement> addresses=notification.getElements("address");
				for(XMLElement address:addresses) {
					recipients.add(address.getCharacters());
				}		

				//Add all the pagers to the list
				List<XMLElement> cells=notification.getElements("cell");
				for(XMLElement cell:cells) {
					XMLElement provider=cell.getElement("provider");
					XMLElement number=cell.getElement("number");
					if(provider!=null&&number!=null) {
						// Several pagers may share one provider key. getBucket below returns all
						// numbers stored under it.
						pagerRecipients.put(provider.getCharacters(), (new PhoneNumber(number.getCharacters())).getNumbersOnly());
					}
				}

				//Values set at the notification level override the top-level ones.
				elSubject=notification.getElement("subject");
				elInterval=notification.getElement("interval");
				elMessage=notification.getElement("message");
				elErrorMessage=notification.getElement("error-message");

				if(elSubject!=null) {
					subject=elSubject.getCharacters();
				}
				if(elMessage!=null) {
					successMsg=elMessage.getCharacters();
				}
				if(elErrorMessage!=null) {
					errorMsg=elErrorMessage.getCharacters();
				}
				if(elInterval!=null) {
					try {
						interval=Integer.parseInt(elInterval.getCharacters());
					}
					catch(NumberFormatException e) {
						log.warn("Notification Warning: interval "+elInterval.getCharacters()+" invalid.  Using default.");
					}
				}
			}
		}

		//If the subject or message are null, set them to the default.
		if(subject==null) {
			subject=defaultSubject;
		}
		if(interval==-1) {
			interval=DEFAULT_INTERVAL;
		}
		if(successMsg==null) {
			successMsg=DEFAULT_SUCCESS_MESSAGE;
		}
		if(errorMsg==null) {
			errorMsg=DEFAULT_ERROR_MESSAGE;
		}

		boolean notificationsSent=false;

		List<Email> emails=new Vector<Email>();

		//Finally, send a notification for each address that should be notified (i.e. it hasn't been notified in interval minutes).
		for(String recipient:recipients) {

			if(shouldNotify(t, recipient, interval)) {

				log.info("Sending exception to "+recipient);

				StringBuffer buf=new StringBuffer();
				
				buf.append("The following error occurred at ")
				.append(page.getRequest().getServerName())
				.append(":\n\n");

				buf.append("URL: ").append(JspUtility.getUrl((HttpServletRequest)page.getRequest())).append("\n");
				buf.append(t.toString());

				try {
					Email mail=new Email();
					mail.addFrom(new EmailAddress("noreply@notify.example"));
					mail.addTo(new EmailAddress(recipient));
					mail.setSubject(subject);
					mail.setContent(new PlainText(buf.toString()));

					//add it to be mailed.
					emails.add(mail);
				}
				catch(InvalidEmailAddressException e) {
					log.warn("Notification not sent to "+recipient+": Invalid email address");
				}
			}
			else {
				// A recipient alerted within the interval counts as notified, so the user still
				// sees the success message.
				notificationsSent=true;
			}
		}

		DateUtility now=new DateUtility();
		// Throttle records are keyed by the exception's string form, so two errors with the same
		// class and message share one record.
		DataTree errorTree=_notifications.add(t.toString());

		//If we have emails to send, send'em.
		if(emails.size()>0) {
			try {
				MailServer server=MailServer.getInstance(page.getServletContext());
				MassMailingReport mmr=server.send(emails);
				if(mmr.getNumberSent()>0) {
					notificationsSent=true;
					for(String recipient:recipients) {
						// Recipients that were throttled keep their earlier timestamp instead of
						// being refreshed. Recipients whose address the report flagged get no
						// timestamp, so they are retried on the next error.
						if(!shouldNotify(t, recipient, interval)||mmr.getNumberOfErrorEmails()!=0&&mmr.addressHadError(recipient)) {
							continue;
						}
						// The address is lowercased to match the lookup in shouldNotify, so
						// differently cased copies of one address share a single throttle entry.
						errorTree.addValue(recipient.toLowerCase(), now);
					}
				}
				if(mmr.getNumberOfErrorEmails()>0) {
					log.error("Mailing errors:\n"+mmr.getErrorsString());
				}
			}
			catch(MailException e) {
				log.error("Notification error: Emails weren't sent: "+e.toString());
			}
		}

		for(String provider:pagerRecipients.keySet()) {
			List<String> pagerIds=pagerRecipients.getBucket(provider);
			for(String pagerId:pagerIds) {
				if(shouldNotify(t, provider, pagerId, interval)) {
					log.info("Sending exception report to "+provider+": "+pagerId);
					try {
						// The provider text is a class name. It is instantiated through its
						// no-argument constructor for each pager.
						SMSProvider sms=(SMSProvider)Class.forName(provider).newInstance();
						try {
							MailServer server=MailServer.getInstance(page.getServletContext());
							sms.sendPage(
								server, 
								pagerId, 
								new EmailAddress("noreply@notify.example"), 
								"Web error", 
								t.toString()
							);
							// The timestamp is recorded only after sendPage returns without an
							// exception, so failed pages are retried on the next error.
							errorTree.add(provider).addValue(pagerId, now);
							notificationsSent=true;
						}
						catch(SMSException e) {
							log.error("Pager notification to "+sms.getName()+": "+pagerId+" failed: "+e.toString());
						}
						catch(MailException e) {
							log.error("Pager notification to "+sms.getName()+": "+pagerId+" failed: "+e.toString());
						}

					}
					catch(ClassNotFoundException e) {
						log.error("Pager notification not sent to "+provider+": "+pagerId+": provider class not found.");
					}
					catch(InstantiationException e) {
						log.error("Pager notification not sent to "+provider+": "+pagerId+": "+e.toString());
					}
					catch(IllegalAccessException e) {
						log.error("Pager notification not sent to "+provider+": "+pagerId+": The provider class does not have a publicly accessible default constructor");
					}
				}
				else {
					notificationsSent=true;
				}
			}
		}

		if(notificationsSent) {
			return successMsg;
		}
		// This is reached when nothing was sent or throttled, including when no notification
		// matched the exception.
		return errorMsg;
	}

	/**
 		Check to see if notification needs to be sent to address.  notifications will be sent interval
 		number of minutes later for exception t
 	*/
	private static boolean shouldNotify(Throwable t,String address,int interval){
		//Notifications are keyed by the exception's string form.
		DataTree tree=_notifications.get(t.toString());
		if(tree==null){
			return true;
		}
		tree=tree.get(address.toLowerCase());
		if(tree==null){
			return true;
		}
		DateUtility lastNotification=(DateUtility)tree.getValue();
		DateUtility now=new DateUtility();
		// The comparison is strict. With an interval of 15, a difference of 15 minutes still
		// suppresses the notice and 16 lets it through.
		return lastNotification.difference(now, Calendar.MINUTE)>interval;
	}


	/**
 		Check to see if notification needs to be sent to a pager
 	*/
	private static boolean shouldNotify(Throwable t,String provider, String number, int interval){
		//Notifications are keyed by the exception's string form.
		DataTree tree=_notifications.get(t.toString());
		if(tree==null){
			return true;
		}
		tree=tree.get(provider);
		if(tree==null){
			return true;
		}
		tree=tree.get(number);
		if(tree==null){
			return true;
		}
		DateUtility lastNotification=(DateUtility)tree.getValue();
		DateUtility now=new DateUtility();
		return lastNotification.difference(now, Calendar.MINUTE)>interval;
	}
}
