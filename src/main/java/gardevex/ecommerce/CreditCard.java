/*
 * Holds a card holder's name, billing address, card number, card type, expiration and amount, and
 * moves these values between an HTML form and the object. getPrompt renders the form from the
 * current values, and populate reads the same request parameter names back. The billing address
 * fields carry the "_cc_" prefix on both sides. The style setters pass their classes down to the
 * billing address so its rows match the card rows. The expiration is kept as a date on the last
 * day of its month, and the accessors report 0 for month and year until it is set.
 */
package gardevex.ecommerce;

import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

import gardevex.AddressUtility;
import gardevex.DateUtility;
import gardevex.Money;

public class CreditCard
{
	private String _firstName;
	private String _lastName;
	private AddressUtility _billingAddress;
	private String _cardNumber;
	private int _cardType;
	private DateUtility _expiration;
	private Money _amount;
	/**
	 * These are the card types offered in the type dropdown. getPrompt only checks membership, so
	 * order and duplicates here have no effect.
	 */
	private List<Integer> _cardTypes;
	
	private String _textStyle;
	private String _boxStyle;
	
	public static final int VISA = 1;
	public static final int MASTERCARD = 2;
	public static final int AMERICAN_EXPRESS = 3;
	public static final int DISCOVER = 4;
	public static final int JCB = 5;
	public static final int DINERS_CLUB = 6;
	
	public CreditCard()
	{
		_firstName = null;
		_lastName = null;
		_billingAddress = new AddressUtility();
		_cardNumber = null;
		// 0 matches no card constant, so the prompt preselects no type.
		_cardType = 0;
		_expiration = null;
		_amount = null;
		_billingAddress.setPrefix("_cc_");
		// JCB and Diners Club are left out by default; call setAvailableCardTypes to offer them.
		int[] defaultCardTypes = {VISA, MASTERCARD, AMERICAN_EXPRESS, DISCOVER};
		setAvailableCardTypes(defaultCardTypes);
		_textStyle = null;
		_boxStyle = null;
	}
	
	public CreditCard(HttpServletRequest request)
	{
		this();
		populate(request);
	}
	
	public String getFirstName()
	{
		return _firstName;
	}
	
	public String getLastName()
	{
		return _lastName;
	}
	
	/**
	 * Joins the two parts with one space and drops a null or empty part. It returns null when the
	 * first name is empty and the last name is null.
	 */
	public String getName()
	{
		if (_firstName == null || _firstName.equals(""))
			return _lastName;
		else if (_lastName == null || _lastName.equals(""))
			return _firstName;
		else
			return _firstName + " " + _lastName;
	}
	
	public AddressUtility getBillingAddress()
	{
		return _billingAddress;
	}
	
	public String getCardNumber()
	{
		return _cardNumber;
	}
	
	public int getCardType()
	{
		return _cardType;
	}
	
	public int getExpMonth()
	{
		return _expiration == null ? 0 : _expiration.get(Calendar.MONTH)+1;
	}
	
	public int getExpYear()
	{
		return _expiration == null ? 0 : _expiration.get(Calendar.YEAR);
	}
	
	public Money getAmount()
	{
		return _amount;
	}
	
	public void setName(String s)
	{
		StringTokenizer tok = new StringTokenizer(s, " ");
		_firstName = null;
		_lastName = null;
		// The first half of the tokens, rounded down, goes to the first name and the rest to the
		// last name. For example, "Mary Ann Smith" gives "Mary" and "Ann Smith", a single word
		// becomes only the last name, and an empty string leaves both null. s must not be null.
		int count = 0, median = tok.countTokens()/2;
		while (tok.hasMoreTokens())
		{
			if (count < median)
			{
				if (_firstName == null)
					_firstName = tok.nextToken();
				else					
					_firstName += " " + tok.nextToken();
			}
			else
			{
				if (_lastName == null)
					_lastName = tok.nextToken();
				else					
					_lastName += " " + tok.nextToken();
			}
			count++;
		}
	}
	
	public void setName(String firstName, String lastName)
	{
		_firstName = firstName;
		_lastName = lastName;
	}
	
	public void setCardNumber(String s)
	{
		_cardNumber = s;
	}
	
	public void setCardType(int type)
	{
		_cardType = type;
	}
	
	/**
	 * Sets the card expiration date.
	 * @param month A digit representing the month portion of the card expiration date.
	 * January should be denoted by the digit "1."
	 * @param year The year portion of the card expiration date.  Years below 100
	 * are taken to be in the 2000s.
	 */
	public void setExpiration(int month, int year)
	{
		// Two-digit years are read as 20xx, so 27 becomes 2027. The month is stored minus one, and
		// getExpMonth adds the one back.
		if (year < 100)
			_expiration = new DateUtility(year+2000, month-1, 1);
		else
			_expiration = new DateUtility(year, month-1, 1);
		// Moving to the last day makes the stored date cover the whole expiration month.
		_expiration.set(Calendar.DATE, _expiration.getLastDayOfMonth());
	}
	
	public void setAmount(Money m)
	{
		_amount = m;
	}
	
	public void setAmount(double d)
	{
		_amount = new Money(d);
	}
	
	public void setAmount(int i)
	{
		_amount = new Money(i);
	}
	
	DateUtility getExpiration()
	{
		return _expiration;
	}
	
	public String getMaskedCardNumber()
	{
		// Requires a card number to be set. Every character except the last four becomes '*', so
		// "4111111111111111" gives "************1111", and a number of four or fewer characters
		// comes back unchanged.
		StringBuffer num = new StringBuffer(getCardNumber());
		for (int i=0; i<num.length()-4; i++)
			num.setCharAt(i, '*');
		return num.toString();
	}
	
	public void setAvailableCardTypes(int[] cardTypes)
	{
		// Replaces the previous list entirely rather than adding to it.
		_cardTypes = new Vector<Integer>();
		for (int cardType : cardTypes)
			_cardTypes.add(cardType);
	}
	
	/**
	 * Returns this for chaining and also applies the style to the billing address labels.
	 */
	public CreditCard setTextStyle(String style)
	{
		_textStyle = style;
		_billingAddress.setLabelStyle(style);
		return this;
	}
	
	public CreditCard setBoxStyle(String style)
	{
		_boxStyle = style;
		_billingAddress.setBoxStyle(style);
		return this;
	}
	
	public String getPrompt()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<table border='0'>\n\t<tr>\n");
		buf.append("\t\t<td align='right'>").append(getTextStyleTag("Credit card number:")).append("</td>\n");
		// The value is escaped because it can come from the request and sits inside a
		// single-quoted attribute.
		buf.append("\t\t<td><input type='text' name='ccnum' value='").append(getCardNumber() == null ? "" : escapeAttribute(getCardNumber())).append("' size='20'").append(getBoxStyleTag()).append("></td>\n");
		buf.append("\t</tr>\n\t<tr>\n");
		buf.append("\t\t<td align='right'>").append(getTextStyleTag("Card type:")).append("</td>\n");
		buf.append("\t\t<td><select name='cctype'").append(getBoxStyleTag()).append(">\n");
		// Options appear in this fixed order whatever order was given to setAvailableCardTypes.
		// The option equal to the current card type is marked selected.
		if (_cardTypes.contains(VISA))
			buf.append("\t\t\t<option value='").append(VISA).append("'").append(getCardType() == VISA ? " selected" : "").append(">Visa</option>\n");
		if (_cardTypes.contains(MASTERCARD))
			buf.append("\t\t\t<option value='").append(MASTERCARD).append("'").append(getCardType() == MASTERCARD ? " selected" : "").append(">Mastercard</option>\n");
		if (_cardTypes.contains(DISCOVER))
			buf.append("\t\t\t<option value='").append(DISCOVER).append("'").append(getCardType() == DISCOVER ? " selected" : "").append(">Discover</option>\n");
		if (_cardTypes.contains(AMERICAN_EXPRESS))
			buf.append("\t\t\t<option value='").append(AMERICAN_EXPRESS).append("'").append(getCardType() == AMERICAN_EXPRESS ? " selected" : "").append(">American Express</option>\n");
		if (_cardTypes.contains(JCB))
			buf.append("\t\t\t<option value='").append(JCB).append("'").append(getCardType() == JCB ? " selected" : "").append(">JCB</option>\n");
		if (_cardTypes.contains(DINERS_CLUB))
			buf.append("\t\t\t<option value='").append(DINERS_CLUB).append("'").append(getCardType() == DINERS_CLUB ? " selected" : "").append(">Diner's Club</option>\n");
		buf.append("\t\t</select></td>\n\t</tr>\n\t<tr>\n");
		buf.append("\t\t<td align='right'>").append(getTextStyleTag("Expiration Date:")).append("</td>\n");
		buf.append("\t\t<td>\n\t\t\t<table cellspacing='0' cellpadding='0' border='0'>\n\t\t\t\t<tr>\n");
		buf.append("\t\t\t\t\t<td><select name='expmonth'").append(getBoxStyleTag()).append(">\n");
		// Values run 1 to 12 to match the month argument of setExpiration, while labels are
		// zero-padded, so value 3 shows "03".
		for (int i=1; i<=12; i++)
			buf.append("\t\t\t\t\t\t<option value='").append(i).append("'").append(getExpMonth() == i ? " selected" : "").append(">").append(i < 10 ? "0" : "").append(i).append("</option>\n");
		buf.append("\t\t\t\t\t</select></td>\n\t\t\t\t\t<td>").append(getTextStyleTag("/")).append("</td>\n");
		buf.append("\t\t\t\t\t<td><select name='expyear'").append(getBoxStyleTag()).append(">\n");
		int thisyear = new DateUtility().get(Calendar.YEAR);
		// Offers the current year and the next seven. A stored year outside that window leaves no
		// year preselected.
		for (int i=0; i<8; i++)
			buf.append("\t\t\t\t\t\t<option value='").append(thisyear+i).append("'").append(thisyear+i == getExpYear() ? " selected" : "").append(">").append(thisyear+i).append("</option>\n");
		buf.append("\t\t\t\t\t</select></td>\n\t\t\t\t</tr>\n\t\t\t</table>\n\t\t</td>");
		buf.append("\t</tr>\n</table>\n");
		buf.append("Please enter your name as it appears on your credit card and your address as it appears on your bills.<br>\n");
		buf.append("<table border='0'>\n\t<tr>\n");
		buf.append("\t\t<td align='right'>").append(getTextStyleTag("Full name:")).append("</td>\n");
		buf.append("\t\t<td><input type='text' name='ccname' value='").append(getName() == null ? "" : escapeAttribute(getName())).append("' size='40'").append(getBoxStyleTag()).append("></td>\n");
		// The billing address rows are appended inside the same table.
		buf.append("\t</tr>\n").append(getBillingAddress().getAddressPromptRows()).append("</table>");
		return buf.toString();
	}
	
	public void populate(HttpServletRequest request)
	{
		setName(request.getParameter("ccname"));
		// Uses the same prefix the constructor gave the address, so the field names written by the
		// prompt match the ones read here.
		getBillingAddress().populate(request, "_cc_");
		setCardNumber(request.getParameter("ccnum"));
		// Integer.parseInt throws NumberFormatException if cctype, expmonth or expyear is missing
		// or not numeric. By then the name, address and number have already been set.
		setCardType(Integer.parseInt(request.getParameter("cctype")));
		setExpiration(Integer.parseInt(request.getParameter("expmonth")), Integer.parseInt(request.getParameter("expyear")));
	}

	private String getTextStyleTag(String s)
	{
		// Wraps the label in a paragraph carrying the text style class, or returns it bare when no
		// style is set.
		return _textStyle == null ? s : "<p class='" + _textStyle + "'>" + s + "</p>";
	}
	
	private static String escapeAttribute(String s)
	{
		// The extra apostrophe replacement matters because every attribute in the prompt is quoted
		// with single quotes.
		return StringEscapeUtils.escapeHtml(s).replace("'", "&#39;");
	}
	
	private String getBoxStyleTag()
	{
		// The leading space lets the result follow directly after another attribute.
		return _boxStyle == null ? "" : " class='" + _boxStyle + "'";
	}
}
