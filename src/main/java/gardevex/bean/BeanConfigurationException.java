package gardevex.bean;

/**
 * <code>BeanConfigurationException</code> is thrown when a bean is not
 * set up in a way that the persistence layer can work with.
 */
public class BeanConfigurationException extends BeanException {

	/**
	 * Used when there is no underlying cause to pass on.
	 */
	public BeanConfigurationException( String msg ) {
		super( msg );
	}

	/**
	 * Keeps the cause so the original failure stays in the stack trace.
	 */
	public BeanConfigurationException( String msg, Throwable e ) {
		super( msg, e );
	}

	public BeanConfigurationException( Throwable e ) {
		super( e );
	}
}
