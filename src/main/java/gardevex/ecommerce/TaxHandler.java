package gardevex.ecommerce;

import gardevex.Money;

/**
 * This interface is used (optionally) to customize tax calculations.  
 */
public interface TaxHandler 
{
	/**
	 * Calculates taxes for an entire shopping cart.  
	 * @param cart The shopping cart for which the taxes need to be calculated.
	 * @return The taxes.
	 */
	public Money getTax(ShoppingCart cart);
}
