/*
 * Wraps a plain map in MapDynaBean and drives it through commons BeanUtils and PropertyUtils. It
 * reads and writes simple properties, indexed ones backed by a list and by an int array, and
 * mapped ones backed by a map. It also adds new keys by setting them and uses contains and remove
 * on mapped properties.
 */
package gardevex.struts;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.junit.Test;

public class MapDynaBeanTest
{
  @Test
  public void simpleIndexedAndMappedProperties() throws Exception
  {
    Map<String, Object> values = new HashMap<String, Object>();
    values.put("name", "Ann");
    values.put("tags", new ArrayList<String>(Arrays.asList("red", "blue")));
    values.put("sizes", new int[] { 1, 2 });
    Map<String, String> phones = new HashMap<String, String>();
    phones.put("home", "555-1234");
    values.put("phones", phones);
    MapDynaBean bean = new MapDynaBean(values);

    assertEquals("Ann", PropertyUtils.getProperty(bean, "name"));
    assertEquals("blue", PropertyUtils.getProperty(bean, "tags[1]"));
    // The indexed read from an int array returns the boxed element 2.
    assertEquals(2, PropertyUtils.getProperty(bean, "sizes[1]"));
    assertEquals("555-1234", PropertyUtils.getProperty(bean, "phones(home)"));
    // Indexed and mapped writes change the array and map stored in the bean, as the later
    // get("sizes") and contains("phones", "work") show.
    PropertyUtils.setProperty(bean, "sizes[0]", 5);
    PropertyUtils.setProperty(bean, "phones(work)", "555-9999");
    // A property that is not yet in the map is added by setting it, and a null value can be stored
    // and read back.
    BeanUtils.setProperty(bean, "city", "Oslo");
    bean.set("nickname", null);
    assertNull(bean.get("nickname"));
    assertEquals(5, ((int[]) bean.get("sizes"))[0]);
    assertEquals("Oslo", bean.get("city"));
    assertTrue(bean.contains("phones", "work"));
    bean.remove("phones", "work");
    assertFalse(bean.contains("phones", "work"));
    // contains on a property that is not a map returns false, while the mapped get of it throws
    // IllegalArgumentException.
    assertFalse(bean.contains("name", "x"));
    try
    {
      bean.get("name", "x");
      fail();
    }
    catch (IllegalArgumentException e) { }
  }
}
