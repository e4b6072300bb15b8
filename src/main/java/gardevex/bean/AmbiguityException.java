package gardevex.bean;

/**
 * <code>AmbiguityException</code> is thrown when an ambiguous lookup
 * is requested.
 *  
 */


public class AmbiguityException extends RuntimeException {


	/**
	 * Create the object with no message.  
	 */

	public AmbiguityException() {
		super();
	}


	/**
	 * Create the object with the given message.  
	 * @param msg The message.
	 */

	public AmbiguityException( String msg ) {
		super( msg );
	}
}
