package gardevex.mail;

import java.util.Iterator;
import java.util.Random;

import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

import gardevex.html.HtmlDocument;
import gardevex.html.HtmlElement;
import gardevex.html.HtmlTag;

/**
 * Represents a multipart/related body part, that can hold HtmlContent that
 * an be formatted according to files that are attached as attachments.  The
 * root multipart/related type should hold an HtmlContent object with images
 * contained in img tags of the form:<p>
 *
 * &lt;img src="my-image.jpg"&gt;<p>
 *
 * And the my-image.jpg file should be attached, similarly to a typical
 * attachment.  Hint: Use the makeAttachment() method in EmailContent, or
 * make use of Related.convertImageNamesToCids(). */

public class Related extends Mixed{
	/**
	 * Created lazily on the first makeCid call and guarded by that method's class-level lock.
	 */
	private static Random random = null;
	
	
	
	public Related(){}
	
	
	
	public Related(Multipart multi) throws MailException{
		super(multi);
		
		if (!multi.getContentType().startsWith("multipart/related"))
			throw new MailException("Multipart object is not multipart/related type.  Found "+multi.getContentType()+" instead.");
	}



/**
 * Mime-type is "multipart/related". */

	public String getContentType(){
		return "multipart/related";
	}

	
	
	MimeMultipart getMimeMultipartInstance(){
		return new MimeMultipart("related");
	}
	
	
	
	
	
/**
 * Converts all messages of form &lt;img src="cid:x"&gt; within the
 * HtmlContent objects of this Related multipart to &lt;img src="imagename.jpg"&gt;
 * (if imagename.jpg has content-id x in this Related multipart) and stores
 * the new text in the HtmlContent object.  If a correspondence cannot be
 * made, the tag is left unchanged. */

	public void convertCidsToImageNames(){
		// Any MailException is ignored, so this method never reports a failed conversion.
		try{convert(this, false);}catch(MailException e){}
	}
	
	
	
/**
 * Converts all references to images in this Related multipart from form
 * "&lt;img src="file.jpg"&gt;" or "&lt;img src="/images/file.jpg"&gt;"
 * to "&lt;img src="cid:x"&gt;"
 * where x is the content-id of an EmailContent object that is attached to
 * this Related multipart and the EmailContent object's filename is "file.jpg".
 * Sources starting with http:// or https:// are left unchanged.
 *
 * A MailException will be thrown if the file name cannot be resolved to
 * exactly one EmailContent object. */

	public void convertImageNamesToCids() throws MailException{convert(this, true);}
	
	
	
/**
 * If toCids, then images will be converted from img src="filename.jpg" to
 * img src="cid:xxx".  If not toCids, then the reverse will take place. */

	private void convert(MultipartContent mc, boolean toCids) throws MailException{
		// Only HtmlContent parts are rewritten and Alternative parts are searched recursively.
		// Image lookups always use this Related's own parts, even for HTML nested in an
		// Alternative.
		Iterator<EmailContent> i = mc.getParts().iterator();
		while (i.hasNext()){
			EmailContent part = i.next();
			if (part instanceof HtmlContent){
				HtmlContent content = (HtmlContent)part;
				HtmlDocument doc = content.toHtmlDocument();
				for (int j = 0; j < doc.getNumberOfElements(); j++){
					if (toCids)
						convertToCids(doc.getElement(j));
					else
						convertToImageNames(doc.getElement(j));
				}
				// The text is replaced with the serialized document even when no tag changed.
				content.setText(doc.toString());
			}
			else if (part instanceof Alternative)
				convert((Alternative)part, toCids);
		}
	}
	
	
	
/**
 * Converts all html tags of the form "&lt;img src="cid:xx"&gt;", here and in
 * nested tags, to &lt;img src="filename"&gt;.  If the Related multipart
 * does not have an EmailContent object with content-id xx and a filename, the
 * tag is left unchanged. */
	
	private void convertToImageNames(HtmlElement el){
		if (!(el instanceof HtmlTag))
			return;
		
		HtmlTag tag = (HtmlTag)el;
		
		//this tag is the one we want
		if (tag.getTagName().equalsIgnoreCase("img")){
			String cid = tag.getAttribute("src");
			//only proceed if this is actually a cid tag
			if (cid != null && cid.startsWith("cid:")){
				//extract out the cid
				cid = cid.substring(4);
				boolean done = false;
				for (int i = 0; i < getParts().size() && !done; i++){
					// The first part with a matching content-id and a filename wins; a match
					// without a filename is passed over and the search goes on.
					if (getParts().get(i).getContentId() != null && getParts().get(i).getContentId().equals(cid)){
						if (getParts().get(i).getFilename() != null){
							tag.addAttribute("src", getParts().get(i).getFilename());
							done = true;
						}
					}
				}
			}
		}
		
		// Children are visited whether or not this tag is an img.
		for (int i = 0; i < tag.getNumberOfElements(); i++)
			convertToImageNames(tag.getElement(i));
	}
	
	
	
/**
 * Converts all img tags with a source attribute that is not prefixed by cid:,
 * http://, or https://, to an img tag with src="cid:x", where x is the content-id
 * of attachment that is contained in this Related multipart with filename
 * equal to whatever is specified in the source attribute.  If none exists,
 * a MailException is thrown. This is to make sure that references to images
 * internal to the email are accurate.
 * 
 * When the cid for a file is generated, it is stored as the content-id of the
 * EmailContent object, so the part gets the matching Content-ID header,
 * making the image viewable as part of the email. */

	private void convertToCids(HtmlElement el) throws MailException{
		if (!(el instanceof HtmlTag))
			return;
		
		HtmlTag tag = (HtmlTag)el;
		
		if (tag.getTagName().equalsIgnoreCase("img")){
			String src = tag.getAttribute("src");
			//only proceed if this is NOT a cid tag
			if (src != null && !src.startsWith("cid:")
					&& !src.startsWith("http://") && !src.startsWith("https://")){
				//strip the directories from the beginning of the file path
				if (src.indexOf("/") != -1)
					src = src.substring(src.lastIndexOf("/")+1);
				
				boolean found = false;
				Iterator<EmailContent> i = getParts().iterator();
				while (i.hasNext()){
					EmailContent part = i.next();
					// Filenames must match exactly, including case. On a second match the tag and
					// the first part have already been updated when the exception is thrown.
					if (part.getFilename() != null && part.getFilename().equals(src)){
						if (found)
							throw new MailException("Ambiguity. The image with src=\""+src+"\" has multiple attachments with that name in this Related multipart");
						
						String cid = part.getContentId();
						// An existing content-id is reused, so every tag that names the same file
						// points at the same id.
						if (cid == null){
							cid = makeCid();
							part.setContentId(cid);
						}
						tag.addAttribute("src", "cid:"+cid);
						found = true;
					}
				}
				//We checked all the parts and no image has this filename
				if (!found)
					throw new MailException("The image with src=\""+src+"\" has no corresponding attachment in this Related multipart");
			}
		}
		
		for (int i = 0; i < tag.getNumberOfElements(); i++)
			convertToCids(tag.getElement(i));
	}
	
	
	
/**
 * Creates a random content-id, probably unique. */

	private static synchronized String makeCid(){
		// Seeded once with the current time, then shared by all later calls.
		if (random == null)
			random = new Random(System.currentTimeMillis());
		
		StringBuffer buf = new StringBuffer();
		// This yields ids like "482.0193746--mailer.example": 3 digits, a dot and 7 digits, which
		// gives 10^10 possible ids.
		for (int i = 0; i < 3; i++)
			buf.append(random.nextInt(10));
		buf.append(".");
		for (int i = 0; i < 7; i++)
			buf.append(random.nextInt(10));
		buf.append("--mailer.example");
		
		return buf.toString();
	}
	
}
