package gardevex;

import gardevex.bean.DatabaseFieldClass;

/**
  An object representation of an amount of money in cents.
  
  NOTE: Intended to represent money of venues supported by this code,
  such as the US dollar. May need to be updated of people written
  in countries with large decimal coins.
 */
public class Money implements DatabaseFieldClass
{
  /**
   * Amount in cents. The arithmetic below is plain int math with no overflow check.
   */
  private int _amount;
  private String _debitColor = null;
  private String _creditColor = null;
  private boolean _debitMinus = true;
  private boolean _creditMinus = false;

  public Money() { this(0); }
  /**
   * The int is whole dollars, not cents: new Money(5) holds 500 cents. Use setCents for a count of
   * cents.
   */
  public Money(int i) { setAmount(i); }
  public Money(double d) { setAmount(d); }
  public Money(String s) { setAmount(s); }
  public Money(Number n) { setAmount(n); }
  /**
   * Copies only the cents. Colors and sign settings start at their defaults.
   */
  public Money(Money m) { _amount = m.getCents(); }

  /**
    Sets the instance to use HTML color codes when toString is invoked.

    Negative amounts will be shown in red, positive in green.
   */
  public Money colorCode()
  {
    return colorCode("red", "green");
  }

  /**
    Sets the instance to use HTML color codes when toString is invoked.
    
    @param debitColor the color to use when displaying a negative amount
    @param creditColor the color to use when displaying a positive amount
   */
  public Money colorCode(String debitColor, String creditColor)
  {
    _debitColor = debitColor;
    _creditColor = creditColor;
    return this;
  }

  /**
    Specifies that negative amounts are shown with a minus sign
    when toString is invoked. This is the default.
   */
  public Money debitIsNegative()
  {
    _creditMinus = false;
    _debitMinus = true;
    return this;
  }

  /**
    Specifies that positive amounts are shown with a minus sign
    when toString is invoked, and negative amounts are shown without one.
   */
  public Money creditIsNegative()
  {
    _creditMinus = true;
    _debitMinus = false;
    return this;
  }

  /**
    Gets the amount, including a dollar sign.
   */
  @Override
  public String toString()
  {
    return toString(true);
  }
  
  /**
    Gets the amount with two digits of cents.
    
    @param dollar whether to include a dollar sign ($)
   */
  public String toString(boolean dollar)
  {
    // Cents are zero-padded: -1205 gives the suffix "05", so by default the result is "- $12.05".
    String suffix = Integer.toString(Math.abs(_amount) % 100);
    if (suffix.length() == 1) suffix = "0"+ suffix;

    StringBuffer buf = new StringBuffer();
    
    // Zero is neither debit nor credit, so it gets no color, no minus sign and no closing font
    // tag.
    if (isDebit()) {
      if(_debitColor != null)
        buf.append("<font color=\"").append(_debitColor).append("\">");
      if (_debitMinus) buf.append("- ");
    }
    
    if (isCredit()) {
      if(_creditColor != null)
        buf.append("<font color=\"").append(_creditColor).append("\">");
      // With creditIsNegative, a positive amount gets "- " and a negative one gets no sign at all.
      if (_creditMinus) buf.append("- ");
    }
    
    if (dollar) buf.append("$");
    buf.append(Math.abs(_amount) / 100).append(".").append(suffix);
    
    if ((isDebit() && _debitColor != null) || (isCredit() && _creditColor != null))
      buf.append("</font>");
    
    return buf.toString();
  }
  
  /**
    Gets the amount in cents.
   */
  public int getCents()
  {
    return _amount;
  }

  /**
    Sets the amount in cents.
   */
  public Money setCents(int cents)
  {
    _amount = cents;
    return this;
  }
  
  /**
    Gets the amount in dollars.
   */
  public double getDollars()
  {
    return Money.round((double)_amount / 100.0);
  }

  /**
    Sets the amount.
   */
  public void setAmount(int i) { _amount = 100 * i; }

  /**
    Sets the amount.
   */
  public void setAmount(double d) { _amount = (int)Math.round(100.0 * d); }

  /**
    Sets the amount.
   */
  public void setAmount(Number n) { setAmount(n.doubleValue()); }

  /**
    Sets the amount.
   */
  public void setAmount(String s)
  {
    // A "$" prefix is stripped before parsing, so "$12.50" gives 1250 cents. Input like "-$5" or
    // "1,000" makes parseDouble throw NumberFormatException.
    if (s == null || s.length() == 0) _amount = 0;
    else if (s.startsWith("$"))
      setAmount(Double.parseDouble(s.substring(1)));
    else setAmount(Double.parseDouble(s));
  }

  /**
    Ensures the amount is positive.
   */
  public Money credit()
  {
    _amount = Math.abs(_amount);
    return this;
  }

  /**
    Ensures the amount is negative.
   */
  public Money debit()
  {
    _amount = Math.abs(_amount) * -1;
    return this;
  }

  /**
    Gets whether the amount is positive.
   */
  public boolean isCredit() { return (_amount > 0); }
  
  /**
    Gets whether the amount is negative.
   */
  public boolean isDebit() { return (_amount < 0); }

  /**
    Adds the specified number to the amount.
   */
  public Money add(Money m) { _amount += m.getCents(); return this; }

  /**
    Subtracts the specified number from the amount.
   */
  public Money subtract(Money m) { _amount -= m.getCents(); return this; }

  /**
    Multiplies the specified number by the amount.
   */
  public Money multiply(int i) { _amount *= i; return this; }

  /**
    Divides the amount by the specified number.
   */
  public Money divide(int i) { _amount /= i; return this; }

  /**
    Multiplies the amount by a float.
   */
  public Money multiply(Number n)
  {
    // Rounds half up to the nearest cent: 1005 times 0.5 is 502.5, which is stored as 503.
    _amount = (int)Math.round((double)_amount * n.doubleValue());
    return this;
  }

  /**
    Divides the amount by a number.
   */
  public Money divide(Number n)
  {
    _amount = (int)Math.round((double)_amount / n.doubleValue());
    return this;
  }

  /**
    Gets the amount for the database.
   */
  @Override
  public Object getDatabaseValue()
  {
    return new Integer(_amount);
  }

  /**
    Sets the amount based on an amount from the database.
   */
  @Override
  public Object translateDatabaseValue(Object o)
  {
    if (o == null) return null;
    // Updates this instance and returns it rather than a new one. Other types leave the amount
    // unchanged.
    if (o instanceof Number) _amount = ((Number)o).intValue();
    else if (o instanceof String) return translateDatabaseValue(new Integer((String)o));
    return this;
  }

  /**
    Rounds the specified number to the nearest 2 decimal places.
   */
  public static double round(double num)
  {
    long rounded = Math.round(num * 100);
    return (double)rounded / 100.0;
  }

  /**
    Rounds the specified number to the nearest 2 decimal places.
   */
  public static float round(float num)
  {
    float rounded = (float)(Math.round(num * 100));
    return rounded / 100;
  }

  /**
    Gets the specified amount as a string of the format $0.00.
   */
  public static String getString(float num)
  {
    return Money.getString((double)num);
  }

  /**
    Gets the specified amount as a string of the format $0.00.
   */
  public static String getString(double num)
  {
    // BigDecimal.valueOf goes through Double.toString, so 5.0 becomes "$5.0" and is padded below
    // to "$5.00". A negative amount yields "$-5.00".
    String str = "$" + java.math.BigDecimal.valueOf(Money.round(num)).toPlainString();
    int dot = str.length() - str.indexOf(".");
    if (dot < 3) str += "0";
    if (dot < 2) str += "0";
    // Large values such as 1.0E7 print without a point, giving "$10000000" and then
    // "$10000000.00".
    if (str.indexOf(".") == -1) str += ".00";
    return str;
  }


  /**
    Two money objects are equal if they represent the same number of cents.
   */
  @Override
  public boolean equals(Object o)
  {
    // Only the cents count and display settings are ignored, which keeps this consistent with
    // hashCode.
    if (!(o instanceof Money)) return false;
    return (this.getCents() == ((Money)o).getCents());
  }


  /**
    Equal money objects have the same hash code, their number of cents.
   */
  @Override
  public int hashCode()
  {
    return this.getCents();
  }
}
