package gardevex.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Thrown when XML cannot be parsed
 */
public class XMLParseException extends Exception {

	/**
	 * Creates an XMLParseException with an error message
	 * @param error The error message to describe the exception
	 */
	public XMLParseException(String error) {
		super(error);
	}

	/**
	 * Creates an XMLParseException from a SAXParseException object
	 * @param spe
	 */
	public XMLParseException(SAXParseException spe) {
		super("** Parsing error , line "+spe.getLineNumber()+", uri "+spe.getSystemId()+" "+spe.getMessage());
	}

	/**
	 * Creates an XMLParseException from a SAXException object
	 * @param e
	 */
	public XMLParseException(SAXException e) {
		super(e.getMessage());
	}

	/**
	 * Creates an XMLParseException from a ParserConfigurationException object
	 * @param e
	 */
	public XMLParseException(ParserConfigurationException e) {
		super(e.getMessage());
	}

	/**
	 * Creates an XMLParseException from an IOException object
	 * @param e
	 */
	public XMLParseException(IOException e) {
		super("IOException: "+e.getMessage());
	}

}
