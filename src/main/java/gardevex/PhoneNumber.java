package gardevex;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import gardevex.bean.DatabaseFieldClass;

/**
  An object representation of a phone number.
 */
public class PhoneNumber implements DatabaseFieldClass
{
  private String _number;
  /**
   * Storage mode used by getDatabaseValue. An instance built by the String constructor keeps the
   * int default 0, which is NONE.
   */
  private int _specialStore;

  private final static int NONE = 0;
  private final static int NUMBERS = 1;
  private final static int AMERICAN = 2;
  private final static int DASHES = 3;


  public PhoneNumber()
  {
    _number = null;
    this.storeRegular();
  }

  /**
    Initializes for the specified phone number.
   */
  public PhoneNumber(String s)
  {
    setNumber(s);
  }

  /**
    Sets the phone number.
   */
  public void setNumber(String s)
  {
    // Stored trimmed; null stays null.
    _number = (s == null ? null : s.trim());
  }

  @Override
  public String toString() { return _number; }


  /**
    Gets the phone number with a parenthesized area code replaced by dashes,
    without modifying the stored number itself.
   */
  public String toStringDashes()
  {
    return toDashes(_number);
  }

  /**
    Specifies to store the value as toString returns it.

    This method must be called to reset special storage output;
    otherwise {@link getDatabaseValue} will still format the number.
   */
  public PhoneNumber storeRegular()
  {
    _specialStore = NONE;
    return this;
  }

  /**
    Specifies for only the numbers (no dashes or letters) to be used as DB storage format.

    This method must be called to reset special storage output;
    otherwise {@link getDatabaseValue} will still format the number.
   */
  public PhoneNumber storeNumbersOnly()
  {
    _specialStore = NUMBERS;
    return this;
  }

  /**
    Specifies for the number to be {@link americanize}d as DB storage format.

    This method must be called to reset special storage output;
    otherwise {@link getDatabaseValue} will still format the number.
   */
  public PhoneNumber storeAmerican()
  {
    _specialStore = AMERICAN;
    return this;
  }

  /**
    Specifies for the number to be stored with dashes instead of
    a parenthesized area code, as DB storage format.
    
    This method must be called to reset special storage output;
    otherwise {@link getDatabaseValue} will still format the number.
   */
  public PhoneNumber storeWithDashes()
  {
    _specialStore = DASHES;
    return this;
  }


  @Override
  public Object getDatabaseValue()
  {
    // A null number is stored as null whatever mode is set.
    if (_number == null) return null;

    // this is the code which decides if output should be in a special style
    if (_specialStore == NUMBERS) return this.getNumbersOnly();
    if (_specialStore == AMERICAN) return americanize(_number);
    if (_specialStore == DASHES) return this.toStringDashes();
    
    // no conversion selected... return regularly
    else return _number;
  }


  @Override
  public Object translateDatabaseValue(Object o)
  {
    if (o == null) return null;
    // Returns a new instance in the default storage mode and leaves this one unchanged. A
    // non-String value throws ClassCastException.
    return new PhoneNumber((String)o);
  }
  
  /**
    Two phone numbers are equal if they use the same phone digits.
    Formatting and charcters are ignored, but letters on a phone are
    equal to their corresponding digits.

    However, if one string does not have an area code and the other
    does, they are still considered equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == null) return false;

    // Compares through toString, so any object whose text is an equal phone number matches, not
    // only a PhoneNumber.
    String str1 = this.toString();
    String str2 = o.toString();
    if (str1 == null || str2 == null) return (str1 == str2);

    String extension1 = "";
    String extension2 = "";
    int loc1 = 0;
    int loc2 = 0;

    // handle extensions
    while (loc1 < str1.length() && isPhoneChar(str1.charAt(loc1))) loc1++;
    while (loc2 < str2.length() && isPhoneChar(str2.charAt(loc2))) loc2++;

    // The extension is everything from the first non-phone character onward. Uppercase letters
    // count as phone letters, so "555-1234 x12" has the extension "x12", but in "555-1234 X12" the
    // X is dialed as 9.
    if (loc1 < str1.length()) {
      extension1 = str1.substring(loc1);
      str1 = str1.substring(0, loc1).trim();
    }

    if (loc2 < str2.length()) {
      extension2 = str2.substring(loc2);
      str2 = str2.substring(0, loc2).trim();
    }

    // the extensions must always match
    if (!extension1.equals(extension2)) return false;

    StringBuffer one = new StringBuffer();
    StringBuffer two = new StringBuffer();

    loc1 = loc2 = 0;
    
    for (int i = 0; i < str1.length(); i++) {
      // Only digits and uppercase letters survive, with letters mapped to keypad digits, so
      // "555-CALL" becomes "5552255".
      if (isNumber(str1.charAt(i))) one.append(str1.charAt(i));
      if (isPhoneLetter(str1.charAt(i)))
        one.append(letterToNumber(str1.charAt(i)));
    }
    
    for (int i = 0; i < str2.length(); i++) {
      if (isNumber(str2.charAt(i))) two.append(str2.charAt(i));
      if (isPhoneLetter(str2.charAt(i)))
        two.append(letterToNumber(str2.charAt(i)));
    }

    // An exact digit match comes first. Otherwise a 10-digit and a 7-digit number match when the
    // last seven agree, so "(123) 555-0100" equals "555-0100".
    if (one.toString().equals(two.toString())) return true;

    // if one record includes only numbers, but the other includes area code,
    // consider the numbers equal.

    // numbers without area code = 7 digits
    if (one.toString().length() == 10 && two.toString().length() == 7 &&
        one.toString().substring(3).equals(two.toString())) return true;

    // numbers without area code = 7 digits
    if (one.toString().length() == 7 && two.toString().length() == 10 &&
        one.toString().equals(two.toString().substring(3))) return true;

    // consider them unequal
    else return false;
  }


  /**
    Uses the format (xxx) xxx-xxxx
    
    Passes this internal value through {@link americanize}.
   */
  public PhoneNumber americanize()
  {
    if (_number != null)
      _number = americanize(_number);
    
    return this;
  }


  /**
    Converts a phone number to use the format (xxx) xxx-xxxx

    @return the reformatted number, or the original number if
      number is invalid
   */
  public static String americanize(String s)
  {
    // A null s throws NullPointerException at the length check. Letters are kept as typed; only
    // separators and grouping change.
    String str = s;

    // if too short to work, then don't even bother.
    if (str.length() < 7) return s;

    // strip a leading international plus sign
    if (str.startsWith("+")) str = str.substring(1);

    // break up the extension, if any
    String extension = "";
    int loc = 0;
    while (loc < str.length() && isNormalPhoneChar(str.charAt(loc))) loc++;

    if (loc < str.length()) {
      // Here '/' is not a phone character, so it starts the extension. An extension starting
      // before position 7 leaves the input unchanged. "5551234 x5" yields "555-1234 x5".
      if (loc < 7) return s;
      extension = " " + str.substring(loc);
      str = str.substring(0, loc).trim();
    }

    // change the seperators to dashes
    List<String> vec = Util.tokenize(toDashes(str), " .-");
    // remove the leading 1 for long distance
    if (vec.size() > 0 && vec.get(0).equals("1")) vec.remove(0);

    // remove leading 1 for long distance that wasn't blank-seperated
    if (vec.size() != 0 && vec.size() <= 3)
    {
      // if there is a leading one, remove it (long distance format)
      if (vec.get(0).length() >= 4 && vec.get(0).startsWith("1"))
        vec.set(0, vec.get(0).substring(1));
    }
    else return s;
    
    // three separated groups: area code, prefix and line number
    if (vec.size() == 3)
    {
      // Three groups must be 3-3-4 digits long. For example, "1 (800) 555-0100" reaches here as
      // 800, 555, 0100. Zero groups or more than three were already returned unchanged above.
      if (vec.get(0).length() == 3 && vec.get(1).length() == 3 && vec.get(2).length() == 4)
      {
        return "(" + vec.get(0) + ") " + vec.get(1) + "-" +vec. get(2) + extension;
      }
      else return s;
    }

    // the string contains a dash.
    if (vec.size() == 2)
    {
      // no area code
      if (vec.get(0).length() == 3 && vec.get(1).length() == 4)
      {
        return vec.get(0) + "-" + vec.get(1) + extension;
      }
      // area code specified
      else if (vec.get(0).length() == 3 && vec.get(1).length() == 7)
      {
        // "800-5550100" gives "(800) 555-0100".
        return "(" + vec.get(0) + ") " + vec.get(1).substring(0, 3) +
          "-" + vec.get(1).substring(3) + extension;
      }
      else return s;
    }

    // the string does not contain delimiters between 7 digits; look at how many we received
    if (vec.size() == 1)
    {
      // the user only entered 7 digits
      if (vec.get(0).length() == 7)
      {
        return vec.get(0).substring(0, 3) + "-" + vec.get(0).substring(3) + extension;
      }
      // the user entered a dashless number (area code + 7 digits)
      else if(vec.get(0).length() == 10)
      {
        // "18005550100" loses its leading 1 above and ends here as "(800) 555-0100".
        return "(" + vec.get(0).substring(0, 3) + ") " + vec.get(0).substring(3, 6) + "-" + vec.get(0).substring(6) + extension;
      }
      else return s;
    }

    else return s;
  }

  
  /**
    Gets the phone number with no dashes or letters.
   */
  public String getNumbersOnly()
  {
    // Keeps digits and uppercase letters only, so extension digits merge in: "555-1234 x12" gives
    // "555123412". Lowercase letters are dropped.
    if (_number == null) return null;
    StringBuffer buf = new StringBuffer();
    
    for (int i = 0; i < _number.length(); i++)
    {
      if (_number.charAt(i) >= '0' && _number.charAt(i) <= '9')
        buf.append(_number.charAt(i));
      if (_number.charAt(i) >= 'A' && _number.charAt(i) <= 'Z')
        buf.append(letterToNumber(_number.charAt(i)));
    }
    
    return buf.toString();
  }

  /**
    Gets whether the specified character is on a phone keypad.
   */
  private static boolean isPhoneLetter(char c)
  { return (c >= 'A' && c <= 'Z'); }

  /**
    Gets whether the specified character is a number.
   */
  private static boolean isNumber(char c)
  { return (c >= '0' && c <= '9'); }

  /**
    Gets whether the specified character is on a phone keypad.
   */
  private static boolean isPhoneDigit(char c)
  { return (isPhoneLetter(c) || isNumber(c)); }

  /**
    Gets whether the specified character is a phone number separator.
   */
  private static boolean isSeparator(char c)
  { return (c == '-' || c == '.' || c == ' '); }

  /**
    Gets whether the specified character can be used within a phone number.
   */
  private static boolean isNormalPhoneChar(char c)
  { return (c == '(' || c == ')' || c == '+' || isSeparator(c) || isPhoneDigit(c)); }

  /**
    Gets whether the specified character can be used within a phone number.
   */
  private static boolean isPhoneChar(char c)
  { return (c == '/' || isNormalPhoneChar(c)); }


  /**
    Replaces all of the extra parenthesis/spaces by a single dash in
    the following format: (xxx) xxx-xxxx or (xxx) xxxx-xxx
   */
  private static String toDashes(String str)
  {
    // "1 (800) 555-0100" becomes "1 -800-555-0100". "(800) 555-0100" becomes "800-555-0100", with
    // no leading dash because the parenthesis starts the string.
    String s = str;
    
    // replace (xxx) xxx-xxxx with (xxx)xxx-xxxx
    while (s.indexOf(") ") != -1)
      s = StringUtils.replace(s, ") ", ")");

    String inparen = StringUtils.substringBetween(s, "(", ")");
    // Parentheses that do not hold exactly three digits are left in place. The tokens then have
    // the wrong lengths, and americanize returns its input.
    if (inparen != null)
    {
      // if the parenthesis don't hold three characters, skip work
      if (inparen.trim().length() != 3) return s;
      
      String search = "(" + inparen + ")";
      
      // if there are no numbers in the parenthesis, skip work
      try { Integer.parseInt(inparen.trim()); }
        catch (NumberFormatException e) { return s; }
      
      // place on two seperators, one after if there was a parenthesis before.
      String replace = inparen.trim() + "-";
      if (s.indexOf(search) > 0) replace = "-" + replace;
      s = StringUtils.replaceOnce(s, search, replace);
    }

    return s;
  }

  
  /**
    Gets the corresponding number of a character on a phone keypad.
   */
  private static char letterToNumber(char letter)
  {
    if (letter >= 'A' && letter <= 'C') return '2';
    if (letter >= 'D' && letter <= 'F') return '3';
    if (letter >= 'G' && letter <= 'I') return '4';
    if (letter >= 'J' && letter <= 'L') return '5';
    if (letter >= 'M' && letter <= 'O') return '6';
    // Keypad groups: Q sits with PRS and Z with WXY. Any character outside A to Z is returned
    // unchanged.
    if (letter >= 'P' && letter <= 'S') return '7';
    if (letter >= 'T' && letter <= 'V') return '8';
    if (letter >= 'W' && letter <= 'Z') return '9';
    return letter;
  }

}
