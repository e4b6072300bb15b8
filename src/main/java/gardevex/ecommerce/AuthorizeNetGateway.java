/*
 * Charges a credit card through the Authorize.net gateway by posting form fields over HTTP and
 * turning the pipe-delimited reply into an Authorization or an exception. Setters configure
 * credentials, transaction type, protocol version, test mode and gateway address. process then
 * validates the configuration and card in checkData, builds and sends the POST, splits and
 * unquotes the reply, and maps its response code to a result. The instance holds only
 * configuration, and each process call creates its own HttpClient and PostMethod.
 */
package gardevex.ecommerce;

import java.io.IOException;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

import gardevex.DateUtility;
import gardevex.Util;

public class AuthorizeNetGateway implements MerchantAccount
{
	private String _transactionKey;
	private String _username;
	private String _transactionType;
	private String _version;
	private boolean _test;
	private String _gatewayUrl = "https://secure.authorize.net/gateway/transact.dll";
	
	/**
	 * Both values are sent to the gateway and also used to parse its reply, so the request format
	 * and the parsing always agree.
	 */
	private static final String DELIM_CHAR = "|";
	private static final String ENCAP_CHAR = "\"";
	
	public static final String AUTH_CAPTURE = "AUTH_CAPTURE";
	public static final String AUTH_ONLY = "AUTH_ONLY";
	public static final String CAPTURE_ONLY = "CAPTURE_ONLY";
	public static final String CREDIT = "CREDIT";
	public static final String VOID = "VOID";
	public static final String PRIOR_AUTH_CAPTURE = "PRIOR_AUTH_CAPTURE";
	
	/**
	 * Credentials start null, so process fails in checkData until setTransactionKey and
	 * setUsername are called; the type defaults to AUTH_CAPTURE.
	 */
	public AuthorizeNetGateway()
	{
		_transactionKey = null;
		_username = null;
		_transactionType = AUTH_CAPTURE;
		_version = null;
		_test = false;
	}
	
	public void setTransactionKey(String key)
	{
		_transactionKey = key;
	}
	
	public void setUsername(String s)
	{
		_username = s;
	}
	
	public void setVersion(String v)
	{
		_version = v;
	}
	
	public void setTransactionType(String transactionType)
	{
		_transactionType = transactionType;
	}
	
	/**
	 * Sets the address the transactions are posted to.
	 */
	public void setGatewayUrl(String url)
	{
		_gatewayUrl = url;
	}
	
	/**
	 * Adds x_test_request=TRUE to every later request; returns this so it can be chained after
	 * construction.
	 */
	public AuthorizeNetGateway test()
	{
		_test = true;
		return this;
	}
	
	public String getTransactionKey()
	{
		return _transactionKey;
	}
	
	public String getUsername()
	{
		return _username;
	}
	
	public Authorization process(CreditCard cc)
		throws IOException, TransactionException
	{
		// Validation runs before any connection is opened, so missing data is reported without
		// contacting the gateway.
		checkData(cc);
		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod(_gatewayUrl);
		post.addParameter("x_login", _username);
		post.addParameter("x_tran_key", _transactionKey);
		
		post.addParameter("x_delim_data", "TRUE");
		post.addParameter("x_relay_response", "FALSE");
		post.addParameter("x_amount", cc.getAmount().toString(false));
		post.addParameter("x_method", "CC");
		post.addParameter("x_type", _transactionType);
		post.addParameter("x_card_num", cc.getCardNumber());
		// Single-digit months are zero-padded: month 3 with year 2027 gives 03/2027.
		post.addParameter("x_exp_date", (cc.getExpMonth() < 10 ? "0" : "")+cc.getExpMonth()+"/"+cc.getExpYear());

		// x_version is sent only when setVersion gave a value.
		if (_version != null)
			post.addParameter("x_version", _version);
		if (_test)
			post.addParameter("x_test_request", "TRUE");
		
		post.addParameter("x_delim_char", DELIM_CHAR);
		post.addParameter("x_encap_char", ENCAP_CHAR);
		
		// Names are left out when empty as well as when null; the address fields below are skipped
		// only when null.
		if (cc.getFirstName() != null && !cc.getFirstName().equals(""))
			post.addParameter("x_first_name", cc.getFirstName());
		if (cc.getLastName() != null && !cc.getLastName().equals(""))
			post.addParameter("x_last_name", cc.getLastName());
		// add billing address
		if (cc.getBillingAddress().getAddress1() != null)
			post.addParameter("x_address", cc.getBillingAddress().getAddress1());
		if (cc.getBillingAddress().getCity() != null)
			post.addParameter("x_city", cc.getBillingAddress().getCity());
		if (cc.getBillingAddress().getState() != null)
			post.addParameter("x_state", cc.getBillingAddress().getState());
		if (cc.getBillingAddress().getZip() != null)
			post.addParameter("x_zip", cc.getBillingAddress().getZip());
		
		String result;
		try
		{
			// releaseConnection in the finally block frees the connection even when executeMethod
			// throws, and the IOException still reaches the caller.
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
		}
		finally
		{
			post.releaseConnection();
		}
		// tokenize
		List<String> vec = Util.tokenizeAllowBlank(result, DELIM_CHAR);
		// remove possible quotes
		for (int i=0; i<vec.size(); i++)
		{
			// A quoted token such as "1" becomes 1, so the numeric fields can be parsed.
			String s = vec.get(i);
			if (s.startsWith(ENCAP_CHAR) && s.endsWith(ENCAP_CHAR))
				vec.set(i, s.substring(1, s.length()-1));
		}
		
		try
		{
			// Fields are read by position: 0 is the response code, 2 the reason code, 3 the reason
			// text, 4 the approval code and 6 the transaction id.
			int responsecode = Integer.parseInt(vec.get(0));
			int reasoncode = Integer.parseInt(vec.get(2));
			String reasonText = vec.get(3);
			String approvalCode = vec.get(4); 
			String transactionId = vec.get(6);
			
			// Code 1 returns the approval code and transaction id. Code 2 throws DeclinedException
			// carrying the id and reason code, and code 3 throws TransactionException with the
			// reason text. Any other code becomes UnexpectedResponseException with the raw body.
			if (responsecode == 1)
			{ // Approved
				return new Authorization(approvalCode, transactionId);
			}
			else if (responsecode == 2)
			{ // Declined
				DeclinedException e = new DeclinedException(reasonText);
				e.setTransactionCode(transactionId);
				e.setReasonCode(reasoncode);
				throw e;
			}
			else if (responsecode == 3)
			{ // Error
				throw new TransactionException(reasonText);
			}
			else
				throw new UnexpectedResponseException("Response code is " + responsecode + ", reason code is " + reasoncode + ", reason is " + reasonText, result);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new UnexpectedResponseException("Only " + vec.size() + " elements were tokenized out of the Authorize.net response.  Cannot build authorization response.", result);
		}
		catch (NumberFormatException e)
		{
			// Non-numeric text in field 0 or 2 is reported together with the raw reply.
			throw new UnexpectedResponseException("The Authorize.net response has no numeric response or reason code.", result);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, so the null amount check must come before
	 * getCents. A card whose expiration is before the current date is rejected with
	 * DeclinedException rather than a plain TransactionException.
	 */
	private void checkData(CreditCard cc)
		throws TransactionException
	{
		if (getTransactionKey() == null)
			throw new TransactionException("Missing Authorize.net transaction key");
		if (getUsername() == null)
			throw new TransactionException("Missing Authorize.net username");
		if (cc.getCardNumber() == null)
			throw new TransactionException("Missing the credit card number");
		
		if (cc.getExpMonth() == 0 || cc.getExpYear() == 0)
			throw new TransactionException("Missing card expiration date");
		if (cc.getAmount() == null)
			throw new TransactionException("Missing amount to charge");
		if (cc.getAmount().getCents() == 0)
			throw new TransactionException("Amount to charge cannot be zero");
		if (cc.getExpiration().before(new DateUtility()))
			throw new DeclinedException("The expiration date for this credit card has passed");
	}
}
