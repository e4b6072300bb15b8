package gardevex.bean;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import gardevex.Requests;

/**
 * Tests BeanUtil in two areas. One fills an Owner from request parameters, covering the Money,
 * PhoneNumber, TimeZoneUtility and tag-collection fields, and from a JDBC result row. The other
 * covers the key and id helpers over a list of beans.
 */
public class BeanUtilTest extends BeanTables
{
  @Test
  public void fillFromRequestAndRow() throws Exception
  {
    Owner o = new Owner();
    // The tags value is split at the \001 character into a list. The value "t" sets active to
    // true, and "12.50" becomes Money that prints as "$12.50".
    BeanUtil.populateFromRequest(o, Requests.of("name", "Ann", "age", "31", "active", "t", "salary", "12.50",
      "phone", "800-555-1234", "zone", "Europe/Oslo", "tags", "red\001blue"));
    assertEquals(Arrays.asList("red", "blue"), o.getTags());
    assertEquals("Ann", o.getName());
    assertEquals(31, o.getAge());
    assertTrue(o.isActive());
    assertEquals("$12.50", o.getSalary().toString());
    assertEquals("800-555-1234", o.getPhone().toString());
    assertEquals("Europe/Oslo", o.getZone().toString());
    try
    {
      // An age that is not a number must raise BeanException rather than leave the field at 0.
      BeanUtil.populateFromRequest(new Owner(), Requests.of("age", "old"));
      fail();
    }
    catch (BeanException e) { }

    Town oslo = town("Oslo");
    owner("Bob", oslo, 40);
    // Only four columns are selected. The helper stored no active value, so the row reads back as
    // false.
    java.sql.ResultSet rs = db.executeStatement("select id, name, age, active from Owner");
    assertTrue(rs.next());
    Owner row = new Owner();
    BeanUtil.populateFromResult(row, rs);
    assertEquals("Bob", row.getName());
    assertEquals(40, row.getAge());
    assertFalse(row.isActive());
  }

  @Test
  public void keysAndIdsOfBeanLists() throws Exception
  {
    Town a = new Town("A"), b = new Town("B");
    a.setId(3);
    b.setId(7);
    List<Town> towns = new java.util.Vector<Town>(Arrays.asList(a, b));
    assertEquals(Arrays.asList(3, 7), BeanUtil.getIds(towns));
    // getKeys returns Object keys, which is why the expected list is typed as Object.
    assertEquals(Arrays.<Object>asList(3, 7), BeanUtil.getKeys(towns));
    assertSame(b, BeanUtil.findBeanByKey(towns, 7));
    assertTrue(BeanUtil.removeBeanByKey(towns, 3));
    assertEquals(Arrays.asList(b), towns);
    try
    {
      // Visit's key has two columns, so getKeys refuses it with BeanConfigurationException.
      BeanUtil.getKeys(Arrays.asList(new Visit()));
      fail();
    }
    catch (BeanConfigurationException e) { }
  }
}
