/*
 * The contract for anything placed in a cart: a name, a numeric id and a price.
 */
package gardevex.ecommerce;

import gardevex.Money;

public interface CartItem
{
	String getName();
	int getId();
	Money getPrice();
}
