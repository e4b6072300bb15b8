package gardevex;

import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.ActionForm;

/**
 * Title: DateUtility
 * Description: Utility class to handle many functions of dates.
 *              Add functionality by extending this class.
 */

public class DateUtility extends GregorianCalendar {

	/**
	 * _startYear is an offset from this object's own year (negative means earlier), and
	 * _numberYears is how many years are listed. The defaults list the year 5 before through 4
	 * after.
	 */
	private int _startYear = -5, _numberYears = 10;
	private boolean _pastToFuture = true;
	private String _onchange = null, _promptStyle = null;

	public DateUtility() {
		this(System.currentTimeMillis());
	}
	public DateUtility(java.util.Date d) {
		this(d.getTime());
	}
	public DateUtility(long millis) {
		setTimeInMillis(millis);
	}
	public DateUtility(int month, int day) {
		// The year is taken from the current time in the default zone.
		this(new DateUtility().get(Calendar.YEAR), month, day);
	}
	public DateUtility(int year, int month, int day) {
		this(year, month, day, 0, 0);
	}
	public DateUtility(int year, int month, int day, int hour, int minute) {
		this(year, month, day, hour, minute, 0);
	}
	public DateUtility(int year, int month, int day, int hour, int minute, int second) {
		super(year, month, day, hour, minute, second);
	}
	public DateUtility(HttpServletRequest request) {
		this(request, "");
	}
	public DateUtility(HttpServletRequest request, String prefix) {
		// The superclass starts at the current time, so fields missing from the request keep
		// today's date.
		populate(request, prefix);
	}
	public DateUtility(ActionForm dto) {
		populate(dto);
	}
	public DateUtility(ActionForm dto, String prefix) {
		populate(dto, prefix);
	}
	public DateUtility(TimeZoneUtility tzone) {
		this(tzone.getTimeZone());
	}
	public DateUtility(TimeZone tzone) {
		super(tzone);
	}
	public DateUtility(Calendar c) {
		this(c.getTime());
		// The instant is copied first, then the zone. The same moment is kept and is read in c's
		// zone.
		changeTimeZone(c.getTimeZone());
	}
	public DateUtility(DateUtility du) {
		this((Calendar)du);
		// setYearPromptPrefs negates its first argument and adds one to its second, so passing
		// -_startYear and _numberYears - 1 restores the source's values exactly.
		setYearPromptPrefs(du._startYear * -1, du._numberYears - 1, du._pastToFuture);
		setOnChange(du._onchange);
		setPromptStyle(du._promptStyle);
	}

	/**
	 * Populates the dateutility with objects held in a HTTPServletRequest.
	 */
	public DateUtility populate(HttpServletRequest request) {
		return populate(request, "");
	}
	/**
	 * Populates the dateutility with objects held in a HTTPServletRequest.
	 */
	public DateUtility populate(HttpServletRequest request, String prefix) {
		String timeZone = request.getParameter(prefix+"timeZone");
		String month    = request.getParameter(prefix+"month");
		String day      = request.getParameter(prefix+"day");
		String year     = request.getParameter(prefix+"year");
		String hour     = request.getParameter(prefix+"hour");
		String minute   = request.getParameter(prefix+"minute");
		String second   = request.getParameter(prefix+"second");
		String millisecond   = request.getParameter(prefix+"millisecond");
		String ampm     = request.getParameter(prefix+"ampm");

		if (timeZone != null)
			setTimeZone(TimeZone.getTimeZone(timeZone));
		// Hour prompts submit 1–12 with am/pm, so 12 becomes 0 first. 12am then gives 0, 12pm
		// gives 0 + 12 = 12, and 3pm gives 15. Only the exact lowercase "pm" adds 12; any other
		// ampm value is taken as am.
		if ((hour != null) && (ampm != null) && (hour.equals("12"))) hour = "0";
		// Year, month and day keep their current values when absent. Hour, minute, second and
		// millisecond become 0 when absent. A non-numeric value throws NumberFormatException.
		if (year != null) set(Calendar.YEAR,     Integer.parseInt(year));
		// Month is zero-based, matching the option values written by getMonthPrompt.
		if (month != null) set(Calendar.MONTH,    Integer.parseInt(month));
		if (day != null) set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
		if ((hour != null) && (ampm != null) && (ampm.equals("pm"))) set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour) + 12);
		else set(Calendar.HOUR_OF_DAY, (hour == null ? 0 : Integer.parseInt(hour)));
		set(Calendar.MINUTE,    (minute == null ? 0 : Integer.parseInt(minute)));
		set(Calendar.SECOND,    (second == null ? 0 : Integer.parseInt(second)));
		set(Calendar.MILLISECOND, (millisecond == null ? 0 : Integer.parseInt(millisecond)));
		return this;
	}
	/**
	 * Populates the dateutility with objects held in a ActionForm.
	 * Assumes the action form implements <code>getXXXX()</code> for each property.
	 */
	public DateUtility populate(ActionForm dto) {
		return populate(dto, "");
	}
	/**
	 * Populates the dateutility with objects held in a ActionForm.
	 * Assumes the action form implements <code>getXXXX()</code> for each property.
	 */
	public DateUtility populate(ActionForm dto, String prefix) {
		String timeZone = getPropertyFromDto(dto, prefix+"timeZone");
		String month    = getPropertyFromDto(dto, prefix+"month");
		String day      = getPropertyFromDto(dto, prefix+"day");
		String year     = getPropertyFromDto(dto, prefix+"year");
		String hour     = getPropertyFromDto(dto, prefix+"hour");
		String minute   = getPropertyFromDto(dto, prefix+"minute");
		String second   = getPropertyFromDto(dto, prefix+"second");
		String millisecond   = getPropertyFromDto(dto, prefix+"millisecond");
		String ampm     = getPropertyFromDto(dto, prefix+"ampm");

		if (timeZone != null)
			setTimeZone(TimeZone.getTimeZone(timeZone));
		// Same 12-hour conversion as the request version: 12 becomes 0 before "pm" adds 12.
		if ((hour != null) && (ampm != null) && (hour.equals("12"))) hour = "0";
		if (year != null) set(Calendar.YEAR,     Integer.parseInt(year));
		if (month != null) set(Calendar.MONTH,    Integer.parseInt(month));
		if (day != null) set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
		if ((hour != null) && (ampm != null) && (ampm.equals("pm"))) set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour) + 12);
		else set(Calendar.HOUR_OF_DAY, (hour == null ? 0 : Integer.parseInt(hour)));
		set(Calendar.MINUTE,    (minute == null ? 0 : Integer.parseInt(minute)));
		set(Calendar.SECOND,    (second == null ? 0 : Integer.parseInt(second)));
		set(Calendar.MILLISECOND, (millisecond == null ? 0 : Integer.parseInt(millisecond)));
		return this;
	}
	// Method that gets a value from a ActionForm using the reflection API
	private String getPropertyFromDto(ActionForm dto, String property) {
		// Any reflection failure, such as a missing property, is treated like an absent field.
		try { return BeanUtils.getProperty(dto,property); } catch (Exception e) {return null;}
	}

	/**
	 * Checks whether any of the date or time parameters are present in the request.
	 */
	public static boolean canPopulate(HttpServletRequest request, String prefix) {
		// timeZone and ampm alone do not count as populatable.
		if (request.getParameter(prefix+"year")  != null) return true;
		if (request.getParameter(prefix+"month") != null) return true;
		if (request.getParameter(prefix+"day")   != null) return true;
		if (request.getParameter(prefix+"hour")  != null) return true;
		if (request.getParameter(prefix+"minute")!= null) return true;
		if (request.getParameter(prefix+"second")!= null) return true;
		if (request.getParameter(prefix+"millisecond")!= null) return true;
		return false;
	}
	/**
	 * @see gardevex.DateUtility#canPopulate(HttpServletRequest, String)
	 */
	public static boolean canPopulate(HttpServletRequest request) {
		return canPopulate(request,"");
	}

	/**
	 * Sets the date in this dateutility to the given month and day of the current year.
	 */
	public DateUtility setDate(int month, int day) {
		set(new DateUtility().get(Calendar.YEAR), month, day);
		return this;
	}
	/**
	 * Sets the date in this dateutility to given parmaeters.
	 */
	public DateUtility setDate(int year, int month, int day) {
		set(year, month, day);
		return this;
	}
	/**
	 * Sets the date in this dateutility to given parmaeters.
	 */
	public DateUtility setDate(Calendar c) {
		set (c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return this;
	}
	/**
	 * Sets the date in this dateutility to given parmaeters.
	 */
	public DateUtility setDate(java.util.Date d) {
		setTime(d);
		return this;
	}

	/**
	 * Creates a pulldown menu for the months. Month values are set like in the
	 * calendar. 0 - jan. 1 - feb.  2 - march
	 */
	public String getMonthPrompt() {
		return getMonthPrompt("");
	}
	/**
	 * Creates a pulldown menu for the months. Month values are set like in the
	 * calendar. 0 - jan. 1 - feb.  2 - march
	 */
	public String getMonthPrompt(String prefix) {
		StringBuffer output = new StringBuffer();
		output.append("<select id=\"").append(prefix).append("monthEl\" name=\"").append(prefix).append("month\"");
		if (_onchange != null)
			output.append(" onchange=\"").append(_onchange).append("\"");
			// The style or class attribute is added whether or not onchange is set. A value
			// containing a colon is treated as inline CSS.
			if (_promptStyle != null) {
				if (_promptStyle.indexOf(":") != -1) output.append(" style=\"").append(_promptStyle).append("\"");
				else output.append(" class=\"").append(_promptStyle).append("\"");
			}
		output.append(">\n");
		for (int i=0; i <= 11; i++)  {
			// Option values 0–11 are Calendar month numbers, which populate passes straight to
			// set(MONTH).
			output.append("<option value=\"").append(i).append("\"").append((get(Calendar.MONTH)==i) ? " selected" : "").append(">");
			// Day 1 of each month is used, so building the name never rolls over into the next
			// month.
			output.append(new DateUtility(2000, i, 1).getMonth()).append("</option>\n");
		}
		output.append("</select>&nbsp;");
		return output.toString();
	}
	/**
	 * Creates a pulldown menu for the days of the month. The month attached to the
	 * dateutility object is used to calculate the number of days in that month.
	 */
	public String getDayPrompt(String prefix) {
		return getDayPrompt(prefix, false);
	}
	/**
	 * Creates a pulldown menu for the days of the month. The month attached to the
	 * dateutility object is used to calculate the number of days in that month.
	 * @param limit prevents months from surpassing the maximum date for that month. (ie. setting the month to feb and setting 31 days.)
	 */
	public String getDayPrompt(boolean limit) {
		return getDayPrompt("", limit);
	}
	/**
	 * Creates a pulldown menu for the days of the month. The month attached to the
	 * dateutility object is used to calculate the number of days in that month.
	 */
	public String getDayPrompt() {
		return getDayPrompt("", false);
	}
	/**
 	 * Creates a pulldown menu for the days of the month. The month attached to the
	 * dateutility object is used to calculate the number of days in that month.
	 * @param limit prevents months from surpassing the maximum date for that month. (ie. setting the month to feb and setting 31 days.)
	 */
	public String getDayPrompt(String prefix, boolean limit) {
		StringBuffer output = new StringBuffer();
		output.append("<select id=\"").append(prefix).append("dayEl\" name=\"").append(prefix).append("day\"");
		if (_onchange != null)
			output.append(" onchange=\"").append(_onchange).append("\"");
		if (_promptStyle != null) {
			if (_promptStyle.indexOf(":") != -1) output.append(" style=\"").append(_promptStyle).append("\"");
			else output.append(" class=\"").append(_promptStyle).append("\"");
		}
		output.append(">\n");
		// Without limit, 31 days are always offered. Options carry no value attribute, so the day
		// number text is what gets submitted.
		int end = limit ? getLastDayOfMonth() : 31;
		for (int i=1; i <= end; i++) {
			output.append("<option").append((get(Calendar.DAY_OF_MONTH)==i) ? " selected" : "").append(">").append(i);
		}
		output.append("</select>&nbsp;");
		return output.toString();
	}
	/**
	 * Creates a pulldown menu with five years previous and 4 years in the future
	 * of this dateutility.  Year values will be set depending on year set in
	 * the object.
	 */
	public String getYearPrompt() {
		return getYearPrompt("");
	}
	/**
	 * Creates a pulldown menu with five years previous and 4 years in the future
	 * of this dateutility.  Year values will be set depending on year set in
	 * the object.
	 */
	public String getYearPrompt(String prefix) {
		StringBuffer output = new StringBuffer();
		output.append("<select id=\"").append(prefix).append("yearEl\" name=\"").append(prefix).append("year\"");
		if (_onchange != null)
			output.append(" onchange=\"").append(_onchange).append("\"");
		if (_promptStyle != null) {
			if (_promptStyle.indexOf(":") != -1) output.append(" style=\"").append(_promptStyle).append("\"");
			else output.append(" class=\"").append(_promptStyle).append("\"");
		}
		output.append(">\n");
		// The past-to-future order lists baseYear upward. The last branch lists the same years
		// downward. When _startYear is 0 and the order is not past to future, the list runs
		// downward from this object's year.
		int baseYear = _startYear + get(Calendar.YEAR);
		if (_pastToFuture)
			for (int i=0; i < _numberYears; i++)
				output.append("<option").append((baseYear+i==get(Calendar.YEAR)) ? " selected" : "").append(">").append(baseYear + i);
		else if (_startYear == 0)
			for (int i=0; i < _numberYears; i++)
				output.append("<option").append((baseYear-i==get(Calendar.YEAR)) ? " selected" : "").append(">").append(baseYear - i);
		else
			for (int i=_numberYears-1; i >= 0; i--)
				output.append("<option").append((baseYear+i==get(Calendar.YEAR)) ? " selected" : "").append(">").append(baseYear + i);
		output.append("</select>");
		return output.toString();
	}
	/**
	 * Creates a month, day, and year pulldown menus.
	 */
	public String getPrompt(String prefix) {
		StringBuffer output = new StringBuffer();
		output.append(getMonthPrompt(prefix));
		output.append(getDayPrompt(prefix, false));
		output.append(getYearPrompt(prefix));
		return output.toString();
	}
	/**
	 * Creates a month, day, and year pulldown menus.
	 */
	public String getPrompt() {
		return getPrompt("");
	}
	/**
	 * Customizes the range and order of the years that will be listed in the
	 * prompt.
	 */
	public DateUtility setYearPromptPrefs(int yearsAgo, int numberOfYears, boolean pastToFuture) {
		_startYear = yearsAgo * -1;
		// The stored count is one more than numberOfYears, so setYearPromptPrefs(5, 9, true)
		// yields the defaults of -5 and 10.
		_numberYears = numberOfYears + 1;
		_pastToFuture = pastToFuture;
		return this;
	}
	/**
	  * Customizes the range of the year prompt menu.
	  */
	public DateUtility setYearPromptRange(int startYear, int endYear) {
		// When startYear is greater than endYear, the order becomes descending. For a range from
		// the current year plus 3 down to the current year minus 2, yearsAgo is 2 and
		// numberOfYears is 5, giving six entries.
		return setYearPromptPrefs(get(Calendar.YEAR)-Math.min(startYear, endYear), Math.abs(endYear-startYear), startYear<=endYear);
	}
	/**
	 * Adds a style="" attribute (when the value contains a colon) or else a class=""
	 * attribute to the select tags in the prompts.
	 */
	public void setPromptStyle(String style) {
		_promptStyle = style;
	}
	/**
	 * Adds a onchange="" attribute to the select tags in the prompts.
	 * This can be used for refreshing a form for custom javascript functions.
	 */
	public DateUtility setOnChange(String s) {
		_onchange = s;
		return this;
	}
	/**
	 * Get the name of the month given an integer.
	 */
	public static String getMonth(int month) {
		switch (month) {
			case 0 : return "January";
			case 1 : return "February";
			case 2 : return "March";
			case 3 : return "April";
			case 4 : return "May";
			case 5 : return "June";
			case 6 : return "July";
			case 7 : return "August";
			case 8 : return "September";
			case 9 : return "October";
			case 10 : return "November";
			case 11 : return "December";
			// Values outside 0–11 give null.
			default: return null;
		}
	}
	/**
	 * Get the name of the month attached to this dateutility.
	 */
	public String getMonth() {
		return getMonth(get(Calendar.MONTH));
	}
	/**
	 * Get the name of the day of the week attached to this dateutility.
	 */
	public String getDayOfWeek() {
		// Calendar numbers Sunday as 1 through Saturday as 7.
		switch (get(Calendar.DAY_OF_WEEK)) {
			case 1 : return "Sunday";
			case 2 : return "Monday";
			case 3 : return "Tuesday";
			case 4 : return "Wednesday";
			case 5 : return "Thursday";
			case 6 : return "Friday";
			case 7 : return "Saturday";
			default: return null;
		}
	}
	/**
	 * Get the first three letters of the month attached to this dateutility.
	 */
	public String getShortMonth() {
		// This gives the first three letters of the name, the same abbreviations setMonth accepts.
		return getMonth().substring(0,3);
	}
	/**
	 * Get the last two digits of this year.
	 */
	public String getShortYear() {
		// This gives the year modulo 100 padded to two digits, so a year ending in 05 gives "05".
		return add0(get(Calendar.YEAR) %100);
	}
	/**
	 * Returns the time in milliseconds.
	 */
	public long getMilliseconds() {
		return getTimeInMillis();
	}
	/**
	 * Returns the date and time in Month dd, yyyy hh:mm am/pm format.
	 */
	public String toString() {
		return getDateString() + "  " + getTimeString();
	}
	/**
	 * Returns the date and time.
	 */
	public String toFullString() {
		return getDateString() + "  " + getFullTime();
	}
	/**
	 * Returns the date in Month dd, yyyy format.
	 */
	public String getDateString() {
		return getMonth() + " " + get(Calendar.DAY_OF_MONTH) + ", " + get(Calendar.YEAR);
	}
	/**
	 * Returns the date in mon dd, yyyy format.
	 */
	public String getMediumDate() {
		return getShortMonth() + " " + get(Calendar.DAY_OF_MONTH) + ", " + get(Calendar.YEAR);
	}
	/**
	 * Returns the date in international format.
	 */
	public String intl() {
		return get(Calendar.DAY_OF_MONTH) + " " + getShortMonth() + " " + get(Calendar.YEAR);
	}
	/**
	 * Returns the date in mm/dd/yy format.
	 */
	public String mmddyy() {
		// Calendar months are zero-based, hence the +1. Month and day are not padded.
		return (get(Calendar.MONTH) + 1) + "/" + get(Calendar.DAY_OF_MONTH) + "/" + getShortYear();
	}
	/**
	 * Returns the date in mm/dd/yyyy format.
	 */
	public String mmddyyyy() {
		return (get(Calendar.MONTH) + 1) + "/" + get(Calendar.DAY_OF_MONTH) + "/" + get(Calendar.YEAR);
	}
	/**
	 * Returns a java.util.Date based on this dateutility.
	 */
	public java.util.Date getUtilDate() {
		return getTime();
	}
	/**
	 * Returns a java.sql.Date based on this dateutility.
	 */
	public java.sql.Date getSqlDate() {
		return new java.sql.Date(getTimeInMillis());
	}
	/**
	 * Returns a java.sql.Timestamp based on this dateutility.
	 */
	public java.sql.Timestamp getTimestamp() {
		return new java.sql.Timestamp(getTimeInMillis());
	}
	/**
	 * Sets the month based upon the full name or the first three letters
	 * of the month name. Returns -1 if the name is not recognized.
	 */
	public int setMonth(String month) {
		// Matching ignores case. On -1 the calendar is left unchanged; otherwise the zero-based
		// month is returned.
		if (month == null) return -1;
		if (month.equalsIgnoreCase("January") ||
			month.equalsIgnoreCase("Jan"))
			set(Calendar.MONTH, Calendar.JANUARY);
		else if (month.equalsIgnoreCase("February") ||
				 month.equalsIgnoreCase("Feb"))
			set(Calendar.MONTH, Calendar.FEBRUARY);
		else if (month.equalsIgnoreCase("March") ||
				 month.equalsIgnoreCase("Mar"))
			set(Calendar.MONTH, Calendar.MARCH);
		else if (month.equalsIgnoreCase("April") ||
				 month.equalsIgnoreCase("Apr"))
			set(Calendar.MONTH, Calendar.APRIL);
		else if (month.equalsIgnoreCase("May") ||
				 month.equalsIgnoreCase("May"))
			set(Calendar.MONTH, Calendar.MAY);
		else if (month.equalsIgnoreCase("June") ||
				 month.equalsIgnoreCase("Jun"))
			set(Calendar.MONTH, Calendar.JUNE);
		else if (month.equalsIgnoreCase("July") ||
				 month.equalsIgnoreCase("Jul"))
			set(Calendar.MONTH, Calendar.JULY);
		else if (month.equalsIgnoreCase("August") ||
				 month.equalsIgnoreCase("Aug"))
			set(Calendar.MONTH, Calendar.AUGUST);
		else if (month.equalsIgnoreCase("September") ||
				 month.equalsIgnoreCase("Sep"))
			set(Calendar.MONTH, Calendar.SEPTEMBER);
		else if (month.equalsIgnoreCase("October") ||
				 month.equalsIgnoreCase("Oct"))
			set(Calendar.MONTH, Calendar.OCTOBER);
		else if (month.equalsIgnoreCase("November") ||
				 month.equalsIgnoreCase("Nov"))
			set(Calendar.MONTH, Calendar.NOVEMBER);
		else if (month.equalsIgnoreCase("December") ||
				 month.equalsIgnoreCase("Dec"))
			set(Calendar.MONTH, Calendar.DECEMBER);
		else
			return -1;
		return get(Calendar.MONTH);
	}
	/**
	 * Creates the time pulldown menus.
	 * The time of the minute, second, and millisecond depends upon which value is stated in the second parameter.
	 * The third parameter can specify an incrementing amount for hour, minute, second, and millisecond.
	 * @param prefix the prefix of the form names in case there are more than one prompt on the form.
	 * @param specific Calendar.MINUTE, Calendar.SECOND or Calendar.MILLISECOND should be passed for the greatest amount of accuracy else Calendar.HOUR for hours only.
	 * @param incr the number of units to increment the prompt values.  ie. by 5 min increments.
	 */
	public String getTimePrompt(String prefix, int specific, int incr) {
		if (specific != Calendar.HOUR && specific != Calendar.MINUTE &&
			specific != Calendar.SECOND && specific != Calendar.MILLISECOND)
			throw new IllegalArgumentException("The value of the second parameter must be Calendar.HOUR, Calendar.MINUTE, Calendar.SECOND, or Calendar.MILLISECOND");
		// Default steps are 1 hour, 5 minutes, 10 seconds and 100 ms. A positive incr replaces
		// only the step of the chosen unit and the millisecond step.
		int hourincr = ((specific == Calendar.HOUR && incr > 0) ? incr : 1),
		minincr = 1, secincr = 1,
		msincr  = ((incr > 0) ? incr : 100);
		if (specific == Calendar.MINUTE)
			minincr = ((incr > 0) ? incr : 5);
		if (specific == Calendar.SECOND)
			secincr = ((incr > 0) ? incr : 10);
		DateUtility past=new DateUtility(this), fut=new DateUtility(this);
		// Only the unit named by specific is rounded; smaller units stay as they are. fut is moved
		// with add(), so rounding up can carry into the next hour or day.
		if ((specific == Calendar.HOUR) && (past.get(Calendar.HOUR) % hourincr != 0)) {
			past.add(Calendar.HOUR, -1 * (past.get(Calendar.HOUR) % hourincr));
			fut.add(Calendar.HOUR, hourincr - (fut.get(Calendar.HOUR) % hourincr));
		} else if ((specific == Calendar.MINUTE) && (past.get(Calendar.MINUTE) % minincr != 0)) {
			past.add(Calendar.MINUTE, -1 * (past.get(Calendar.MINUTE) % minincr));
			fut.add(Calendar.MINUTE, minincr - (fut.get(Calendar.MINUTE) % minincr));
		} else if ((specific == Calendar.SECOND) && (past.get(Calendar.SECOND) % secincr != 0)) {
			past.add(Calendar.SECOND, -1 * (past.get(Calendar.SECOND) % secincr));
			fut.add(Calendar.SECOND, secincr - (fut.get(Calendar.SECOND) % secincr));
		} else if ((specific == Calendar.MILLISECOND) && (past.get(Calendar.MILLISECOND) % msincr != 0)) {
			past.add(Calendar.MILLISECOND, -1 * (past.get(Calendar.MILLISECOND) % msincr));
			fut.add(Calendar.MILLISECOND, msincr - (fut.get(Calendar.MILLISECOND) % msincr));
		}
		// Pick whichever of the two rounded copies is nearer to this time, so the prompt
		// preselects the nearest step. A tie keeps the earlier one. With a minute of 37 and a step
		// of 5, past is :35 (2 minutes off) and fut is :40 (3 minutes off), so :35 is selected.
		if (fut.getMilliseconds() - this.getMilliseconds() < this.getMilliseconds() - past.getMilliseconds())
			past = fut;
		StringBuffer buf = new StringBuffer();
		buf.append("<select name=\"").append(prefix).append("hour\"");
		if (_onchange != null)
			buf.append(" onchange=\"").append(_onchange).append("\"");
		if (_promptStyle != null) {
			if (_promptStyle.indexOf(":") != -1) buf.append(" style=\"").append(_promptStyle).append("\"");
			else buf.append(" class=\"").append(_promptStyle).append("\"");
		}
		buf.append(">");
		// Hour options run from hourincr up to 12. An hour of 0 on the 12-hour clock is shown as
		// 12, so the submitted hour is 1–12 together with a separate am/pm value.
		for (int i=hourincr; i <= 12; i+=hourincr)
			buf.append("<option").append(((past.get(Calendar.HOUR)==0)?12:past.get(Calendar.HOUR))==i ? " selected" : "").append(">").append(i);
		buf.append("</select>");
		if (specific != Calendar.HOUR) {
			buf.append(":<select name=\"").append(prefix).append("minute\"");
			if (_onchange != null)
				buf.append(" onchange=\"").append(_onchange).append("\"");
			if (_promptStyle != null) {
				if (_promptStyle.indexOf(":") != -1) buf.append(" style=\"").append(_promptStyle).append("\"");
				else buf.append(" class=\"").append(_promptStyle).append("\"");
			}
			buf.append(">");
			for (int i=0; i < 60; i+=minincr)
				buf.append("<option").append(past.get(Calendar.MINUTE)==i ? " selected" : "").append(">").append(add0(i));
			buf.append("</select>");
		}
		if (specific == Calendar.SECOND || specific==Calendar.MILLISECOND) {
			buf.append(":<select name=\"").append(prefix).append("second\"");
			if (_onchange != null)
				buf.append(" onchange=\"").append(_onchange).append("\"");
			if (_promptStyle != null) {
				if (_promptStyle.indexOf(":") != -1) buf.append(" style=\"").append(_promptStyle).append("\"");
				else buf.append(" class=\"").append(_promptStyle).append("\"");
			}
			buf.append(">");
			for (int i=0; i < 60; i+=secincr)
				buf.append("<option").append(past.get(Calendar.SECOND)==i ? " selected" : "").append(">").append(add0(i));
			buf.append("</select>");
		}
		if (specific==Calendar.MILLISECOND) {
			buf.append(".<select name=\"").append(prefix).append("millisecond\"");
			if (_onchange != null)
				buf.append(" onchange=\"").append(_onchange).append("\"");
			if (_promptStyle != null) {
				if (_promptStyle.indexOf(":") != -1) buf.append(" style=\"").append(_promptStyle).append("\"");
				else buf.append(" class=\"").append(_promptStyle).append("\"");
			}
			buf.append(">");
			for (int i=0; i < 1000; i+= msincr)
				buf.append("<option").append(past.get(Calendar.MILLISECOND)==i ? " selected" : "").append(">").append(add20(i));
			buf.append("</select>");
		}
		buf.append(" <select name=\"").append(prefix).append("ampm\"><option>am</option>");
		// Calendar.AM_PM is 1 for pm. Otherwise the first option, am, is the default.
		buf.append("<option").append(past.get(Calendar.AM_PM)==1 ? " selected" : "").append(">pm</option></select>");
		return buf.toString();
	}
	/**
	 * Creates hour, minute, and am/pm pulldown menus.
	 */
	public String getTimePrompt() {
		return getTimePrompt("", Calendar.MINUTE, 0);
	}
	/**
	 * Creates hour, minute, and am/pm pulldown menus.
	 */
	public String getTimePrompt(String prefix) {
		return getTimePrompt(prefix, Calendar.MINUTE, 0);
	}
	/**
	 * Creates the time pulldown menus.
	 */
	public String getTimePrompt(int specific) {
		return getTimePrompt("", specific, 0);
	}
	/**
	 * Creates the time pulldown menus.
	 */
	public String getTimePrompt(String prefix, int specific) {
		return getTimePrompt(prefix, specific, 0);
	}
	/**
	 * Creates the time pulldown menus.
	 */
	public String getTimePrompt(int specific, int incr) {
		return getTimePrompt("", specific, incr);
	}
	/**
	 * Sets the time in this dateutility to the time given in the string.
	 * The format is hour[:minute[:second]] with an optional am/pm suffix.
	 */
	public DateUtility setTime(String time) {
		// Null or empty input leaves the time unchanged. Milliseconds are always zeroed otherwise.
		if (time == null || time.equals(""))
			return this;
		StringTokenizer st = new StringTokenizer(time, ":");
		// The suffix is found at the end of whichever token is last present. "7:30pm" gives hour
		// 7, minute "30" and pm, so the hour becomes 19. "7:30 pm" also works because tokens are
		// trimmed before parsing.
		String hourstr   = st.nextToken(), minutestr = (st.hasMoreTokens() ? st.nextToken() : null),
			   secondstr = (st.hasMoreTokens() ? st.nextToken() : null), ampm=null;
		if (hourstr.toLowerCase().endsWith("am") || hourstr.toLowerCase().endsWith("pm")) {
			ampm = hourstr.toLowerCase().substring(hourstr.length()-2);
			hourstr = hourstr.substring(0, hourstr.length()-2);
		} else if (minutestr != null && (minutestr.toLowerCase().endsWith("am") || minutestr.toLowerCase().endsWith("pm"))) {
			ampm = minutestr.toLowerCase().substring(minutestr.length()-2);
			minutestr = minutestr.substring(0, minutestr.length()-2);
		} else if (secondstr != null && (secondstr.toLowerCase().endsWith("am") || secondstr.toLowerCase().endsWith("pm"))) {
			ampm = secondstr.toLowerCase().substring(secondstr.length()-2);
			secondstr = secondstr.substring(0, secondstr.length()-2);
		}
		int hour = Integer.parseInt(hourstr.trim()),
			minute = (minutestr == null) ? 0 : Integer.parseInt(minutestr.trim()),
			second = (secondstr == null) ? 0 : Integer.parseInt(secondstr.trim());
		if (hour == 12 && ampm != null && ampm.equals("am")) hour = 0;
		// Without an am/pm suffix, the hour is read as 24-hour. With a suffix, 12am becomes 0 and
		// 12pm becomes 12.
		if (ampm == null) set(Calendar.HOUR_OF_DAY, hour);
		else {
			set(Calendar.HOUR_OF_DAY, hour % 12 + ( (ampm.equals("am")) ? 0 : 12 ) );
		}
		set(Calendar.MINUTE, minute);
		set(Calendar.SECOND, second);
		set(Calendar.MILLISECOND, 0);
		return this;
	}
	/**
	 * Sets the time of this dateutility given in 24 hour military format
	 */
	public DateUtility setTime(int hour, int min) {
		return setTime(hour, min, 0);
	}
	/**
	 * Sets the time of this dateutility given in 24 hour military format
	 */
	public DateUtility setTime(int hour, int min, int sec) {
		set(Calendar.HOUR_OF_DAY, hour);
		set(Calendar.MINUTE, min);
		set(Calendar.SECOND, sec);
		set(Calendar.MILLISECOND, 0);
		return this;
	}
	/**
	 * Sets the time of this dateutility
	 */
	public DateUtility setTime(Time time) {
		// The Time's fields are read in the default zone; only hour, minute and second are copied.
		Calendar c = Calendar.getInstance();
		c.setTime (time);
		setTime(c);
		return this;
	}
	/**
	 * Sets the time of this dateutility
	 */
	public DateUtility setTime(Calendar c) {
		setTime (c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				 c.get(Calendar.SECOND));
		return this;
	}
	/**
	 * Returns the time in hh:mm am/pm format.
	 */
	public String getTimeString() {
		int hour = get(Calendar.HOUR);
		if (hour == 0) hour = 12;
		return hour + ":" + add0(get(Calendar.MINUTE)) + (get(Calendar.AM_PM)==0 ? "am" : "pm");
	}
	/**
	 * Return the time in hh:mm:ss am/pm format.
	 */
	public String getFullTime() {
		int hour = get(Calendar.HOUR);
		if (hour == 0) hour = 12;
		return hour + ":" + add0(get(Calendar.MINUTE)) + ":" +
			   add0(get(Calendar.SECOND)) + (get(Calendar.AM_PM)==0 ? "am" : "pm");
	}
	/**
	 * Return the time in hh:mm military format.
	 */
	public String getTime24() {
		return get(Calendar.HOUR_OF_DAY) + ":" + add0(get(Calendar.MINUTE));
	}
	/**
	 * Return the time in hh:mm:ss military format.
	 */
	public String getFullTime24() {
		return getTime24() + ":" + add0(get(Calendar.SECOND));
	}
	/**
	 * Return the time string in hour am/pm format.
	 */
	public String getHour() {
		int hour = get(Calendar.HOUR);
		if (hour == 0)
			hour = 12;
		return hour + (get(Calendar.AM_PM)==0 ? "am" : "pm");
	}
	/**
	 * Returns a java.sql.Time based on this dateutility.
	 */
	public Time getSqlTime() {
		return new Time(getTimeInMillis());
	}
	/**
	 * Attempts to match the difference between the two dates to the millisecond
	 * @param du Date or Calendar you want to compare with
	 */
	public boolean equals(Object du) {
		// Only the instant is compared; time zone and the prompt settings are ignored. Anything
		// that is not a Date or Calendar gives false.
		if (du instanceof java.util.Date) {
			java.util.Date date=(java.util.Date)du;
			return (date.getTime()==getMilliseconds());
		} else if (du instanceof Calendar) {
			java.util.Date date=((Calendar)du).getTime();
			return (date.getTime()==getMilliseconds());
		} else return false;
	}
	/**
	 * Determines if the two dates given have the same month, day, and year values
	 * @param du the other date.
	 */
	public boolean dateEquals(Object du) {
		if (du instanceof java.util.Date) {
			// A Date is read in the default zone. Each calendar's fields are compared in its own
			// zone.
			Calendar c = Calendar.getInstance();
			c.setTime((java.util.Date)du);
			return dateEquals(c);
		} else if (!(du instanceof Calendar)) return false;
		Calendar cal=(Calendar)du;
		if (get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH)) return false;
		if (get(Calendar.MONTH) != cal.get(Calendar.MONTH)) return false;
		if (get(Calendar.YEAR) != cal.get(Calendar.YEAR)) return false;
		return true;
	}
	/**
	 * Sees if two time values are equal. Default matches to the minute.
	 * @see gardevex.DateUtility#timeEquals(Object, int)
	 */
	public boolean timeEquals(Object du) {
		return timeEquals(du, Calendar.MINUTE);
	}
	/**
	 * Sees if two time values are equal.
	 * Can match to the minute, second, or millisecond.
	 */
	public boolean timeEquals(Object du, int mode) {
		if (du instanceof java.util.Date) {
			Calendar c = Calendar.getInstance();
			c.setTime((java.util.Date)du);
			return timeEquals(c, mode);
		} else if (!(du instanceof Calendar)) return false;
		Calendar cal=(Calendar)du;
		if (get(Calendar.HOUR_OF_DAY) != cal.get(Calendar.HOUR_OF_DAY)) return false;
		if (get(Calendar.MINUTE) != cal.get(Calendar.MINUTE)) return false;
		if ((mode == Calendar.SECOND || mode == Calendar.MILLISECOND)
			&& get(Calendar.SECOND) != cal.get(Calendar.SECOND)) return false;
		if (mode == Calendar.MILLISECOND && get(Calendar.MILLISECOND) != cal.get(Calendar.MILLISECOND))
			return false;
		return true;
	}
	public boolean dateAfter(Calendar c) {
		// Time of day is ignored, and the same day gives false.
		if (get(Calendar.YEAR) > c.get(Calendar.YEAR)) return true;
		else if (get(Calendar.YEAR) < c.get(Calendar.YEAR)) return false;
		else if (get(Calendar.DAY_OF_YEAR) > c.get(Calendar.DAY_OF_YEAR)) return true;
		else return false;
	}
	public boolean dateBefore(Calendar c) {
		if (get(Calendar.YEAR) < c.get(Calendar.YEAR)) return true;
		else if (get(Calendar.YEAR) > c.get(Calendar.YEAR)) return false;
		else if (get(Calendar.DAY_OF_YEAR) < c.get(Calendar.DAY_OF_YEAR)) return true;
		else return false;
	}
	/**
	 * Determines if the time of one date is after the time of a second date.
	 * Only the hour, minute, and second are examined.
	 */
	public boolean timeAfter(Calendar c) {
		// Milliseconds are ignored, and equal times give false.
		if (get(Calendar.HOUR_OF_DAY) > c.get(Calendar.HOUR_OF_DAY)) return true;
		else if (get(Calendar.HOUR_OF_DAY) < c.get(Calendar.HOUR_OF_DAY)) return false;
		else if (get(Calendar.MINUTE) > c.get(Calendar.MINUTE)) return true;
		else if (get(Calendar.MINUTE) < c.get(Calendar.MINUTE)) return false;
		else return (get(Calendar.SECOND) > c.get(Calendar.SECOND));
	}
	/**
	 * Determines if the time of one date is before the time of a second date.
	 * Only the hour, minute, and second are examined.
	 */
	public boolean timeBefore(Calendar c) {
		if (get(Calendar.HOUR_OF_DAY) > c.get(Calendar.HOUR_OF_DAY)) return false;
		else if (get(Calendar.HOUR_OF_DAY) < c.get(Calendar.HOUR_OF_DAY)) return true;
		else if (get(Calendar.MINUTE) > c.get(Calendar.MINUTE)) return false;
		else if (get(Calendar.MINUTE) < c.get(Calendar.MINUTE)) return true;
		else return (get(Calendar.SECOND) < c.get(Calendar.SECOND));
	}
	/**
	 * Returns the last day of the month attached to this dateutility.
	 */
	public int getLastDayOfMonth() {
		DateUtility du=new DateUtility(this);
		// Go to the next month, move to its first day, then step back one day. Setting day 1
		// before subtracting matters because add() clamps the day. For example, Jan 31 plus one
		// month is the end of February, day 1 gives Feb 1, and stepping back gives 31.
		du.add(Calendar.MONTH, 1);
		du.set(Calendar.DAY_OF_MONTH, 1);
		du.add(Calendar.DAY_OF_MONTH, -1);
		return du.get(Calendar.DAY_OF_MONTH);
	}
	/**
	 * Returns the last day of the year attached to this dateutility.
	 */
	public int getLastDayOfYear() {
		DateUtility du=new DateUtility(this);
		du.set(Calendar.MONTH, Calendar.DECEMBER);
		du.set(Calendar.DAY_OF_MONTH, 31);
		// Dec 31 gives 365 or 366.
		return du.get(Calendar.DAY_OF_YEAR);
	}
	/**
	 * Attempts to match the difference between the two dates in milliseconds, seconds,
	 * minutes, hours, days, months, or years depending on the type entered.
	 * @param otherDate DateUtility you want to compare with
	 * @param unit one of the DateUtility unit types like Calendar.DATE...
	 */
	public long difference(DateUtility otherDate, int unit) {
		long retval, msdiff;
		if (unit == Calendar.YEAR || unit == Calendar.MONTH) {
			if (unit == Calendar.YEAR) retval = otherDate.get(Calendar.YEAR) - get(Calendar.YEAR);
			else retval = dateDifference(otherDate, Calendar.YEAR) * 12 + otherDate.get(Calendar.MONTH) - get(Calendar.MONTH);
			// YEAR and MONTH start from a plain field difference, then drop one unit if the full
			// period has not elapsed. From Jan 31 to Mar 1 the raw value is 2 months, but Jan 31
			// plus 2 months is Mar 31, which is after Mar 1, so the result is 1.
			DateUtility du=new DateUtility(this);
			du.add(unit, (int)retval);
			if (retval < 0 && du.before(otherDate))
				return retval + 1;
			else if (retval > 0 && du.after(otherDate))
				return retval - 1;
			return retval;
		}
		// Smaller units count elapsed milliseconds and truncate toward zero. The result is
		// positive when otherDate is later.
		msdiff = otherDate.getMilliseconds() - this.getMilliseconds();
		if (unit == Calendar.MILLISECOND) return msdiff; else if (unit == Calendar.SECOND) return msdiff / 1000;
		else if (unit == Calendar.MINUTE) return msdiff / 60000;
		else if (unit == Calendar.HOUR_OF_DAY || unit == Calendar.HOUR) return msdiff / 3600000;
		else if (unit == Calendar.DATE || unit == Calendar.DAY_OF_MONTH ||
				 unit == Calendar.DAY_OF_WEEK || unit == Calendar.DAY_OF_WEEK_IN_MONTH
				 || unit == Calendar.DAY_OF_YEAR) return msdiff / 86400000;
		else throw new IllegalArgumentException("The unit type given is invalid");
	}
	/**
	 * Attempts to match the difference between the two dates.
	 * @param otherDate DateUtility you want to compare with
	 * @param unit one of the DateUtility unit types like Calendar.DATE...
	 */
	public int dateDifference(DateUtility otherDate, int unit) {
		// Unlike difference(), YEAR and MONTH here are raw field differences, with no adjustment
		// for a partial period.
		if (unit == Calendar.YEAR) return otherDate.get(Calendar.YEAR) - get(Calendar.YEAR);
		else if (unit == Calendar.MONTH) return dateDifference(otherDate, Calendar.YEAR) * 12 +
											 otherDate.get(Calendar.MONTH) - get(Calendar.MONTH);
		else if (unit == Calendar.DATE || unit == Calendar.DAY_OF_MONTH ||
				 unit == Calendar.DAY_OF_WEEK || unit == Calendar.DAY_OF_WEEK_IN_MONTH
				 || unit == Calendar.DAY_OF_YEAR) {
			DateUtility
				thisdu = new DateUtility(this).setTime(0,0,0),
				otherdu = new DateUtility(otherDate).setTime(0,0,0);
			// Both copies are set to midnight, and the millisecond gap is divided by a day and
			// rounded rather than truncated. A span containing a 23- or 25-hour day still counts
			// whole days; for example, 47 hours gives 1.96, which rounds to 2.
			return (int)Math.round((otherdu.getMilliseconds() - thisdu.getMilliseconds()) / 86400000.0);
		}
		throw new IllegalArgumentException("The unit type given is invalid");
	}
	/**
	 * Changes the time zone of this dateutility attempting to correct and adjust
	 * the dateutility time based on the difference in timezones.
	 */
	public DateUtility changeTimeZone(TimeZoneUtility tz) {
		changeTimeZone(tz.getTimeZone());
		return this;
	}
	/**
	 * Changes the time zone of this dateutility attempting to correct and adjust
	 * the dateutility time based on the difference in timezones.
	 */
	public DateUtility changeTimeZone(TimeZone tz) {
		// complete() turns any pending set() calls into the instant under the old zone before the
		// zone changes. The instant stays the same, and the fields are then read in the new zone.
		complete();
		super.setTimeZone(tz);
		return this;
	}
	// pads a number to two digits
	private String add0(int i) {
		return (i < 10 ? "0" : "") + i;
	}
	// pads a number to three digits
	private String add20(int i) {
		if (i < 10) return "00" + i;
		else if (i < 100) return "0" + i;
		return Integer.toString(i);
	}
}
