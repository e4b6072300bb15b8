/*
 * Signals a declined card. It keeps the raw reason, prefixes the message with "Card declined: ",
 * and lets package code attach a transaction id and a numeric reason code, which default to null
 * and 0.
 */
package gardevex.ecommerce;

public class DeclinedException extends TransactionException
{
	private String _reason;
	private String _transactionId;
	private int _reasonCode;
	
	public DeclinedException(String reason)
	{
		super("Card declined: " + reason);
		_reason = reason;
		_transactionId = null;
		_reasonCode = 0;
	}

	void setTransactionCode(String s)
	{
		_transactionId = s;
	}
	
	void setReasonCode(int i)
	{
		_reasonCode = i;
	}
	
	public String getReason()
	{
		return _reason;
	}
	
	public String getTransactionCode()
	{
		return _transactionId;
	}
	
	public int getReasonCode()
	{
		return _reasonCode;
	}
}
