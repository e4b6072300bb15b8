package gardevex.ecommerce;

/**
 * This exception happens when something unexpected occurs such as when the merchant gateway does something bizarre.
 * The response property gives the text of what was received from the merchant gateway.
 */
public class UnexpectedResponseException extends TransactionException
{
	private String _response;
	
	/**
	 * Constructs a UnexpectedResponseException.
	 */
	UnexpectedResponseException(String response) {
		super();
		_response = response;
	}
	
	/**
	 * Constructs a UnexpectedResponseException with the specified detail message.
	 */
	UnexpectedResponseException(String message, String response) {
		super(message);
		_response = response;
	}
	
	/**
	 * Gets the text of what was received from the merchant gateway.
	 * @return The text of what was received from the merchant gateway
	 */
	public String getResponse()
	{
		return _response;
	}
}
