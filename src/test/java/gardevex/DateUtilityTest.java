/*
 * Exercises a date helper built on a calendar: construction from fields, from a copy or from a
 * form, the text formats it writes, day arithmetic and comparison, the time parser, and the HTML
 * select prompts whose values it reads back from a request. Months are passed zero-based, as in
 * java.util.Calendar, so month 0 is January and 2 is March. The day-difference check changes the
 * JVM's default time zone and restores it in a finally block, since every later test shares that
 * default.
 */
package gardevex;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.apache.struts.action.ActionForm;
import org.junit.Test;

public class DateUtilityTest
{
  @Test
  public void buildFormatCompareAndAdd()
  {
    // Month 0 is January, and 14:07 is written as 2:07pm in the long form, with two spaces before
    // the time.
    DateUtility d = new DateUtility(2024, 0, 5, 14, 7);
    assertEquals("January 5, 2024  2:07pm", d.toString());
    assertEquals("1/5/24", d.mmddyy());
    assertEquals("1/5/2024", d.mmddyyyy());
    assertEquals("14:07", d.getTime24());
    // January has 31 days, so 31 is the last day of this month.
    assertEquals(31, d.getLastDayOfMonth());

    // The copy is moved 30 days, and the difference of 30 shows that the copy does not share state
    // with d.
    DateUtility later = new DateUtility(d);
    later.add(Calendar.DAY_OF_MONTH, 30);
    assertEquals(30, d.dateDifference(later, Calendar.DAY_OF_MONTH));
    java.util.TimeZone zone = java.util.TimeZone.getDefault();
    // Between these two days that zone moves to daylight time; the expected 75 (26 days left in
    // January, 29 in leap-year February, 20 in March) shows that the lost hour does not cut the
    // count to 74.
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
    try
    {
      assertEquals(75, new DateUtility(2024, 0, 5).dateDifference(new DateUtility(2024, 2, 20), Calendar.DATE));
    }
    finally
    {
      // Restores the original zone even when the assertion fails, so later tests are not run in
      // the wrong zone.
      java.util.TimeZone.setDefault(zone);
    }
    assertTrue(later.dateAfter(d) && d.dateBefore(later));
    assertFalse(later.dateEquals(d));
    // getTimestamp and getMilliseconds must give the same instant.
    assertEquals(d.getMilliseconds(), d.getTimestamp().getTime());
  }

  @Test
  public void setTimeReadsNoonAndMidnight()
  {
    DateUtility d = new DateUtility(2024, 0, 5);
    // 12:30pm maps to hour 12, not 24, and the day stays 5, so setTime changes only the time of
    // day.
    d.setTime("12:30pm");
    assertEquals(12, d.get(Calendar.HOUR_OF_DAY));
    assertEquals(30, d.get(Calendar.MINUTE));
    assertEquals(5, d.get(Calendar.DAY_OF_MONTH));
    d.setTime("12:15am");
    // 12:15am maps to hour 0.
    assertEquals(0, d.get(Calendar.HOUR_OF_DAY));
    // Seconds are optional, and a space before am or pm is accepted.
    d.setTime("3:05:09pm");
    assertEquals("15:05", d.getTime24());
    assertEquals(9, d.get(Calendar.SECOND));
    d.setTime("4:45 pm");
    assertEquals("16:45", d.getTime24());
    try
    {
      // A minute that is not a number throws, and the check in the catch shows that the earlier
      // 16:45 was kept rather than half changed.
      d.setTime("9:x5am");
      fail("a minute that is no number");
    }
    catch (NumberFormatException e)
    {
      assertEquals("16:45", d.getTime24());
    }
  }

  @Test
  public void promptsReadBackFromRequestAndForm()
  {
    DateUtility d = new DateUtility(2024, 2, 9, 16, 45);
    // The prefix goes before each field name, and the current year is the selected option.
    String prompt = d.getPrompt("start_");
    assertTrue(prompt.contains("name=\"start_month\""));
    assertTrue(prompt.contains("name=\"start_day\""));
    assertTrue(prompt.contains("<option selected>2024"));
    assertTrue(d.getTimePrompt("start_").contains("name=\"start_hour\""));
    // At 11:58 the prompt selects hour 12 and pm, so the time shown is moved forward to noon, not
    // left at 11 am.
    String noon = new DateUtility(2024, 2, 9, 11, 58).getTimePrompt();
    assertTrue(noon, noon.contains("<option selected>12<") && noon.contains("<option selected>pm<"));
    // With Calendar.HOUR and 3, the hour list still offers 12 and selects 3 for 2:07pm.
    String hours = new DateUtility(2024, 2, 9, 14, 7).getTimePrompt("", Calendar.HOUR, 3);
    assertTrue(hours, hours.contains("<option>12<") && hours.contains("<option selected>3<"));

    // The request holds the fields that the prompt writes, with month "2" for March and hour 4
    // with pm; reading them back must give the same instant as d.
    DateUtility read = new DateUtility().populate(Requests.of("start_month", "2", "start_day", "9",
      "start_year", "2024", "start_hour", "4", "start_minute", "45", "start_ampm", "pm"), "start_");
    assertEquals(d.getMilliseconds(), read.getMilliseconds());

    // Month "11" is December, and hour 12 with am is read as midnight.
    Form form = new Form();
    form.setMonth("11");
    form.setDay("31");
    form.setYear("2025");
    form.setHour("12");
    form.setAmpm("am");
    assertEquals("December 31, 2025  12:00am", new DateUtility(form).toString());
  }

  @Test
  public void yearPromptRanges()
  {
    DateUtility d = new DateUtility(2024, 0, 1);
    d.setYearPromptRange(2020, 2023);
    // Four years from 2020 to 2023 give four options, counted as the pieces split on "<option"
    // minus one; the copy on the next line keeps the range.
    assertEquals(4, d.getYearPrompt().split("<option").length - 1);
    assertEquals(4, new DateUtility(d).getYearPrompt().split("<option").length - 1);

    // A range given from high to low lists seven years, from 2026 down to 2020.
    d.setYearPromptRange(2026, 2020);
    String years = d.getYearPrompt();
    assertEquals(7, years.split("<option").length - 1);
    assertTrue(years.indexOf(">2026") < years.indexOf(">2020"));
  }

  /**
   * Struts form whose string properties the form constructor turns into a date.
   */
  public static class Form extends ActionForm
  {
    private String _month, _day, _year, _hour, _ampm;
    public String getMonth() { return _month; }
    public void setMonth(String s) { _month = s; }
    public String getDay() { return _day; }
    public void setDay(String s) { _day = s; }
    public String getYear() { return _year; }
    public void setYear(String s) { _year = s; }
    public String getHour() { return _hour; }
    public void setHour(String s) { _hour = s; }
    public String getAmpm() { return _ampm; }
    public void setAmpm(String s) { _ampm = s; }
  }
}
