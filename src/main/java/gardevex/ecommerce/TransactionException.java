package gardevex.ecommerce;

/**
 * Thrown when a transaction with the merchant gateway fails.
 */
public class TransactionException extends Exception
{
	/**
	 * For failures with no message to add.
	 */
	public TransactionException()
	{
		super();
	}

	public TransactionException(String message)
	{
		super(message);
	}
}
