package gardevex;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <code>Util</code> is a collection of static utility methods.
 * Chances are you've seen most of these somewhere before, but it can be
 * very tedious to write these things more than once.  Many of these methods
 * leverage something else written or maintained by others.
 *  
 */


public class Util {

	/**
	 * Increments the Integer in the Map.  This is a very convenient method when
	 * a map contains a bunch of counters.  It makes sure to initialize missing
	 * entries so the caller doesn't have to.
	 * <br>
	 * Here's an example.  This code counts the number of times each word occurs
	 * in a vector of strings.
	 * <pre>
	 *     Map<String, Integer> counters = new Hashtable<String, Integer>();
	 *     for ( String s : _strings ) {
	 *         incrementValueInMap( counters, s, 1 );
	 *     }
	 * </pre>
	 * @param map The Map with Integer values
	 * @param key The key for the entry to increment
	 * @param amt The amount to add to the value
	 */
	
	public static <K> void incrementValueInMap( Map<K, Integer> map, K key, int amt ) {
		map.put( key, map.get( key ) == null ? amt : map.get( key ) + amt );
	}


	/**
	 * Increments the Double in the Map.  This is a very convenient method when
	 * a map contains a bunch of counters.  It makes sure to initialize missing
	 * entries so the caller doesn't have to.
	 * <br>
	 * Here's an example.  This code counts the number of times each word occurs
	 * in a vector of strings.
	 * <pre>
	 *     Map<String, Double> counters = new Hashtable<String, Double>();
	 *     for ( String s : _strings ) {
	 *         incrementValueInMap( counters, s, 1.0 );
	 *     }
	 * </pre>
	 * @param map The Map with Double values
	 * @param key The key for the entry to increment
	 * @param amt The amount to add to the value
	 */
	
	public static <K> void incrementValueInMap( Map<K, Double> map, K key, double amt ) {
		map.put( key, map.get( key ) == null ? amt : map.get( key ) + amt );
	}


	/**
	 * Given a String and a single delimiter, return a List of non-delimiter
	 * strings.  For example, tokenizeOneDelimiter( "one:two:three", ":" ) would
	 * return a vector with three entries: "one", "two", and "three".  Any space
	 * in the input String is significant.  For example,
	 * tokenizeOneDelimiter( "one: two: three", ":" ) would return a vector with
	 * three entries: "one", " two", and " three".
	 * 
	 * @param str The string to tokenize
	 * @param delim The single delimiter string
	 */
	
	public static List<String> tokenizeOneDelimiter( String str, String delim ) {
		String magic = "\u0003";
		str = StringUtils.replace( str, delim, magic );
		return tokenize( str, magic );
	}


	/**
	 * Given a String and a single delimiter, return a List of non-delimiter
	 * strings.  This method is similar to {@link #tokenizeOneDelimiter(String, String)}
	 * except that this method returns blank tokens (empty strings). If there
	 * are two delimiters next to one another, the empty string is returned.
	 * <br>
	 * Here are some examples:
	 * <pre>
	 *   	tokenizeAllowBlankOneDelimiter( "one", ":" ) returns a List with one entry "one".
	 *      tokenizeAllowBlankOneDelimiter( "one:", ":" ) returns a List with two entries "one" and "".
	 *      tokenizeAllowBlankOneDelimiter( "one::", ":" ) returns a List with three entries "one", "", and "".
	 * </pre>
	 * @param str The string to tokenize.
	 * @param delim The single delimiter string.
	 */
	
	public static List<String> tokenizeAllowBlankOneDelimiter( String str, String delim ) {
		String magic = "\u0002";
		str = StringUtils.replace( str, delim, magic + delim + magic );
		List<String> tok = tokenizeOneDelimiter( str, delim );
		List<String> results = new Vector<String>();
		for ( String result : tok ) {
			result = StringUtils.replace( result, magic, "" );
			results.add( result );
		}
		return results;
	}


	/**
	 * Given a string of individual delimiter characters, tokenize
	 * the input string, allowing blank tokens. Each character of the
	 * delimiters string is used as a separate delimiter.
	 * <br>
	 * Here are some examples:
	 * <pre>
	 *      tokenizeAllowBlank( "one", ":" ) returns a List with one entry "one".
	 *      tokenizeAllowBlank( "one:", ":" ) returns a List with two entries "one" and "".
	 *      tokenizeAllowBlank( "one::", ":" ) returns a List with three entries "one", "", and "".
	 *      tokenizeAllowBlank( "one::two:", ":" ) returns a List with four entries "one", "", "two", and "".
	 *      tokenizeAllowBlank( "one,two", "," ) returns a List with two entries "one" and "two".
	 *      tokenizeAllowBlank( "one::two:", ":," ) returns a List with four entries "one", "", "two" and "".
	 *      tokenizeAllowBlank( "one,,two", "," ) returns a List with three entries "one", "", and "two".
	 *		tokenizeAllowBlank( "one ,two", " ," ) returns a List with three entries "one", "", and "two".
	 * </pre>
	 * @param str The string to tokenize.
	 * @param delimiters The delimiters to use for tokenizing.
	 */
	
	public static List<String> tokenizeAllowBlank( String str, String delimiters ) {
		String magic = "\u0001";
		for ( int i = 0; i < delimiters.length(); i++ ) {
			str = StringUtils.replace( str, delimiters.substring( i, i + 1 ), magic );
		}
		return tokenizeAllowBlankOneDelimiter( str, magic );
	}


	/**
	 * Given a String and a delimiter (or list of delimiters), return a List of non-delimiter
	 * strings.  For example, tokenize( "one:two", ":" ) would return a Vector with
	 * two entries: "one" and "two".  Unlike {@link #tokenizeAllowBlank(String, String)},
	 * no blank tokens are returned.
	 * 
	 * @param str The string to tokenize
	 * @param delim The list of delimiter characters (OF CHARACTERS, NOT A COMPLETE STRING!)
	 */
	
	public static List<String> tokenize( String str, String delim ) {
		StringTokenizer tok = new StringTokenizer( str, delim );
		List<String> retval = new Vector<String>();
		while ( tok.hasMoreTokens() ) {
			retval.add( tok.nextToken() );
		}
		return retval;
	}


	/** This method removes leading and trailing spaces from a string.  If the
	 * string is all spaces, an empty string is returned.
	 * 
	 * @param s The input string
	 */
	
	public static String stripSpaces( String s ) {
		String ss = s;
		while ( ss.length() > 0 && ss.charAt( 0 ) == ' ' ) {
			if ( ss.length() == 1 ) {
				ss = "";
			} else {
				ss = ss.substring( 1 );
			}
		}
		while ( ss.length() > 0 && ss.charAt( ss.length() - 1 ) == ' ' ) {
			if ( ss.length() == 1 ) {
				ss = "";
			} else {
				ss = ss.substring( 0, ss.length() - 1 );
			}
		}
		return ss;
	}


	/** This method removes leading and trailing "white space" from a string.  If the
	 * string is all white space, an empty string is returned.  White space is defined
	 * as any ASCII character less than 32 and the space character (ASCII 32).
	 * 
	 * @param s The input string
	 */
	
	public static String stripWhitespace( String s ) {
		String ss = s;
		while ( ss.length() > 0 && ( ss.charAt( 0 ) < ' ' || ss.charAt( 0 ) == ' ' )) {
			if ( ss.length() == 1 ) {
				ss = "";
			} else {
				ss = ss.substring( 1 );
			}
		}
		while ( ss.length() > 0 && ( ss.charAt( ss.length() - 1 ) < ' ' || ss.charAt( ss.length() - 1 ) == ' ' )) {
			if ( ss.length() == 1 ) {
				ss = "";
			} else {
				ss = ss.substring( 0, ss.length() - 1 );
			}
		}
		return ss;
	}


	/**
	 * Convert a String from Windows line breaks or Mac line breaks to Unix line breaks.
	 * 
	 * @param str The input string with any line break style
	 */
	
	public static String unixLineBreaks( String str ) {
		str = StringUtils.replace( str, "\r\n", "\n" );
		str = StringUtils.replace( str, "\r", "\n" );
		return str;
	}


	/**
	 * Given a list of objects, return a string consisting of the comma-delimited
	 * toString() of each object.
	 * <br>
	 * Here are some examples:
	 * <pre>
	 *    commaDelim( "hello", 1, 2, 3, "world" ) = "hello, 1, 2, 3, world".
	 *    commaDelim( "hello" ) = "hello".
	 * </pre>
	 */
	
	public static String commaDelim( Object...list ) {
		return commaDelim( Arrays.asList( list ));
	}


	/**
	 * List the given property of each of the objects in a comma-delimited string.
	 * <br>
	 * For example, <code>commaDelimProperty( "fullName", first, second )</code>
	 * returns the fullName property of both objects, separated by &quot;, &quot;.
	 */
	
	public static String commaDelimProperty( String property, Object ...list ) throws IllegalAccessException,
	                                    InvocationTargetException,
	                                    NoSuchMethodException {
		return commaDelimProperty( property, Arrays.asList( list ));
	}


	/**
	 * List the given property of each of the objects in a comma-delimited string.
	 */
	
	public static String commaDelimProperty( String property, List<?> list ) throws IllegalAccessException,
	                                    InvocationTargetException,
	                                    NoSuchMethodException {
		List<String> strings = new ArrayList<String>();
		for ( Object o : list ) {
			strings.add( BeanUtils.getProperty( o, property ));
		}
		return commaDelim( strings );
	}


	/**
	 * Given a list of objects, return a string consisting of toString() of each
	 * object, delimited by the given delimiter string.  Here are some examples:
	 * <pre>
	 *    toDelimitedString( ", ", "hello", 1, 2, 3, "world" ) = "hello, 1, 2, 3, world".
	 *    toDelimitedString( ", ", "hello" ) = "hello".
	 * </pre>
	 * @param separator The separator to use between the list elements.
	 * @param list The objects to convert to string and list.
	 */
	
	public static String toDelimitedString( String separator, Object ...list ) {
		return toDelimitedString( separator, Arrays.asList( list ));
	}


	/**
	 * Given a list of objects, return a string consisting of the comma-delimited toString()
	 * of each object.
	 * <br>
	 * Here are some examples:
	 * <pre>
	 *    commaDelim( Arrays.asList( "hello", 1, 2, 3, "world" )) = "hello, 1, 2, 3, world".
	 *    commaDelim( Arrays.asList( "hello" ) )= "hello".
	 * </pre>
	 * @param list The list of objects to string-ify and join.
	 */
	
	public static String commaDelim( Collection<?> list ) {
		return toDelimitedString( ", ", list );
	}


	/**
	 * Given a list of objects, return a string consisting of toString() of each object,
	 * delimited by the given delimiter string.  Here are some examples:
	 * <pre>
	 *    toDelimitedString( ", ", Arrays.asList( "hello", 1, 2, 3, "world" )) = "hello, 1, 2, 3, world".
	 *    toDelimitedString( ", ", Arrays.asList( "hello" ) )= "hello".
	 * </pre>
	 * @param separator The separator to use between the list elements.
	 * @param list The objects to convert to string and list.
	 */
	
	public static String toDelimitedString( String separator, Collection<?> list ) {
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for ( Object obj : list ) {
			buf.append( first ? "" : separator ).append( obj  );
			first = false;
		}
		return buf.toString();
	}


	/**
	 * This method returns true if the given string is an internet-legal
	 * e-mail address, false if not.  It's very crude validation logic, but it is
	 * simple and frequently sufficient.
	 *
	 * The logic is as follows: use InternetAddress to determine if
	 * this email is internet-legal. This will exclude email addresses with
	 * spaces for example. Then make sure the localpart has at least one
	 * character and that the domain will have a least two. All the really
	 * bad stuff will be stripped out by the InternetAddress test, so this is
	 * not too much of a concern either.
	 * 
	 * @param email The input string to validate.
	 */
	
	public static boolean validEmailAddress( String email ) {
		if ( email == null ) return false;

		try {
			new InternetAddress( email );
		} catch ( AddressException e ) {
			return false;
		}

		// emails shouldn't have double @'s or "." directly next
		// to them. the parts are:
		//
		//    anything @ something . suffix
		//        1       2    3         4
		//

		// has an @?
		int at = email.indexOf( "@" );
		if ( at == -1 ) return false;

		// has an @ and then a .?
		int dot = email.indexOf( ".", at );
		if ( dot == -1 ) return false;

		// position of the last .
		int lastDot = email.lastIndexOf( "." );

		// then has double-@'s?
		if ( email.lastIndexOf( "@" ) != at ) return false;

		// is first char an @?
		if ( at < 1 ) return false;

		// is the . directly after the @?
		if ( dot - at == 1 ) return false;

		// is the suffix (4) shorter than two characters?
		if ( email.length() - lastDot <= 2 ) return false;

		// is the last . directly after the first . following the @?
		if ( lastDot - dot == 1 ) return false;

		return true;
	}


	/**
	 * Convert an integer to 'a', 'b', 'c' etc.
	 *
	 * @param number the integer to convert.
	 */
	
	public static String makeName( int number ) {
		StringBuffer buf = new StringBuffer();
		int num = number;
		while ( num != 0 ) {
			buf.append((char) ((( num % 26 ) + 'a' )));
			num = num / 26;
		}
		if ( buf.length() == 0 ) buf.append( "a" );
		else buf.reverse();
		return buf.toString();
	}


	/**
	 * Convert the object to a boolean.  Any non-zero number is true.
	 * Any Boolean is returned directly.  A string is first tested
	 * for a numeric value, and if one is found, non-zero is true.
	 * If the string cannot be converted to a number, it is compared
	 * in a non-case-sensitive way to "Y", "T", "yes", "true", "N", "F",
	 * "no", and "false."
	 * <br>
	 * Here are some examples:
	 * <pre>
	 *   toBoolean( "7" ) return true.  "12" and "-65535" are also true.
	 *   toBoolean( "N" ), toBoolean( "no" ), toBoolean( "F" ) return false.
	 *   toBoolean( "maybe" ) throws a ClassCastException because we don't
	 *                           know what to do with "maybe"
	 * </pre>
	 *
	 * @param o The object to convert to a boolean.
	 * @return The resulting boolean
	 */
	
	public static boolean toBoolean( Object o ) {
		if ( o == null ) return false;

		if ( Boolean.class.isAssignableFrom( o.getClass() )) {
			return (Boolean) o;
		}

		if ( Number.class.isAssignableFrom( o.getClass() )) {
			return ((Number) o).doubleValue() != 0 ? true : false;
		}

		try {
			return Integer.parseInt( o.toString() ) != 0 ? true : false;
		} catch ( NumberFormatException e ) {
			String trueValues[] = { "Y", "T", "yes", "true" };
			String falseValues[] = { "N", "F", "no", "false" };
			for ( String val : trueValues ) {
				if ( val.equalsIgnoreCase( o.toString() )) return true;
			}
			for ( String val : falseValues ) {
				if ( val.equalsIgnoreCase( o.toString() )) return false;
			}
			throw new ClassCastException( "Not sure how to convert \"" + o.toString() + "\" to a boolean." );
		}
	}
}
