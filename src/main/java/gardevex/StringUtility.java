package gardevex;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * <p>
 * String Utility Class
 * </p>
 * <p>
 * The StringUtility class is the fundamental String manipulation package for the
 * framework. It contains many tools for searching and replacing text and can
 * easily break up large bodies of text into digestible pieces using the
 * built-in read();, readln();, and readUntil(); methods. Use static methods such
 * as StringUtility.URLEncode() to quickly change a string without having to
 * initialize a class instance.
 * </p>
 * 
 * @param str
 *            The String used by the StringUtility instance.
 * @param pointer
 *            The current position in str which the StringUtility instance is
 *            reading from.
 * @param ignoreCase
 *            A boolean which sets whether or not the StringUtility instance
 *            uses case insensitive searching to alter a string
 */
public class StringUtility {
	/**
	 * pointer is -1 both before sequential reading starts and after it runs past the end. In that
	 * state the pointer-based methods read from 0 without advancing, so call startPointer() to
	 * begin stepping through the text.
	 */
	private String str;
	private int pointer;
	private boolean ignoreCase;

	/**
	 * Constructs a StringUtility instance with a String as text. Sets the
	 * internal String (str) to the String parameter.
	 * 
	 * @param str
	 *            The text for the StringUtility instance to manipulate.
	 */
	public StringUtility(String str) {
		this.str = str;
		pointer = -1;
		ignoreCase = false;
	}

	/**
	 * Converts an InputStream into a String using the platform default
	 * character set.
	 * 
	 * @param in
	 *            An InputStream to convert
	 */
	public static String toString(InputStream in) throws IOException {
		// Decodes with the platform default charset and reads to the end of the stream. The stream
		// is left open; closing it is up to the caller.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(in));
		StringBuffer buf = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1)
			buf.append((char) c);
		return buf.toString();
	}

	/**
	 * Converts an InputStream into a String. The character encoding is applied.
	 * 
	 * @param in
	 *            An InputStream to convert
	 */
	public static String toString(InputStream in, String encoding)
			throws IOException {
		// An unknown charset name fails with UnsupportedEncodingException before anything is read.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(in, encoding));
		StringBuffer buf = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1)
			buf.append((char) c);
		return buf.toString();
	}

	/**
	 * Returns the String internally held by the StringUtility instance.
	 * 
	 * @return Object.toString()
	 * @see String#toString()
	 */
	public String getString() {
		return str;
	}

	/**
	 * <p>
	 * Overrides the java.lang.Object.toString() method; in order to print the
	 * String held by the StringUtility instance.
	 * </p>
	 * <p>
	 * It is possible to simply use the object in place of the String. For
	 * instance: System.out.println("SU = "+su); would print "SU = (String)";.
	 * </p>
	 * 
	 * @return Object.toString()
	 * @see String#toString()
	 */
	@Override
	public String toString() {
		return str;
	}

	/**
	 * @param search
	 *            The String to search for
	 * @param start
	 *            The position in the String to begin looking
	 * @return -1 or the position of the String found
	 * @see String#indexOf(String, int)
	 */
	public int search(String search, int start) {
		// With no text, every search reports not found instead of failing.
		if (str == null)
			return -1;
		// When ignoreCase() is on, both the text and the pattern are lowercased on every call.
		if (ignoreCase)
			return str.toLowerCase().indexOf(search.toLowerCase(), start);
		return (str.indexOf(search, start));
	}

	/**
	 * Searches for a String beginning at the current StringUtility position as
	 * set by the internal pointer over writable by read(); readln(); or
	 * startPointer();. Uses String.indexOf(search, pointer);
	 * 
	 * @param search
	 *            The String to search for
	 * @return -1 or the position of the String found
	 * @see String#indexOf(String, int)
	 */
	public int search(String search) {
		// Without a started pointer this searches from 0 and leaves the pointer unset, so repeated
		// calls find the same match.
		if (pointer == -1)
			return search(search, 0);
		int newpoint = search(search, pointer);
		if (newpoint == -1)
			pointer = -1;
		else
			pointer = newpoint + search.length();
		return newpoint;
	}

	/**
	 * Searches for a String beginning at the current StringUtility position as
	 * set by the internal pointer over writable by read(); readln(); or
	 * startPointer();. Then replaces the String with replace using
	 * searchAndReplace(search, replace, pointer);
	 * 
	 * @param search
	 *            The String to search for
	 * @param replace
	 *            The String to add in place of search
	 * @return -1 or returns the search position at which the search String was
	 *         found
	 */
	public int searchAndReplace(String search, String replace) {
		if (pointer == -1)
			return searchAndReplace(search, replace, 0);
		int newpoint = searchAndReplace(search, replace, pointer);
		if (newpoint == -1)
			pointer = -1;
		else
			pointer = newpoint + replace.length();
		return newpoint;
	}

	/**
	 * This is the core and most important method in the StringUtility class.
	 * This method is called by all the other searchAndReplace methods.
	 * 
	 * @param s
	 *            The String to search for
	 * @param r
	 *            The String to replace with
	 * @param start
	 *            The position in the String to begin searching
	 * @return the position at which s was found, or -1 if no occurrence of s
	 *         exists
	 */
	public int searchAndReplace(String s, String r, int start) {
		int rfound = search(s, start);
		if (rfound != -1) {
			StringBuffer buf = new StringBuffer(str);
			// Only the first occurrence at or after start is replaced; the text is rebuilt and str
			// swapped.
			buf.replace(rfound, rfound + s.length(), r);
			str = buf.toString();
		}
		return rfound;
	}

	/**
	 * This method just loops through the searchAndReplace(search, replace,
	 * location); method as long as it doesn't return -1.
	 * 
	 * @param s
	 *            the search String looking for
	 * @param r
	 *            the String to be replaced
	 * @return the number of times the search String was replaced
	 */
	public int searchAndReplaceAll(String s, String r) {
		int found = 0, location = 0, len = r.length();
		while ((location = searchAndReplace(s, r, location)) != -1) {
			found++;
			// Skipping the inserted text keeps a replacement that contains s from being matched
			// again. Replacing "a" with "aa" in "aa" matches at 0, then at 2, giving "aaaa" and a
			// count of 2.
			location += len;
		}
		return found;
	}

	/**
	 * searchAndReplaceAll();
	 */
	public int searchAndReplaceChar(int s, String r) {
		// Only the low 16 bits of s are used, as a single UTF-16 char.
		String search = "" + (char) s;
		return searchAndReplaceAll(search, r);
	}

	/**
	 * searchAndReplaceChar(int, String);
	 */
	public int searchAndReplaceChar(int s, int r) {
		String s2 = "" + (char) r;
		return searchAndReplaceChar(s, s2);
	}

	/**
	 * Returns the text between the first open at or after loc and the next close after it, or null
	 * if either is missing. Example: "a[b]c" with "[" and "]" from 0 gives "b", and a started
	 * pointer moves to 4, just past the close.
	 */
	public String getDelimitedText(String open, String close, int loc) {
		// opening - open.length() recovers the raw search result, so -1 there means open was not
		// found.
		int opening = search(open, loc) + open.length();
		int closing = search(close, opening);
		// The pointer moves only if reading was already started.
		if (pointer != -1)
			if ((opening - open.length()) == -1 || closing == -1)
				pointer = -1;
			else
				pointer = closing + close.length();
		if ((opening - open.length()) == -1 || closing == -1)
			return null;
		return str.substring(opening, closing);
	}

	public String getDelimitedText(String open, String close) {
		if (pointer == -1)
			return getDelimitedText(open, close, 0);
		else
			return getDelimitedText(open, close, pointer);
	}

	/**
	 * Reads a line starting at loc, without its line break
	 */
	public String readln(int loc) {
		// At or past the end this returns an empty line and ends reading.
		if (loc >= str.length()) {
			pointer = -1;
			return "";
		}
		boolean doseol = false;
		// Both kinds of line end are found and the first one wins; CRLF counts only when no bare
		// LF comes before it. Example: "ab\r\ncd" from 0 gives eol 2 and lf 3, so "ab" is returned
		// and a started pointer moves to 4.
		int eol = search("\r\n", loc), lf = search("\n", loc);
		if (eol == -1 || lf < eol)
			eol = lf;
		else
			doseol = true;
		if (pointer != -1)
			if (eol == -1)
				pointer = -1;
			else if (doseol)
				pointer = eol + 2;
			else
				pointer = eol + 1;
		// The last line may have no line break and then runs to the end.
		if (eol == -1)
			return str.substring(loc);
		return str.substring(loc, eol);
	}
	
	/**
	 * readln(int);
	 */
	public String readln() {
		if (pointer == -1)
			return readln(0);
		else
			return readln(pointer);
	}

	public String read(int chars, int loc) {
		// Asking for more than remains returns the rest of the text instead of failing.
		if ((loc+chars) >= str.length())
			return str.substring(loc);
		return str.substring(loc, (loc+chars));
	}

	public String read(int chars) {
		if (pointer == -1)
			return read(chars, 0);
		String val = read(chars, pointer);
		// Advances by the requested count even when fewer characters came back; reaching the end
		// ends reading.
		pointer += chars;
		if (pointer >= str.length())
			pointer = -1;
		return val;
	}
	
	public String readUntil(String search, int loc) {
		int end = search(search, loc);
		if ( end == -1 )
			return str.substring(loc);
		return str.substring(loc, end);
	}

	public String readUntil(String search) {
		if (pointer == -1)
			return readUntil(search, 0);
		String retval = readUntil(search, pointer);
		// Skips both the text and the delimiter: "k=v;x" from 0 returns "k=v" and moves the
		// pointer to 4.
		pointer += retval.length()+search.length();
		if (pointer >= str.length())
			pointer = -1;
		return retval;
	}

	public String peek(int chars) {
		if (pointer == -1)
			return null;
		// Does not move the pointer. pointer + chars must not exceed the length, or substring
		// throws.
		return str.substring(pointer, pointer+chars);
	}

	public void startPointer() {
		pointer = 0;
	}

	public void stopPointer() {
		pointer = -1;
	}

	public int getPointer() {
		return pointer;
	}

	/**
	 * True both before startPointer() and after reading has run past the end.
	 */
	public boolean EOF() {
		return pointer == -1;
	}
	
	public void ignoreCase() {
		ignoreCase = true;
	}
	
	public void caseSensitive() {
		ignoreCase = false;
	}
	
	public InputStream toInputStream() {
		// Encodes with the platform default charset.
		return new ByteArrayInputStream(str.getBytes());
	}
	
	/**
	 * Converts an object to a boolean, or throws an exception if not possible
	 * 
	 * @param o The object to convert to a boolean
	 */
	public static boolean toBoolean(Object o) {
		if (o == null)
			return false;
		// The order matters: Booleans first, then Numbers, then integer text, then the word lists.
		if (Boolean.class.isAssignableFrom(o.getClass()))
			return (Boolean)o;
		if (Number.class.isAssignableFrom(o.getClass()))
			return ((Number)o).intValue() != 0;
		try {
			// Any integer text other than "0" is true, for example "2".
			return Integer.parseInt(o.toString()) != 0;
		} catch (NumberFormatException e) {
			// Words compare case-insensitively, so "y", "TRUE" and "No" match; surrounding spaces
			// do not.
			String[] trueValues = new String[] {"Y","T","yes","true"};
			String[] falseValues = new String[] {"N","F","no","false"};
			for (int b=0;b<trueValues.length;b++) {
				if (trueValues[b].equalsIgnoreCase(o.toString()))
					return true;
			}
			for (int b=0;b<falseValues.length;b++) {
				if (falseValues[b].equalsIgnoreCase(o.toString()))
					return false;
			}
			// Anything unrecognised, including an empty string, throws rather than defaulting to
			// false.
			throw new ClassCastException("Not sure how to convert \""+o.toString()+"\" to a boolean.");
		}
	}
	
	/**
	 * Returns a String of '*' characters as long as str
	 * 
	 * @param str The String to mask
	 */
	public static String mask(String str) {
		StringBuffer buf = new StringBuffer(str.length());
		for (int b=0;b<str.length();++b)
			buf.append("*");
		return buf.toString();
	}
	
	/**
	 * Creates a name of lowercase letters from the integer provided
	 * 
	 * @param number The integer to use to create the name
	 */
	public static String makeName(int number) {
		StringBuffer buf = new StringBuffer();
		int num = number;
		// Emits base-26 digits with 0 as 'a', least significant first, then reverses them below.
		// 27 gives "bb" and 26 gives "ba".
		while (num != 0) {
			buf.append((char)((num % 26) + 97));
			num /= 26;
		}
		// Zero produces no digits, so it is written as "a".
		if (buf.length() == 0)
			buf.append("a");
		else
			buf.reverse();
		return buf.toString();
	}
	
	/**
	 * Determines if the email address provided is a valid email address
	 * 
	 * @param email The email address to check
	 */
	public static boolean validEmailAddress(String email) {
		// Null is not a valid email address
		if (email == null)
			return false;
		try {
			// Let the mail API reject malformed addresses first
			new InternetAddress(email);
			// ...Now we just have to apply common sense.
			int at = email.indexOf("@");
			if (at == -1)
				return false;
			// The dot is looked for only after the @, so a dot in the local part does not count.
			int dot = email.indexOf(".", at);
			if (dot == -1)
				return false;
			int lastDot = email.lastIndexOf(".");
			// If there is more than one @ sign, that's not ideal
			if (email.lastIndexOf("@") != at)
				return false;
			// There has to be at least one character before the @ sign
			if (at < 1)
				return false;
			// There has to be at least one character between the @ sign and the
			// first dot after it
			if ((dot - at) == 1)
				return false;
			// There have to be at least two characters after the last dot
			if (((email.length() - 1) - lastDot) <= 1)
				return false;
			// The first dot after the @ sign and the last dot can't be adjacent
			if ((lastDot - dot) == 1)
				return false;
			return true;
		} catch (AddressException e) {
			return false;
		}
	}
	
	/**
	 * Strips all space characters immediately preceeding and following a String
	 * 
	 * @param s The String to strip spaces from
	 */
	public static String stripSpaces(String s) {
		String ss = s;
		// Only the space character is removed; tabs and line breaks stay.
		while (ss.length() > 0 && ss.charAt(0) == ' ')
			if (ss.length() == 1)
				ss = "";
			else
				ss = ss.substring(1);
		while (ss.length() > 0 && ss.charAt(ss.length() - 1) == ' ')
			if (ss.length() == 1)
				ss = "";
			else
				ss = ss.substring(0, ss.length()-1);
		return ss;
	}
	
	/**
	 * Strips all whitespace characters immediately preceeding and following a String
	 * 
	 * @param s The String to strip spaces from
	 */
	public static String stripWhitespace(String s) {
		String ss = s;
		// Every char below 32, such as tab, CR and LF, counts as whitespace along with the space.
		while (ss.length() > 0 && (ss.charAt(0) < 32 || ss.charAt(0) == ' '))
			if (ss.length() == 1)
				ss = "";
			else
				ss = ss.substring(1);
		while (ss.length() > 0 && (ss.charAt(ss.length() - 1) < 32 || ss.charAt(ss.length() - 1) == ' '))
			if (ss.length() == 1)
				ss = "";
			else
				ss = ss.substring(0, ss.length()-1);
		return ss;
	}
	
	/**
	 * URL encodes a String using the CP1252 encoding
	 * 
	 * @param s The String to encode
	 */
	public static String URLEncode(String s) {
		return URLEncode(s, null);
	}
	
	/**
	 * URL decodes a String using the CP1252 encoding
	 * 
	 * @param s The String to decode
	 */
	public static String URLDecode(String s) {
		return URLDecode(s, null);
	}
	
	/**
	 * URL encodes a String using the given encoding (CP1252 if null), falling
	 * back to UTF-8 if the encoding isn't supported
	 * 
	 * @param s The String to encode
	 */
	public static String URLEncode(String s, String encoding) {
		try {
			// A null encoding means CP1252; an unsupported name falls back to UTF-8.
			return URLEncoder.encode(s, encoding == null ? "CP1252" : encoding);
		} catch (UnsupportedEncodingException e) {
			try {
				return URLEncoder.encode(s,	"UTF-8");
			} catch (UnsupportedEncodingException ee) {
				throw new RuntimeException("Could not find a supported exception type");
			}
		}
	}
	
	/**
	 * URL decodes a String using the given encoding (CP1252 if null), falling
	 * back to UTF-8 if the encoding isn't supported
	 * 
	 * @param s The String to decode
	 */
	public static String URLDecode(String s, String encoding) {
		try {
			// A null encoding means CP1252; an unsupported name falls back to UTF-8.
			return URLDecoder.decode(s, encoding == null ? "CP1252" : encoding);
		} catch (UnsupportedEncodingException e) {
			try {
				return URLDecoder.decode(s,	"UTF-8");
			} catch (UnsupportedEncodingException ee) {
				throw new RuntimeException("Could not find a supported encoding type");
			}
		}
	}
	
	/**
	 * Escapes a String by replacing &quot; with &amp;quot;
	 * 
	 * @param s The String to escape
	 */
	public static String escape(String s) {
		StringUtility su = new StringUtility(s);
		// Only double quotes are replaced.
		su.searchAndReplaceAll("\"", "&quot;");
		return su.toString();
	}
	
	/**
	 * Converts all line breaks within a String to unix line breaks
	 * 
	 * @param s The String to convert
	 * @see #unixLineBreaks() 
	 */
	public static String unixLineBreaks(String s) {
		return new StringUtility(s).unixLineBreaks().toString();
	}
	
	/**
	 * Converts all line breaks within a String to windows line breaks
	 * 
	 * @param s The String to convert
	 * @see #windowsLineBreaks()
	 */
	public static String windowsLineBreaks(String s) {
		return new StringUtility(s).windowsLineBreaks().toString();
	}
	
	/**
	 * Converts all line breaks within a String to unix line breaks
	 * 
	 * @return The StringUtility instance called from
	 */
	public StringUtility unixLineBreaks() {
		// CRLF must be replaced first; handling lone CR first would turn each CRLF into two LFs.
		searchAndReplaceAll("\r\n", "\n");
		searchAndReplaceAll("\r", "\n");
		return this;
	}
	
	/**
	 * Converts all line breaks within a String to windows line breaks
	 * 
	 * @return The StringUtility instance called from
	 */
	public StringUtility windowsLineBreaks() {
		String delim = "*~winlinfeed~*";
		// Line breaks go to a placeholder first so the LF pass cannot split the CRLFs it creates.
		// Without it, a CRLF would end up as CR CR LF.
		searchAndReplaceAll("\r\n", delim);
		searchAndReplaceAll("\r", delim);
		searchAndReplaceAll("\n", "\r\n");
		searchAndReplaceAll(delim, "\r\n");
		return this;
	}
	
	/**
	 * Converts all line breaks within a String to mac os line breaks
	 * 
	 * @return The StringUtility instance called from
	 */
	public StringUtility macLineBreaks() {
		// CRLF must be replaced first, or its LF would add a second CR.
		searchAndReplaceAll("\r\n", "\r");
		searchAndReplaceAll("\n", "\r");
		return this;
	}
}
