/*
 * Represents a multipart email body as an ordered list of EmailContent parts and converts it to
 * and from JavaMail multiparts. On the reading side, getMultipartContent picks a subclass from the
 * multipart's content type, and that subclass's constructor converts each body part through
 * EmailContent.getInstance. On the writing side, toMultipart asks the subclass for an empty
 * MimeMultipart and wraps each part's toJ2eeObject result in a MimeBodyPart. Nested multiparts
 * recurse, because toJ2eeObject here returns another MimeMultipart.
 */
package gardevex.mail;

import java.util.List;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * The superclass of Alternative, Mixed, Related, and Report. */

public abstract class MultipartContent extends EmailContent{
	private List<EmailContent> _parts;



	MultipartContent(){
		_parts = new Vector<EmailContent>();
	}



	MultipartContent(Multipart mp) throws MailException{
		this();

		try{
			for (int i = 0; i < mp.getCount(); i++){
				EmailContent content = EmailContent.getInstance(mp.getBodyPart(i));
				_parts.add(content);
			}
		}
		catch (MessagingException e){
			throw new MailException(e);
		}
	}



	static MultipartContent getMultipartContent(Multipart multi) throws MailException{
		// Matching on the prefix lets parameters follow the subtype, so "multipart/mixed;
		// boundary=x" yields Mixed; any other subtype throws.
		if (multi.getContentType().startsWith("multipart/alternative"))
			return new Alternative(multi);
		else if (multi.getContentType().startsWith("multipart/mixed"))
			return new Mixed(multi);
		else if (multi.getContentType().startsWith("multipart/report"))
			return new Report(multi);
		else if (multi.getContentType().startsWith("multipart/related"))
			return new Related(multi);
		else
			throw new MailException("Unrecognized mime-type: "+multi.getContentType());
	}



	/**
	 * Returns the live list, so changes made through it show up in later toMultipart output.
	 */
	public List<EmailContent> getParts(){
		return _parts;
	}



	public void addPart(EmailContent content){
		_parts.add(content);
	}



	abstract MimeMultipart getMimeMultipartInstance();



	Object toJ2eeObject() throws MailException{
		return toMultipart();
	}



	public MimeMultipart toMultipart() throws MailException{
		MimeMultipart mm = getMimeMultipartInstance();
		for (EmailContent ec: getParts()){
			MimeBodyPart part = new MimeBodyPart();
			Object j2ee = ec.toJ2eeObject();
			try{
				// A Multipart carries its own type, so only plain objects get the part's content
				// type.
				if (j2ee instanceof DataHandler)
					part.setDataHandler((DataHandler)j2ee);
				else if (j2ee instanceof Multipart){
					part.setContent((Multipart)j2ee);
				}
				else
					part.setContent(j2ee, ec.getContentType());

				if (ec.isInline())
					part.setDisposition(Part.INLINE);

				// Checked after inline, so a part that reports both ends up with the attachment
				// disposition.
				if (ec.isAttachment())
					part.setDisposition(Part.ATTACHMENT);

				if (ec.getFilename() != null)
					part.setFileName(ec.getFilename());

				// Angle brackets are added here, so a stored id "logo" becomes "<logo>"; callers
				// keep the bare id.
				if (ec.getContentId() != null)
					part.setContentID("<"+ec.getContentId()+">");

				mm.addBodyPart(part);
			}
			catch (MessagingException e){
				// The first failing part aborts the whole conversion.
				throw new MailException(e);
			}
		}
		return mm;
	}



/**
 * Gives a brief overview of the Multipart parts held within this object.  Gives
 * the classname of the EmailContent object, its reported content-type, 
 * filename, and content-id.  This can be seen as a good toString()
 * implementation to use when debugging. */

	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString()).append("\n");

		List<EmailContent> parts = getParts();
		for (int i = 0; i < parts.size(); i++){
			buf.append("Part ").append(i).append(": ").append(parts.get(i).getClass().getName()).append("@");
			buf.append(parts.get(i).hashCode()).append("\n");
			buf.append("Content type: ").append(parts.get(i).getContentType()).append("\n");
			buf.append("Filename: ").append(parts.get(i).getFilename()).append("\n");
			buf.append("Content-id: ").append(parts.get(i).getContentId()).append("\n");
			buf.append("\n");
		}

		return buf.toString();
	}
	
}
