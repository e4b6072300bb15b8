package gardevex.ecommerce;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import gardevex.AddressUtility;
import gardevex.MathUtility;
import gardevex.Money;
import gardevex.Util;

/**
 * This class keeps track of a customer's shopping cart. 
 */
public class ShoppingCart 
{
	/**
	 * _items keeps the order of distinct items, and _quantities holds each one's count. Every item
	 * in _items has a key in _quantities, and lookups use the item's equals and hashCode.
	 */
	private List<CartItem> _items = new Vector<>();
	private Map<CartItem,Integer> _quantities = new Hashtable<>();
	private Map<String,Double> _tax = new Hashtable<>();
	private List<Money> _shipping = new Vector<>();
	private ShippingHandler _shippingHandler = null;
	private TaxHandler _taxHandler = null;

	private String _name = null;
	/**
	 * Starts as an empty address rather than null, so getTax can read its zip without a null
	 * check.
	 */
	private AddressUtility _shippingAddress = new AddressUtility();
	private String _phone = null;
	private String _altPhone = null;
	private String _email = null;

	/**
	 * Gets the name of the person placing the order.
	 * @return The name of the person placing the order.  Default:  null  
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Gets the shipping address of the person placing the order.
	 * @return The shipping address of the person placing the order.  Default:  empty AddressUtility object  
	 */
	public AddressUtility getShippingAddress()
	{
		return _shippingAddress;
	}

	/**
	 * Gets the phone number of the person placing the order.
	 * @return The phone number of the person placing the order.  Default:  null  
	 */
	public String getPhone()
	{
		return _phone;
	}

	/**
	 * Gets an alternate phone number of the person placing the order.
	 * @return An alternate phone number of the person placing the order.  Default:  null  
	 */
	public String getAltPhone()
	{
		return _altPhone;
	}

	/**
	 * Gets the email address of the person placing the order.
	 * @return The email address of the person placing the order.  Default:  null  
	 */
	public String getEmail()
	{
		return _email;
	}

	/**
	 * Sets the name of the person placing the order.
	 * @param name The name of the person placing the order.  Default:  null  
	 */
	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * Sets the phone number of the person placing the order.
	 * @param phone The phone number of the person placing the order.  Default:  null  
	 */
	public void setPhone(String phone)
	{
		_phone = phone;
	}

	/**
	 * Sets an alternate phone number of the person placing the order.
	 * @param phone An alternate phone number of the person placing the order.  Default:  null  
	 */
	public void setAltPhone(String phone)
	{
		_altPhone = phone;
	}

	/**
	 * Sets the email address of the person placing the order.
	 * @param email The email address of the person placing the order.  Default:  null  
	 */
	public void setEmail(String email)
	{
		_email = email;
	}

	/**
	 * Sets the shipping handler for this shopping cart.
	 * If shipping handler has been set, it takes precedence over the shipping rates.
	 * @param x An object that calculates shipping.  Default:  null
	 */
	public void setShippingHandler(ShippingHandler x)
	{
		_shippingHandler = x;
	}

	/**
	 * Sets the tax handler for this shopping cart.
	 * If a tax handler has been set, it takes precedence over the tax rates.
	 * @param x An object that calculates tax.  Default:  null
	 */
	public void setTaxHandler(TaxHandler x)
	{
		_taxHandler = x;
	}

	/**
	 * Gets the shipping handler for this shopping cart.
	 * @return x An object that calculates shipping.  Default:  null
	 */
	public ShippingHandler getShippingHandler()
	{
		return _shippingHandler;
	}

	/**
	 * Gets the tax handler for this shopping cart.
	 * @return x An object that calculates tax.  Default:  null
	 */
	public TaxHandler getTaxHandler()
	{
		return _taxHandler;
	}
	
	/**
	 * 
	 * Sets a tax rate for anyone who doesn't have a set tax rate.
	 * @param tax The percentage rate to apply to all orders that do not have a zipcode listed specifically.
	 */
	public void setTaxRate(double tax)
	{
		// The rate under the empty key is the fallback. getTaxRate reaches it once every prefix of
		// a zip has been trimmed away, and also uses it for a null zip.
		_tax.put("",tax);
	}

	/**
	 * 
	 * Adds a rule which would apply to a specific zip code or zip code prefix  
	 * @param zip The zip code or zip code prefix to apply this rate to  
	 * @param tax The percentage rate to apply  
	 */
	public void addTaxRate(String zip,double tax)
	{
		_tax.put(zip,tax);
	}

	/**
	 * Gets the percentage of tax that applies to a given zip code and returns it as a string.
	 * @param zip The zip code where the order is being shipped.
	 * @return a string suitable for display to the user of the tax percentage
	 */
	public String getTaxRateString(String zip)
	{
		// Rates are stored as fractions, so 0.0825 shows as 8.25% here and multiplies the subtotal
		// directly in getTax.
		return MathUtility.round(getTaxRate(zip)*100,2)+"%";
	}
	
	/**
	 * Gets the percentage of tax that applies to a given zip code.  
	 * @param zip The zip code where the order is being shipped.
	 * @return The percentage of tax that applies, or zero if no tax applies
	 */
	public double getTaxRate(String zip)
	{
		if (zip==null)
			return (_tax.get("")==null) ? 0 : _tax.get("");

		// The longest prefix wins. With rates for "9" and the empty key, zip 90210 tries 90210,
		// 9021, 902 and 90 before matching 9. A zip with no matching prefix ends at the empty key,
		// and 0.0 is returned only if that has no rate either.
		String z = zip;

		// Shorten the zip code until the longest matching prefix is found
		while (_tax.get(z)==null && z.length()>0)
			z = z.substring(0,z.length()-1);
		if (_tax.get(z)==null)
			return 0.0;
		return _tax.get(z);
	}

	/**
	 * Add a shipping rate to this shopping cart.  
	 * If shipping rates are specified, add a shipping rate for each item purchased.
	 * If more items are purchased than there are rates, use the last rate specified.
	 * @param price The shipping rate.
	 */
	public void addShippingRate(Money price)
	{
		_shipping.add(price);
	}

	/**
	 * Gets the number of shipping rates.
	 * @return The number of shipping rates.  
	 */
	public int getNumberOfShippingRates()
	{
		return _shipping.size();
	}

	/**
	 * Gets a particular shipping rate.
	 * @param i The index of the shipping rate.
	 * @return The shipping rate at that index.  
	 */
	public Money getShippingRate(int i)
	{
		return _shipping.get(i);
	}

	/**
	 * Removes a shipping rate
	 * @param i The index of the shipping rate to remove.
	 */
	public void removeShippingRate(int i)
	{
		_shipping.remove(i);
	}

	/**
	 * Gets the number of distinct items in the shopping cart.
	 * @return The number of items in the shopping cart.  
	 */
	public int getNumberOfItems()
	{
		return _items.size();
	}

	/**
	 * Gets a particular item from the cart.
	 * @param i The index of the item 
	 * @return A particular item from the cart.  
	 */
	public CartItem getItem(int i)
	{
		return _items.get(i);
	}

	/**
	 * Gets the quantity of a particular item in the shopping cart.
	 * @param item The particular item. 
	 * @return The quantity of a particular item in the shopping cart.  
	 */
	public int getQuantity(CartItem item)
	{
		return (_quantities.get(item)==null) ? 0 : _quantities.get(item).intValue();
	}

	/**
	 * Gets the quantity of a particular item in the shopping cart.
	 * @param item The index of a particular item. 
	 * @return The quantity of a particular item in the shopping cart.  
	 */
	public int getQuantity(int item)
	{
		return getQuantity(getItem(item));
	}

	/**
	 * Sets the quantity of a particular item in the shopping cart.
	 * @param item The particular item. 
	 * @param q The quantity of a particular item in the shopping cart.  
	 */
	public void setQuantity(CartItem item,int q)
	{
		// This does not add the item to the list. A quantity set for an item that was never added
		// is not shown, summed in the subtotal or counted as shipping units. A quantity of zero
		// keeps the row.
		_quantities.put(item,q);
	}

	/**
	 * Adds an item to the shopping cart. 
	 * @param item The particular item. 
	 */
	public void addItem(CartItem item)
	{
		// Adding an item that is already present raises its count instead of adding a second row.
		// Hashtable throws NullPointerException for a null item.
		if (_quantities.get(item)!=null)
			Util.incrementValueInMap(_quantities, item, 1);
		else
		{
			_items.add(item);
			_quantities.put(item,1);
		}
	}

	/**
	 * Removes an item from the shopping cart. 
	 * @param i The index of the particular item. 
	 */
	public void removeItem(int i)
	{
		// The quantity entry goes first, while index i still points at the item.
		_quantities.remove(getItem(i));
		_items.remove(i);
	}

	/**
	 * Removes an item from the shopping cart by its ID number. 
	 * @param item The ID number of the particular item. 
	 */
	public void removeItemById(int item)
	{
		for (int i=0; i<getNumberOfItems(); i++)
			if (getItem(i).getId()==item)
				removeItem(i);
	}

	/**
	 * Empties all contents of the shopping cart. 
	 */
	public void clear()
	{
		// Only the items are emptied; tax rates, shipping rates, handlers and customer details
		// stay.
		_items.clear();
		_quantities.clear();
	}

	/**
	 * Calculates the cost of a particular item in the shopping cart x the quantities.
	 * @param item The particular item.
	 * @return The cost of a particular item in the shopping cart x the quantities.
	 */
	public Money getCostOfItem(CartItem item)
	{
		// A missing price counts as zero, so the line costs nothing whatever the quantity.
		Money price = (item.getPrice()==null) ? new Money(0) : item.getPrice();
		return new Money(price).multiply(getQuantity(item));
	}

	/**
	 * Calculates the cost of a particular item in the shopping cart x the quantities.
	 * @param item The index of a particular item.
	 * @return The cost of a particular item in the shopping cart x the quantities.
	 */
	public Money getCostOfItem(int item)
	{
		return getCostOfItem(getItem(item));
	}

	/**
	 * Calculates all totals except for shipping and taxes.
	 * @return The sum of the lines in the shopping cart.
	 */
	public Money getSubtotal()
	{
		Money sum = new Money();
		for (int i=0; i<getNumberOfItems(); i++)
			sum.add(getCostOfItem(getItem(i)));
		return sum;
	}

	/**
	 * Calculates the total taxes.
	 * @return The taxes.
	 */
	public Money getTax()
	{
		double taxrate = 0;
		Money tax = null;
		// A handler that returns null falls back to the zip-based rates. A zero rate gives null
		// rather than zero money, which getTotal treats as no tax.
		if (getTaxHandler()!=null)
			tax = getTaxHandler().getTax(this);
		if (tax!=null)
			return tax;
		taxrate = getTaxRate(getShippingAddress().getZip());
		if (taxrate==0)
			return null;
		return getSubtotal().multiply(taxrate);
	}
	
	/**
	 * Calculates the total of shipping costs.
	 * @return The shipping costs.
	 */
	public Money getShipping()
	{
		// A handler that returns null falls back to the per-unit rates. With no rates set, the
		// result is null.
		Money shipping = null;
		if (getShippingHandler()!=null)
			shipping = getShippingHandler().getShippingCost(this);
		if (shipping!=null)
			return shipping;

		if (getNumberOfShippingRates()==0)
			return null;

		shipping = new Money();
		// Units are the summed quantities. Each unit takes the next rate, and units beyond the
		// list reuse the last one: rates 5, 3 and 2 with five units total 5+3+2+2+2 = 14.
		int units = 0;
		for (int i=0; i<getNumberOfItems(); i++)
			units += getQuantity(i);
		for (int i=0; i<units; i++)
			if (i<getNumberOfShippingRates())
				shipping.add(getShippingRate(i));
			else
				shipping.add(getShippingRate(getNumberOfShippingRates()-1));
		return shipping;
	}
	
	/**
	 * Calculates the total.
	 * @return The sum of subtotal and taxes.
	 */
	public Money getTotal()
	{
		Money tax = getTax();
		// Shipping is not added; the total is subtotal plus tax only.
		return tax == null ? getSubtotal() : getSubtotal().add(tax);
	}
}
