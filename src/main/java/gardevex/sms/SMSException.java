package gardevex.sms;

/**
 * Thrown when a page cannot be sent.
 */
public class SMSException extends Exception {

	public SMSException(String msg) {
		super(msg);
	}

	public SMSException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
