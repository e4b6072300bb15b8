package gardevex.mail;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Initializes and holds a String as-is. */

public class StringContent extends EmailContent{
	private String _text;
	private String _type;
	private String _charset;

	
	
/**
 * Creates a new String part with the given text and mime-type.  The character
 * set is not specified, which will usually lead to the default character set
 * of the system to be used. */
	
	public StringContent(String text, String contentType){
		// A null charset leaves the charset parameter out of getContentType.
		this(text, contentType, null);
	}
	

	
/**
 * Creates a new String part with the given text, mime-type, and character set.
 * This constructor should be used when your application needs to have a
 * different character set than the system's default. */
	
	public StringContent(String text, String contentType, String charset){
		super();
		_text = text;
		_type = contentType;
		_charset = charset;
	}
	
	
	
/** Returns the String held in this EmailContent object. */
	
	public String getText(){
		return _text;
	}
	
	
	
/** Mime-type is whatever value is passed into the constructor. */
	
	public String getContentType(){
		// For example, "text/plain" with "UTF-8" gives "text/plain; charset=UTF-8".
		return _charset == null ? _type : _type + "; charset=" + _charset;
	}
	
	
	
/** Returns the character set specified in the mime type.
 *  Returns null if none was specified. */
	
	public String getCharset(){
		return _charset;
	}
	
	
	
/** Sets the text of this EmailContent object. */
	
	public void setText(String s){
		_text = s;
	}
	
	
	
/**
 * Sets the character set of this EmailContent object.  If the object is later
 * to be reused in a J2EE Multipart object (such as after a
 * Related.convertImageNamesToCids() or Related.convertCidsToImageNames()
 * transformation), then the same class can be constructed if this value is
 * to give a valid string literal for java.nio.charset.Charset.forName(...).
 * Otherwise, J2EE might give an "unsupported encoding" error. */
	
	public void setCharset(String s){
		_charset = s;
	}
	
	
	
/** Behaves the same as getText(). */
	
	public String toString(){
		return _text;
	}
	
	
	
	Object toJ2eeObject(){
		// The raw String is returned; the charset is not applied here.
		return _text;
	}
	
	
	
	static StringContent getStringContent(Part part){
		try{
			if (! (part.getContent() instanceof String))
				throw new IllegalArgumentException("Content is not String type: "+part.getContent().getClass().getName()+"(mime-type: "+part.getContentType()+")");
			
			String contentType = part.getContentType();
			// Only the bare mime-type is kept for the checks below, so "text/html; charset=utf-8"
			// becomes "text/html".
			if (contentType.indexOf(";") != -1)
				contentType = contentType.substring(0, contentType.indexOf(";")).trim();
			
			//extract the charset parameter, if any
			String charset = null;
			// The search is case-insensitive, so "Charset=" is found too. The 8 added below is the
			// length of "charset=".
			int charsetloc = part.getContentType().toLowerCase().indexOf("charset=");
			if (charsetloc != -1){
				charset = part.getContentType().substring(charsetloc+8).trim();
				if (charset.indexOf(";") != -1)
					charset = charset.substring(0, charset.indexOf(";")).trim();
				// Quotes are removed, so charset="utf-8" becomes utf-8.
				charset = charset.replace("\"", "");
			}
			
			// The match is exact and case-sensitive, so a type such as "TEXT/HTML" becomes a plain
			// StringContent.
			if (contentType.equals("text/plain"))
				return new PlainText((String)part.getContent(), charset);
			else if (contentType.equals("text/html"))
				return new HtmlContent((String)part.getContent(), charset);
			else
				return new StringContent((String)part.getContent(), contentType, charset);
		}
		catch (MessagingException e){
			throw new RuntimeException(e);
		}
		catch (IOException e){
			throw new RuntimeException(e);
		}
	}
	
}
