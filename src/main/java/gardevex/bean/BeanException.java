package gardevex.bean;

import java.io.PrintStream;

/**
 * <code>BeanException</code> is thrown during bean operation, optionally
 * wrapping a root cause.
 *  
 */


public class BeanException extends RuntimeException {

	private Throwable _nested;
	

	/**
	 * Create the object with no message.  
	 */

	public BeanException() {
		super();
	}


	/**
	 * Create the object with the given message.  
	 * @param msg The message.
	 */

	public BeanException( String msg ) {
		super( msg );
	}


	/**
	 * Create the object with the given cause.
	 */
	
	public BeanException( Throwable e ) {
		super( e.getMessage() );
		_nested = e;
	}

	
	/**
	 * Create the object with the given message and cause.
	 */

	public BeanException( String msg, Throwable e ) {
		super( msg );
		_nested = e;
	}

	
	/**
	 * Print the stack trace, including the root cause, if any.
	 */
	
	@Override
	public void printStackTrace( PrintStream s ) {
		super.printStackTrace( s );
		if ( _nested != null ) {
			s.println( "\nroot cause:" );
			_nested.printStackTrace(s);
		}
	}
	
	
	/**
	 * Return a string that includes the root cause, if any.
	 */
	
	@Override
	public String toString() {
		return super.toString() + ( _nested == null ? "" : "\n\nRoot cause: " + _nested.toString() );
	}
}
