/*
 * Charges a credit card through a Linkpoint payment page by posting form fields and searching the
 * returned HTML for the hidden inputs that carry the status, codes and failure reason. The store
 * id, an optional referring page and the gateway address are set beforehand. process validates
 * them and the card in checkData and posts the order. Depending on which status input the page
 * holds, it then throws DeclinedException, returns an Authorization or throws
 * UnexpectedResponseException. Each call uses its own HttpClient and PostMethod.
 */
package gardevex.ecommerce;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;

import gardevex.DateUtility;

public class LinkpointGateway implements MerchantAccount
{
	private String _store = null;
	private String _referringPage = null;
	/**
	 * This is the address process posts to until setGatewayUrl replaces it.
	 */
	private String _gatewayUrl = "https://staging.linkpt.net/lpc/servlet/lppay";
	
	public void setStore(String id)
	{
		_store = id;
	}
	
	public void setReferringPage(String url)
	{
		_referringPage = url;
	}
	
	/**
	 * Sets the address the transactions are posted to.
	 */
	public void setGatewayUrl(String url)
	{
		_gatewayUrl = url;
	}
	
	public String getStore()
	{
		return _store;
	}
	
	public String getReferringPage()
	{
		return _referringPage;
	}
	
	public Authorization process(CreditCard cc)
		throws IOException, TransactionException
	{
		checkData(cc);
		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod(_gatewayUrl);
		post.addParameter("2000", "Submit");
		post.addParameter("mode", "payplus");
		
		// referurl is sent only when setReferringPage gave a value.
		if (_referringPage != null)
			post.addParameter("referurl", _referringPage);
		
		// Billing and shipping country are always sent as US, whatever the address holds.
		post.addParameter("bcountry", "US");
		post.addParameter("scountry", "US");
		post.addParameter("storename", _store);
		
		post.addParameter("bname", cc.getName());
		post.addParameter("baddr1", cc.getBillingAddress().getAddress1());
		if (cc.getBillingAddress().getAddress2() != null)
			post.addParameter("baddr2", cc.getBillingAddress().getAddress2());
		post.addParameter("bcity", cc.getBillingAddress().getCity());
		if (cc.getBillingAddress().getState() != null)
			post.addParameter("bstate", cc.getBillingAddress().getState());
		if (cc.getBillingAddress().getZip() != null)
			post.addParameter("bzip", cc.getBillingAddress().getZip());
		
		post.addParameter("cardnumber", cc.getCardNumber());
		// translateCCType turns the card type into a one-letter code.
		post.addParameter("cctype", translateCCType(cc.getCardType()));
		// Month 3 is sent as 03; the year is sent as given.
		post.addParameter("expmonth", (cc.getExpMonth() < 10 ? "0" : "")+Integer.toString(cc.getExpMonth()));
		post.addParameter("expyear", Integer.toString(cc.getExpYear()));
		post.addParameter("chargetotal", cc.getAmount().toString(false));
		
		String result;
		try
		{
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
		}
		finally
		{
			// The connection is released even when executeMethod throws, and the IOException
			// propagates.
			post.releaseConnection();
		}
		// The order id comes from a hidden input named OID, falling back to lowercase oid, and
		// stays null if neither is present. Matching is exact text, so any change in the attribute
		// quoting or case makes the lookup miss.
		String oid = StringUtils.substringBetween(result, "<INPUT type=\"hidden\" name=\"OID\" value=\"", "\">");
		if (oid == null)
			oid = StringUtils.substringBetween(result, "<INPUT type=\"hidden\" name=\"oid\" value=\"", "\">");
		
		// DECLINED and FRAUD are checked before APPROVED. Both throw DeclinedException with the
		// failReason text, plus the order id as transaction code when one was found.
		if (result.indexOf("<INPUT type=\"hidden\" name=\"status\" value=\"DECLINED\">") != -1 ||
			result.indexOf("<INPUT type=\"hidden\" name=\"status\" value=\"FRAUD\">") != -1)
		{
			String err = StringUtils.substringBetween(result, "<INPUT type=\"hidden\" name=\"failReason\" value=\"", "\">");
			DeclinedException de = new DeclinedException(err);
			if (oid != null)
				de.setTransactionCode(oid);
			throw de;
		}
		else if (result.indexOf("<INPUT type=\"hidden\" name=\"status\" value=\"APPROVED\">") != -1)
		{
			// The refnumber value becomes the authorization code and approval_code the transaction
			// code.
			String tcode = StringUtils.substringBetween(result, "<INPUT type=\"hidden\" name=\"approval_code\" value=\"", "\">");
			String acode = StringUtils.substringBetween(result, "<INPUT type=\"hidden\" name=\"refnumber\" value=\"", "\">");
			// Leading zeros are stripped only while more than six characters remain: 0001234
			// becomes 001234, and a value of six or fewer characters is kept whole.
			while (acode.startsWith("0") && acode.length() > 6)
				acode = acode.substring(1);
			return new Authorization(acode, tcode);
		}
		else
			throw new UnexpectedResponseException("No approval status found in CC response.", result);
	}

	/**
	 * Unrecognized types map to the empty string; checkData has already rejected type 0 before
	 * this runs.
	 */
	private String translateCCType(int type)
	{
		if (type == CreditCard.VISA)
			return "V";
		else if (type == CreditCard.MASTERCARD)
			return "M";
		else if (type == CreditCard.DISCOVER)
			return "D";
		else if (type == CreditCard.AMERICAN_EXPRESS)
			return "A";
		else if (type == CreditCard.JCB)
			return "J";
		else if (type == CreditCard.DINERS_CLUB)
			return "C";
		else
			return "";
	}
	
	/**
	 * Beyond the checks Authorize.net makes, this also requires the cardholder name, a card type
	 * and every billing field except address2. The null amount check must precede getCents, and an
	 * expiration before the current date throws DeclinedException.
	 */
	private void checkData(CreditCard cc)
		throws TransactionException
	{
		if (getStore() == null)
			throw new TransactionException("Missing Linkpoint store id");
		if (cc.getName() == null)
			throw new TransactionException("Missing the name of the cardholder");
		if (cc.getBillingAddress().getAddress1() == null)
			throw new TransactionException("Missing the cardholder's address");
		if (cc.getBillingAddress().getCity() == null)
			throw new TransactionException("Missing the cardholder's city");
		if (cc.getBillingAddress().getState() == null)
			throw new TransactionException("Missing the cardholder's state");
		if (cc.getBillingAddress().getZip() == null)
			throw new TransactionException("Missing the cardholder's zip code");
		
		if (cc.getCardNumber() == null)
			throw new TransactionException("Missing the credit card number");
		if (cc.getCardType() == 0)
			throw new TransactionException("Missing the credit card type");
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
