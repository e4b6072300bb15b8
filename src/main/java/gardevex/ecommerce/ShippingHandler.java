package gardevex.ecommerce;

import gardevex.Money;

public interface ShippingHandler
{
	/**
	 * Gets the cost of shipping for the specified shopping cart.
	 * @param sc ShoppingCart for which shipping costs need to be determined
	 * @return Cost of shipping.
	 */
	public Money getShippingCost(ShoppingCart sc);
}
