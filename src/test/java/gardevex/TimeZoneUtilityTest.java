/*
 * Checks the time zone select box and the round trip through a form and the database value. The
 * prompt is named by the prefix plus "timeZone", lists the common zones from west to east, and
 * selects only the user's zone.
 */
package gardevex;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class TimeZoneUtilityTest
{
  @Test
  public void promptListsZonesWestToEastWithTheUsersSelected()
  {
    TimeZoneUtility tz = new TimeZoneUtility("America/Denver");
    String select = tz.getTimeZonePrompt("home_", "box", "go()");
    assertTrue(select.startsWith("<select name=\"home_timeZone\" class=\"box\" onchange=\"go()\">"));
    int midway = select.indexOf("Pacific/Midway"), denver = select.indexOf("America/Denver"), tonga = select.indexOf("Pacific/Tongatapu");
    // Each zone id is found at a position greater than 0, in order from west to east.
    assertTrue(midway > 0 && midway < denver && denver < tonga);
    assertTrue(select.contains("<option value=\"America/Denver\" selected>Mountain Time (US & Canada)</option>"));
    // Splitting on " selected" gives two pieces, so just one option is selected.
    assertEquals(1, select.split(" selected").length - 1);

    // getCommonTimeZones keeps its labels in the order they were added, westernmost first and
    // easternmost last.
    List<Object> keys = TimeZoneUtility.getCommonTimeZones().getKeys();
    assertEquals("Midway Island, Samoa", keys.get(0));
    assertEquals("Line Island", keys.get(keys.size() - 1));
  }

  @Test
  public void populateAndDatabaseValueRoundTrip()
  {
    TimeZoneUtility tz = new TimeZoneUtility(Requests.of("x_timeZone", "Asia/Tokyo"), "x_");
    assertEquals("Asia/Tokyo", tz.getDatabaseValue());
    // A request without the field gives the same zone as the no-argument constructor.
    assertEquals(new TimeZoneUtility().getDatabaseValue(), new TimeZoneUtility(Requests.of()).getDatabaseValue());
    tz.populate(Requests.of(), "x_");
    // Populating from a request that lacks the field keeps the zone already set.
    assertEquals("Asia/Tokyo", tz.getDatabaseValue());
    assertEquals("Europe/Paris", new TimeZoneUtility().translateDatabaseValue("Europe/Paris").toString());
  }
}
