package gardevex.mail;

/**
 * Represents a plain text document (mime-type: text/plain).  For all practical
 * purposes, you will not need to specify a character set and can instead
 * accept the default you are given.  In unusual circumstances where a character
 * set different than the system's default is required, it may be specified here. */

public class PlainText extends StringContent{
	
/**
 * Creates a plain text document with the system's default character set. */

	public PlainText(String text){
		this(text, null);
	}
	
	
	
/**
 * Creates a plain text document with the specified character set. */

	public PlainText(String text, String charset){
		super(text, "text/plain", charset);
	}

}
