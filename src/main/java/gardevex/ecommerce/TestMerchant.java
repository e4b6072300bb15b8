package gardevex.ecommerce;

import java.io.IOException;
import java.util.Random;

import gardevex.DateUtility;

/**
*This is a class that emulates an actual merchant's API.
*It can be used for testing purposes.
*Since it does not use real cards numbers, no money would ever
*actually be transferred on a real purchase.
*<p> The last digit of the card number determines the behavior of this class.<br>
*0 through 3 = approves card and returns authorization code<br>
*4 = indicates that credit limit has been exceeded<br>
*5 = invalid card number<br>
*6 = wrong date<br>
*7 = receiving unexpected results from the merchant gateway (HTML)<br>
*8 = transaction could not be processed<br>
*9 = communications failure<br>
*<p>
*It is not acceptable to use this code in a production environment!
*/
public class TestMerchant implements MerchantAccount
{
	/*
	 *This method emulates a real merchant API.
	 *It doesn't hand out real auth numbers--it returns random ones.
	 */
	public Authorization process(CreditCard cc)
			throws IOException,TransactionException
	{
		checkData(cc);
		int last = Integer.parseInt(cc.getCardNumber().substring(cc.getCardNumber().length()-1));
		StringBuffer buf = new StringBuffer();
		Random rand = new Random((new DateUtility()).getMilliseconds());
		for (int i=0; i<10; i++)
			buf.append(rand.nextInt(10));
		String tcode = buf.toString();

		if (last==4)
		{
			DeclinedException de = new DeclinedException("Your credit limit has been reached.");
			de.setTransactionCode(tcode);
			throw de;
		}
		else if (last==5)
		{
			DeclinedException de = new DeclinedException("Your credit card number is not valid.");
			de.setTransactionCode(tcode);
			throw de;
		}
		else if (last==6)
		{
			DeclinedException de = new DeclinedException("The expiration date given does not match our records.");
			de.setTransactionCode(tcode);
			throw de;
		}
		else if (last==7)
			throw new UnexpectedResponseException("<html><body>Some weird text that I don't know how to interpret.</body></html>");
		else if (last==8)
			throw new TransactionException("The transaction failed for unknown reasons.");
		else if (last==9)
			throw new IOException("Communications failure with merchant gateway.");
		buf = new StringBuffer();
		for (int i=0;i<6; i++)
			buf.append(rand.nextInt(10));
		return new Authorization(buf.toString(), tcode);
	}
	
	/*
	 *This method throws a TransactionException if any essential data has been left out.
	 *This method is only used for testing purposes.
	 */
	private void checkData(CreditCard cc) throws TransactionException
	{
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
		if (cc.getAmount().getCents()==0)
			throw new TransactionException("Amount to charge cannot be zero");
		if (cc.getExpiration().before(new DateUtility()))
			throw new DeclinedException("The expiration date for this credit card has passed");
	}
}
