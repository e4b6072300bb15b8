package gardevex.jsp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
	Utility class to send notifications.  The recipients of these notifications, the text of these
	notifications, and the information to notifiy are all kept in an XML file specified in web.xml.
*/
public class ErrorNotification{

	/**
 		Internal storage of notifications
 	*/
	private static gardevex.DataTree _notifications=new gardevex.DataTree();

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
	public static synchronized String send(javax.servlet.jsp.PageContext page,Throwable t){
	
		String defaultSubject="Error at "+page.getRequest().getServerName();

		javax.servlet.ServletContext application=page.getServletContext();
		String notifyFile=null;
		if(application.getInitParameter("ErrorNotificationProperties")==null) {
			log.error("Error notifications could not be sent because the \"ErrorNotificationProperties\" context-param was not found");
			return DEFAULT_ERROR_MESSAGE;
		}
		notifyFile=application.getInitParameter("ErrorNotificationProperties");
		if(java.io.File.separator.equals("/")) {
			notifyFile=org.apache.commons.lang.StringUtils.replace(notifyFile, "\\", "/");
		}
		else if(java.io.File.separator.equals("\\")) {
			notifyFile=org.apache.commons.lang.StringUtils.replace(notifyFile, "/", "\\");
		}
		notifyFile=JspUtility.getAppPath(page.getServletContext())+notifyFile;

		gardevex.xml.XMLElement xml=null;
		try {
			xml=gardevex.xml.XMLElement.load(notifyFile);
		}
		catch(gardevex.xml.XMLParseException e) {
			log.error("Error parsing "+notifyFile+": "+e.getMessage());
		}
		catch(java.io.FileNotFoundException e) {
			log.error("Notification file not found: "+notifyFile);
		}

		if(xml==null) {
			return DEFAULT_ERROR_MESSAGE;
		}
		gardevex.xml.XMLElement elSubject=xml.getElement("subject");
		gardevex.xml.XMLElement elInterval=xml.getElement("interval");
		gardevex.xml.XMLElement elMessage=xml.getElement("message");
		gardevex.xml.XMLElement elErrorMessage=xml.getElement("error-message");

		String subject=(elSubject==null?null:elSubject.getCharacters());
		String successMsg=(elMessage==null?null:elMessage.getCharacters());
		String errorMsg=(elErrorMessage==null?null:elErrorMessage.getCharacters());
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
		java.util.Collection<String> recipients=new java.util.HashSet<String>();
		gardevex.Hash<String,String> pagerRecipients=new gardevex.Hash<String,String>();

		boolean exceptionMatches=false;
		java.util.List<gardevex.xml.XMLElement> notifications=xml.getElements("notification");
		for(int i=0;i<notifications.size()&&!exceptionMatches;i++) {

			gardevex.xml.XMLElement notification=notifications.get(i);

			//Now that we have a notification, lets see if we match an exception.
			java.util.List<gardevex.xml.XMLElement> exceptions=notification.getElements("exception");

			for(int j=0;j<exceptions.size()&&!exceptionMatches;j++) {
				gardevex.xml.XMLElement el=exceptions.get(j);
				try {
					exceptionMatches=Class.forName(el.getCharacters()).isAssignableFrom(t.getClass());
				}
				catch(ClassNotFoundException e) {
					log.warn("Notification Warning: Exception "+el.getCharacters()+" was not found. Skipping.");
				}
			}

			//If we do match an exception, add all the necessary data to the current master sets.
			if(exceptionMatches) {

				//Add all the recipients to the list.
				java.util.List<gardevex.xml.XMLElement> addresses=notification.getElements("address");
				for(gardevex.xml.XMLElement address:addresses) {
					recipients.add(address.getCharacters());
				}		

				//Add all the pagers to the list
				java.util.List<gardevex.xml.XMLElement> cells=notification.getElements("cell");
				for(gardevex.xml.XMLElement cell:cells) {
					gardevex.xml.XMLElement provider=cell.getElement("provider");
					gardevex.xml.XMLElement number=cell.getElement("number");
					if(provider!=null&&number!=null) {
						pagerRecipients.put(provider.getCharacters(), (new gardevex.PhoneNumber(number.getCharacters())).getNumbersOnly());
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

		java.util.List<gardevex.mail.Email> emails=new java.util.Vector<gardevex.mail.Email>();

		//Finally, send a notification for each address that should be notified (i.e. it hasn't been notified in interval minutes).
		for(String recipient:recipients) {

			if(shouldNotify(t, recipient, interval)) {

				log.info("Sending exception to "+recipient);

				StringBuffer buf=new StringBuffer();
				
				buf.append("The following error occurred at ")
				.append(page.getRequest().getServerName())
				.append(":\n\n");

				buf.append("URL: ").append(JspUtility.getUrl((javax.servlet.http.HttpServletRequest)page.getRequest())).append("\n");
				buf.append(t.toString());

				try {
					gardevex.mail.Email mail=new gardevex.mail.Email();
					mail.addFrom(new gardevex.mail.EmailAddress("noreply@notify.example"));
					mail.addTo(new gardevex.mail.EmailAddress(recipient));
					mail.setSubject(subject);
					mail.setContent(new gardevex.mail.PlainText(buf.toString()));

					//add it to be mailed.
					emails.add(mail);
				}
				catch(gardevex.mail.InvalidEmailAddressException e) {
					log.warn("Notification not sent to "+recipient+": Invalid email address");
				}
			}
			else {
				notificationsSent=true;
			}
		}

		gardevex.DateUtility now=new gardevex.DateUtility();
		gardevex.DataTree errorTree=_notifications.add(t.toString());

		//If we have emails to send, send'em.
		if(emails.size()>0) {
			try {
				gardevex.mail.MailServer server=gardevex.mail.MailServer.getInstance(page.getServletContext());
				gardevex.mail.MassMailingReport mmr=server.send(emails);
				if(mmr.getNumberSent()>0) {
					notificationsSent=true;
					for(String recipient:recipients) {
						if(!shouldNotify(t, recipient, interval)||mmr.getNumberOfErrorEmails()!=0&&mmr.addressHadError(recipient)) {
							continue;
						}
						errorTree.addValue(recipient.toLowerCase(), now);
					}
				}
				if(mmr.getNumberOfErrorEmails()>0) {
					log.error("Mailing errors:\n"+mmr.getErrorsString());
				}
			}
			catch(gardevex.mail.MailException e) {
				log.error("Notification error: Emails weren't sent: "+e.toString());
			}
		}

		for(String provider:pagerRecipients.keySet()) {
			java.util.List<String> pagerIds=pagerRecipients.getBucket(provider);
			for(String pagerId:pagerIds) {
				if(shouldNotify(t, provider, pagerId, interval)) {
					log.info("Sending exception report to "+provider+": "+pagerId);
					try {
						gardevex.sms.SMSProvider sms=(gardevex.sms.SMSProvider)Class.forName(provider).newInstance();
						try {
							gardevex.mail.MailServer server=gardevex.mail.MailServer.getInstance(page.getServletContext());
							sms.sendPage(
								server, 
								pagerId, 
								new gardevex.mail.EmailAddress("noreply@notify.example"), 
								"Web error", 
								t.toString()
							);
							errorTree.add(provider).addValue(pagerId, now);
							notificationsSent=true;
						}
						catch(gardevex.sms.SMSException e) {
							log.error("Pager notification to "+sms.getName()+": "+pagerId+" failed: "+e.toString());
						}
						catch(gardevex.mail.MailException e) {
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
		return errorMsg;
	}

	/**
 		Check to see if notification needs to be sent to address.  notifications will be sent interval
 		number of minutes later for exception t
 	*/
	private static boolean shouldNotify(Throwable t,String address,int interval){
		//Notifications are keyed by the exception's string form.
		gardevex.DataTree tree=_notifications.get(t.toString());
		if(tree==null){
			return true;
		}
		tree=tree.get(address.toLowerCase());
		if(tree==null){
			return true;
		}
		gardevex.DateUtility lastNotification=(gardevex.DateUtility)tree.getValue();
		gardevex.DateUtility now=new gardevex.DateUtility();
		// 12: difference in minutes
		return lastNotification.difference(now, 12)>interval;
	}


	/**
 		Check to see if notification needs to be sent to a pager
 	*/
	private static boolean shouldNotify(Throwable t,String provider, String number, int interval){
		//Notifications are keyed by the exception's string form.
		gardevex.DataTree tree=_notifications.get(t.toString());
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
		gardevex.DateUtility lastNotification=(gardevex.DateUtility)tree.getValue();
		gardevex.DateUtility now=new gardevex.DateUtility();
		// 12: difference in minutes
		return lastNotification.difference(now, 12)>interval;
	}
}
