package gardevex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import gardevex.bean.DatabaseFieldClass;

/**
 * A convenience class for managing the time zone of a user
 */
public class TimeZoneUtility implements DatabaseFieldClass {
	/**
	 * This is the zone the prompt marks as selected and that is stored as its id.
	 */
	private TimeZone _timeZone;
	
	/**
	 * Creates a new TimeZoneUtility for the time zone of a new DateUtility
	 */
	public TimeZoneUtility() {
		setTimeZone(new DateUtility().getTimeZone());
	}
	
	/**
	 * Creates a new TimeZoneUtility from a time zone id
	 * 
	 * @param id
	 */
	public TimeZoneUtility(String id) {
		setTimeZone(id);
	}
	
	/**
	 * Creates a new TimeZoneUtility from a TimeZone instance
	 *
	 * @param tz
	 */
	public TimeZoneUtility(TimeZone tz) {
		setTimeZone(tz);
	}
	
	/**
	 * Creates a new TimeZoneUtility from a HttpServletRequest
	 * 
	 * @param request
	 */
	public TimeZoneUtility(HttpServletRequest request) {
		// An empty prefix reads the plain "timeZone" parameter.
		this(request, "");
	}
	
	/**
	 * Creates a new TimeZoneUtility from a HttpServletRequest
	 * 
	 * @param request
	 */
	public TimeZoneUtility(HttpServletRequest request, String prefix) {
		// The default zone is set first, so a request without the parameter still leaves a zone in
		// place.
		this();
		populate(request, prefix);
	}
	
	/**
	 * Returns the TimeZone instance stored by the TimeZoneUtility
	 */
	public TimeZone getTimeZone() {
		return _timeZone;
	}
	
	/**
	 * Populates the TimeZoneUtility from a HttpServletRequest
	 * 
	 * @param request
	 */
	public void populate(HttpServletRequest request) {
		populate(request, "");
	}
	
	/**
	 * Populates the TimeZoneUtility from a HttpServletRequest
	 * 
	 * @param request
	 */
	public void populate(HttpServletRequest request, String prefix) {
		// The parameter name matches the select name written by getTimeZonePrompt with the same
		// prefix. A missing parameter leaves the zone unchanged.
		if (request.getParameter(prefix+"timeZone") != null)
			_timeZone = TimeZone.getTimeZone(request.getParameter(prefix+"timeZone"));
	}
	
	/**
	 * Sets the internal TimeZone instance by id
	 * 
	 * @param tz
	 */
	public void setTimeZone(String tz) {
		// TimeZone.getTimeZone returns GMT for an unrecognised id instead of failing.
		_timeZone = TimeZone.getTimeZone(tz);
	}
	
	/**
	 * Sets the internal TimeZone instance from another TimeZone instance
	 * 
	 * @param tz
	 */
	public void setTimeZone(TimeZone tz) {
		_timeZone = tz;
	}
	
	/**
	 * Returns a table of display names mapped to common TimeZone instances
	 */
	public static FifoHashtable getCommonTimeZones() {
		// Display names are the keys, so each must be unique or a later put replaces the earlier
		// one; several names may share an id. Entries are grouped by offset, roughly from west to
		// east.
		FifoHashtable hash = new FifoHashtable();
		
		hash.put("Midway Island, Samoa", TimeZone.getTimeZone("Pacific/Midway"));
		hash.put("Honolulu", TimeZone.getTimeZone("Pacific/Honolulu"));
		hash.put("Adak", TimeZone.getTimeZone("America/Adak"));
		hash.put("French Polynesia", TimeZone.getTimeZone("Pacific/Gambier"));
		
		hash.put("Alaska", TimeZone.getTimeZone("America/Anchorage"));
		hash.put("Pitcairn Islands", TimeZone.getTimeZone("Pacific/Pitcairn"));
		
		hash.put("Pacific Time (US & Canada)", TimeZone.getTimeZone("America/Los_Angeles"));
		hash.put("Hermosillo", TimeZone.getTimeZone("America/Hermosillo"));
		
		hash.put("Arizona", TimeZone.getTimeZone("America/Phoenix"));
		hash.put("Mountain Time (US & Canada)", TimeZone.getTimeZone("America/Denver"));
		hash.put("Chihuahua", TimeZone.getTimeZone("America/Chihuahua"));
		
		hash.put("Guatemala", TimeZone.getTimeZone("America/Guatemala"));
		hash.put("Regina", TimeZone.getTimeZone("America/Regina"));
		hash.put("Galapagos Islands", TimeZone.getTimeZone("Pacific/Galapagos"));
		
		hash.put("Central Time (US & Canada)", TimeZone.getTimeZone("America/Chicago"));
		hash.put("Mexico_City", TimeZone.getTimeZone("America/Mexico_City"));
		hash.put("Merida", TimeZone.getTimeZone("America/Merida"));
		
		hash.put("Bogata, Lima, Quito", TimeZone.getTimeZone("America/Lima"));
		hash.put("Indiana", TimeZone.getTimeZone("America/Indianapolis"));
		hash.put("Eastern Time (US & Canada)", TimeZone.getTimeZone("America/New_York"));
		
		hash.put("Caracas, La Paz", TimeZone.getTimeZone("America/Caracas"));
		hash.put("Cuiaba, Asuncion", TimeZone.getTimeZone("America/Asuncion"));
		hash.put("Santiago", TimeZone.getTimeZone("America/Santiago"));
		
		hash.put("Atlantic Time (Canada)", TimeZone.getTimeZone("America/Halifax"));
		hash.put("Brasilia, Sao Paulo", TimeZone.getTimeZone("America/Sao_Paulo"));
		hash.put("Buenos Aires", TimeZone.getTimeZone("America/Buenos_Aires"));
		
		hash.put("Newfoundland", TimeZone.getTimeZone("America/St_Johns"));
		hash.put("Greenland", TimeZone.getTimeZone("America/Godthab"));
		
		hash.put("Mid-Atlantic", TimeZone.getTimeZone("America/Noronha"));
		hash.put("Cape Verde", TimeZone.getTimeZone("Atlantic/Cape_Verde"));
		hash.put("Azores", TimeZone.getTimeZone("Atlantic/Azores"));
		hash.put("Scoresbysund", TimeZone.getTimeZone("America/Scoresbysund"));
		
		hash.put("Casablanca, Monrovia", TimeZone.getTimeZone("Africa/Casablanca"));
		hash.put("London, Dublin, Lisbon", TimeZone.getTimeZone("Europe/London"));
		
		hash.put("Algiers, Lagos, Tunis", TimeZone.getTimeZone("Africa/Algiers"));
		hash.put("Windhoek", TimeZone.getTimeZone("Africa/Windhoek"));
		
		hash.put("Amsterdam, Berlin, Rome, Stockholm, Vienna", TimeZone.getTimeZone("Europe/Berlin"));
		hash.put("Belgrade, Budapest, Prague", TimeZone.getTimeZone("Europe/Budapest"));
		hash.put("Brussels, Copenhagen, Madrid, Paris", TimeZone.getTimeZone("Europe/Paris"));
		hash.put("Warsaw", TimeZone.getTimeZone("Europe/Warsaw"));
		
		hash.put("Johannesburg, Harere", TimeZone.getTimeZone("Africa/Johannesburg"));
		hash.put("Athens, Istanbul, Minsk", TimeZone.getTimeZone("Europe/Athens"));
		hash.put("Helsinki, Riga, Tallinn, Kiev", TimeZone.getTimeZone("Europe/Helsinki"));
		hash.put("Bucharest", TimeZone.getTimeZone("Europe/Bucharest"));
		
		hash.put("Istanbul", TimeZone.getTimeZone("Asia/Istanbul"));
		hash.put("Jerusalem", TimeZone.getTimeZone("Asia/Jerusalem"));
		hash.put("Cairo", TimeZone.getTimeZone("Africa/Cairo"));
		
		hash.put("Kuwait, Riyadh", TimeZone.getTimeZone("Asia/Kuwait"));
		hash.put("Nairobi", TimeZone.getTimeZone("Africa/Nairobi"));
		
		hash.put("Moscow, St. Petersburg", TimeZone.getTimeZone("Europe/Moscow"));
		hash.put("Baghdad", TimeZone.getTimeZone("Asia/Baghdad"));
		hash.put("Tehran", TimeZone.getTimeZone("Asia/Tehran"));
		
		hash.put("Abu Dhabi, Muscat", TimeZone.getTimeZone("Asia/Muscat"));
		hash.put("Samara", TimeZone.getTimeZone("Europe/Samara"));
		hash.put("Baku, Tbilisi, Yerevan", TimeZone.getTimeZone("Asia/Baku"));
		hash.put("Kabul", TimeZone.getTimeZone("Asia/Kabul"));
		
		hash.put("Islamabad, Karachi, Tashkent", TimeZone.getTimeZone("Asia/Karachi"));
		hash.put("Ekaterinburg", TimeZone.getTimeZone("Asia/Yekaterinburg"));
		
		hash.put("Calcutta, New Delhi", TimeZone.getTimeZone("Asia/Calcutta"));
		hash.put("Katmandu", TimeZone.getTimeZone("Asia/Katmandu"));
		hash.put("Astana, Dhaka", TimeZone.getTimeZone("Asia/Dhaka"));
		hash.put("Alma-Ata, Novosibirsk", TimeZone.getTimeZone("Asia/Novosibirsk"));
		
		hash.put("Rangoon", TimeZone.getTimeZone("Asia/Rangoon"));
		hash.put("Bangkok, Hanoi, Jakarta", TimeZone.getTimeZone("Asia/Bangkok"));
		hash.put("Krasnoyarsk", TimeZone.getTimeZone("Asia/Krasnoyarsk"));
		hash.put("Beijing, Hong Kong", TimeZone.getTimeZone("Asia/Hong_Kong"));
		hash.put("Kuala Lumpur, Singapore", TimeZone.getTimeZone("Asia/Singapore"));
		hash.put("Taipei", TimeZone.getTimeZone("Asia/Taipei"));
		hash.put("Perth", TimeZone.getTimeZone("Australia/Perth"));
		hash.put("Irkutsk, Ulaan Bataar", TimeZone.getTimeZone("Asia/Irkutsk"));
		
		hash.put("Tokyo", TimeZone.getTimeZone("Asia/Tokyo"));
		hash.put("Seoul", TimeZone.getTimeZone("Asia/Seoul"));
		hash.put("Yaktsk", TimeZone.getTimeZone("Asia/Yakutsk"));
		hash.put("Adelaide", TimeZone.getTimeZone("Australia/Adelaide"));
		hash.put("Darwin", TimeZone.getTimeZone("Australia/Darwin"));
		
		hash.put("Guam, Port Moresby", TimeZone.getTimeZone("Pacific/Guam"));
		hash.put("Brisbane", TimeZone.getTimeZone("Australia/Brisbane"));
		hash.put("Melbourne, Sydney", TimeZone.getTimeZone("Australia/Sydney"));
		hash.put("Hobart", TimeZone.getTimeZone("Australia/Hobart"));
		hash.put("Vladivostok", TimeZone.getTimeZone("Asia/Vladivostok"));
		
		hash.put("Solomon Islands, New Caldonia", TimeZone.getTimeZone("Pacific/Guadalcanal"));
		hash.put("Magadan", TimeZone.getTimeZone("Asia/Magadan"));
		hash.put("Auckland, Wellington", TimeZone.getTimeZone("Pacific/Auckland"));
		hash.put("Fiji, Marshall Islands", TimeZone.getTimeZone("Pacific/Fiji"));
		hash.put("Kamchatka", TimeZone.getTimeZone("Asia/Kamchatka"));
		hash.put("Tonga", TimeZone.getTimeZone("Pacific/Tongatapu"));
		hash.put("Line Island", TimeZone.getTimeZone("Pacific/Kiritimati"));
		
		return hash;
	}
	
	/**
	 * Creates an html select using the prompt from
	 * 
	 * @see #getTimeZonePrompt(String)
	 */
	public String getTimeZonePrompt() {
		return getTimeZonePrompt("");
	}
	
	/**
	 * Creates an html select using the prompt from
	 * 
	 * @see #getTimeZonePrompt(String, String)
	 * @param prefix
	 */
	public String getTimeZonePrompt(String prefix) {
		return getTimeZonePrompt(prefix, null);
	}
	
	/**
	 * Creates an html select using the prompt from
	 * 
	 * @see #getTimeZonePrompt(String, String, String)
	 * @param prefix
	 * @param style
	 */
	public String getTimeZonePrompt(String prefix, String style) {
		return getTimeZonePrompt(prefix, style, null);
	}
	
	/**
	 * Creates an html select using the prompt
	 * 
	 * @param prefix The prefix to put before the name of the select
	 * @param style The style class to use on the select prompt
	 * @param onchange The onchange action to occur when the select box's value has changed
	 */
	public String getTimeZonePrompt(String prefix, String style, String onchange) {
		StringBuffer buf = new StringBuffer();
		// The name is prefix + "timeZone", the parameter populate() reads.
		buf.append("<select").append(" name=\"").append(prefix).append("timeZone\"");
		if (style != null)
			buf.append(" class=\"").append(style).append("\"");
		if (onchange != null)
			buf.append(" onchange=\"").append(onchange).append("\"");
		buf.append(">\n");
		// Option order follows the key order of the returned table.
		Hashtable hash = getCommonTimeZones();
		Enumeration keys = hash.keys();
		while (keys.hasMoreElements()) {
			String name = (String)keys.nextElement();
			TimeZone tz = (TimeZone)hash.get(name);
			buf.append("\t").append("<option").append(" value=\"")
				.append(tz.getID()).append("\"");
			// An option is marked only when the current zone equals that entry; a zone outside the
			// list leaves no option selected.
			if (_timeZone.equals(tz))
				buf.append(" selected");
			buf.append(">").append(name).append("</option>\n");
		}
		buf.append("</select>");
		return buf.toString();
	}
	
	@Override
	public Object translateDatabaseValue(Object o) {
		// Expects the stored id as a String. null leaves this unchanged and yields null; otherwise
		// this instance is updated and returned.
		if (o == null) return null;
		setTimeZone((String)o);
		return this;
	}
	@Override
	public Object getDatabaseValue() {
		// Stores the id from toString(), which translateDatabaseValue turns back into a zone.
		return toString();
	}
	
	/**
	 * Returns the time zone id
	 */
	@Override
	public String toString() {
		return _timeZone.getID();
	}
}
