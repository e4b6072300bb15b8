/*
 * Builds a multipart/mixed container whose part-adding methods first mark each part as inline or
 * as an attachment, then hand it to the inherited addPart.
 */
package gardevex.mail;

import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

/**
 * A multipart of type multipart/mixed.  Presents an interface for adding
 * attachments. */

public class Mixed extends MultipartContent{
	
	public Mixed(){}

	
	
	public Mixed(Multipart multi) throws MailException{
		super(multi);
		
		// Related subclasses Mixed and passes its multipart/related object through here, so this
		// check skips Related instances; Related checks its own type afterwards.
		if (!(this instanceof Related) && !multi.getContentType().startsWith("multipart/mixed"))
			throw new MailException("Multipart object is not multipart/mixed type.  Found "+multi.getContentType()+" instead.");
	}

	
	
	/**
	 * Mime-type is "multipart/mixed". */
	
		public String getContentType(){
			return "multipart/mixed";
		}
		
		
		
		MimeMultipart getMimeMultipartInstance(){
			return new MimeMultipart("mixed");
		}
		
		public void addInlinePart(EmailContent part){
			part.makeInline();
			addPart(part);
		}
		
		
		
		public void addAttachment(EmailContent part){
			part.makeAttachment();
			addPart(part);
		}
		
}
