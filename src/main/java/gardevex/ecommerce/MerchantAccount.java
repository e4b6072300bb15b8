package gardevex.ecommerce;

import java.io.IOException;

/**
 * This API allows access to a merchant account.
 */
public interface MerchantAccount
{
	/*
	 * This method performs the transaction.
	 */
	public Authorization process(CreditCard cc)
		throws IOException, TransactionException;
}
