package gardevex.mail;

import java.util.Iterator;

import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

/**
 * The multipart/report type is used for building your own bounce messages
 * when an email could not be delivered.  It holds a plain text part, a
 * message/delivery-status part and the original message. */

public class Report extends MultipartContent{

	public Report(){}



	public Report(Multipart multi) throws MailException{
		super(multi);
		
		if (!multi.getContentType().startsWith("multipart/report"))
			throw new MailException("The given Multipart object is not a multipart/report.  Found "+multi.getContentType());
	}



	public Report(String plainText, String deliveryStatus, Email originalMessage){
		this();
		
		addPart(new PlainText(plainText));
		addPart(new StringContent(deliveryStatus, "message/delivery-status"));
		addPart(originalMessage);
	}



/**
 * Mime-type is "multipart/report". */

	public String getContentType(){
		return "multipart/report";
	}



	MimeMultipart getMimeMultipartInstance(){
		return new MimeMultipart("report");
	}



/**
 * Returns the as-is String of the delivery-status part of the report.  Will
 * take the first delivery-status part it comes across.  Returns null if no
 * such part exists. */

	public String getDeliveryStatus(){
		Iterator<EmailContent> i = getParts().iterator();
		while (i.hasNext()){
			EmailContent content = i.next();
			if (content instanceof StringContent
					&& content.getContentType().equals("message/delivery-status"))
				return content.toString();
		}
		
		return null;
	}
	
	
	
/**
 * Returns the original Email object if it is found in this multipart report.
 * Otherwise, returns null. */

	public Email getOriginalMessage(){
		Iterator<EmailContent> i = getParts().iterator();
		while (i.hasNext()){
			EmailContent content = i.next();
			if (content instanceof Email)
				return (Email)content;
		}
		
		return null;
	}
	
}
