package gardevex.ecommerce;

public class Authorization
{
	private String _authCode;
	private String _transCode;
	
	Authorization(String authCode, String transactionCode)
	{
		_authCode = authCode;
		_transCode = transactionCode;
	}
	
	/**
	 * Returns the authorization code assigned to this payment.
	 * @return The authorization code assigned to this payment.
	 */
	public String getAuthorizationCode()
	{
		return _authCode;
	}
	
	/**
	 * Returns the transaction code assigned to this payment.
	 * @return The transaction code assigned to this payment.
	 */
	public String getTransactionCode()
	{
		return _transCode;
	}
	
	/**
	 * @see Object#toString()
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer(super.toString());
		buf.append("; Authorization code: ").append(_authCode);
		buf.append("; Transaction code: ").append(_transCode);
		return buf.toString();
	}
}
