/*
 * Implements DynaBean on a private HashMap, so properties need no declaration and their names keep
 * their exact case. Each simple, indexed or keyed accessor first fetches the named entry and then
 * acts on its runtime type. Indexed reads accept arrays or Lists, indexed writes accept only
 * arrays, and keyed access needs a Map. The reported DynaClass is built fresh on each call and
 * takes property types from the current values.
 */
package gardevex.struts;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

/**
 * {@link DynaBean} implementation that preserves property
 * case sensitive.
 */
public class MapDynaBean implements DynaBean
{

  private Map<String,Object> map;

  public MapDynaBean()
  {
    map = new HashMap<String,Object>();
  }
  public MapDynaBean(Map<String, ?> map)
  {
    // This is a top-level copy, so nested arrays, lists and maps are still shared with the
    // caller's map.
    this.map = new HashMap<String,Object>(map);
  }

  
  /* (non-Javadoc)
   * this is added just to test the key of a map does exist.
   */
  @SuppressWarnings("rawtypes")	
  public boolean contains(String name, String key){

	  // Returns false when the property is missing, null or not a Map, and returns true for a key
	  // that is mapped to null.
	  if (map.get(name)!=null && map.get(name) instanceof Map){
		  Map mp = (Map)map.get(name);
		  return mp.containsKey(key);
		  
	  }
	  return false;
  }
  
  
  
  /* (non-Javadoc)
   * @see org.apache.commons.beanutils.DynaBean#get(java.lang.String)
   */
  public Object get(String name)
  {
    // Returns null both for a missing property and for one that is set to null.
    return map.get(name);
  }

  /* (non-Javadoc)
   * @see org.apache.commons.beanutils.DynaBean#get(java.lang.String, int)
   */
  public Object get(String name, int index)
  {
    Object val = map.get(name);

    if (val == null)
    {
      throw new NullPointerException("No indexed value for '" + name + "[" + index + "]'");
    }

    if (val.getClass().isArray())
    {
      // Array.get boxes primitive elements, and an index outside the array throws
      // ArrayIndexOutOfBoundsException.
      return Array.get(val, index);
    }
    else if (val instanceof List)
    {
      return ((List)val).get(index);
    }
    else
    {
      throw new IllegalArgumentException("Property " + name + " is not an array or a List.  Cannot be referenced with an index.");
    }
  }

  /* (non-Javadoc)
   * @see org.apache.commons.beanutils.DynaBean#get(java.lang.String, java.lang.String)
   */
  public Object get(String name, String key)
  {
    Object value = map.get(name);

    if (value == null)
    {
      throw new NullPointerException("No mapped value for '" + name + "(" + key + ")'");
    }
    else if (value instanceof Map)
    {
      // A key that is missing from an existing Map yields null rather than an exception.
      return ((Map)value).get(key);
    }
    else
    {
      throw new IllegalArgumentException("Property " + name + " is not a Map.  Cannot be referenced with a key.");
    }
  }

  /* (non-Javadoc)
   * @see org.apache.commons.beanutils.DynaBean#getDynaClass()
   */
  public DynaClass getDynaClass()
  {
    return new DynaClass()
    {
      public String getName()
      {
        return "Stub for fake MapDynaClass - This dyna class will only produce blank instances of MapDynaBean when calling newInstance()";
      }

      public DynaProperty getDynaProperty(String name)
      {
        // The type comes from the current value, so a property holding 5 reports Integer. A
        // missing or null property reports Object rather than no property.
        return new DynaProperty(name, map.get(name)==null? Object.class : map.get(name).getClass());
      }

      public DynaProperty[] getDynaProperties()
      {
        Collection<DynaProperty> props = new ArrayList<DynaProperty>();

        for(String key : map.keySet())
        {
          props.add(getDynaProperty(key));
        }
        // The order of the returned array follows HashMap iteration, which is unspecified.
        return props.toArray(new DynaProperty[props.size()]);
      }

      public DynaBean newInstance() throws IllegalAccessException, InstantiationException
      {
        // The new bean starts empty and copies no properties from this one.
        return new MapDynaBean();
      }
    };
  }

  /* (non-Javadoc)
   * @see org.apache.commons.beanutils.DynaBean#remove(java.lang.String, java.lang.String)
   */
  @SuppressWarnings("unchecked")
  public void remove(String name, String key)
  {
    Object value = map.get(name);

    if (value == null)
    {
      // Removing a key that the existing Map lacks does nothing.
      throw new NullPointerException("No mapped value for '" + name + "(" + key + ")'");
    }
    else if (value instanceof Map)
    {
      ((Map)value).remove(key);
    }
    else
    {
      throw new IllegalArgumentException("Property " + name + " is not a Map.  Cannot be referenced with a key.");
    }
  }

  /* (non-Javadoc)
   * @see org.apache.commons.beanutils.DynaBean#set(java.lang.String, java.lang.Object)
   */
  public void set(String name, Object value)
  {
    map.put(name, value);
  }

  /* (non-Javadoc)
   * @see org.apache.commons.beanutils.DynaBean#set(java.lang.String, int, java.lang.Object)
   */
  public void set(String name, int index, Object value)
  {
    Object arrayVal = map.get(name);

    // A List value fails this test and throws, even though get(name, index) reads Lists. Array.set
    // unboxes the value and throws IllegalArgumentException on a type mismatch.
    if (arrayVal != null && arrayVal.getClass().isArray()) {
      Array.set(arrayVal, index, value);
    }
    else
    {
      throw new IllegalArgumentException("Property " + name + " is not an array.  Cannot be indexed.");
    }

  }

  /* (non-Javadoc)
   * @see org.apache.commons.beanutils.DynaBean#set(java.lang.String, java.lang.String, java.lang.Object)
   */
  @SuppressWarnings("unchecked")
  public void set(String name, String key, Object value)
  {
    Object mapVal = map.get(name);

    if (mapVal != null && !(mapVal instanceof Map))
    {
      throw new IllegalArgumentException("Property " + name + " is not a Map.  Cannot be referenced with a key.");
    }
    else if (mapVal == null)
    {
      // The new Hashtable is stored before the put, so a later get(name, key) finds it. A
      // Hashtable rejects null keys and values, so a null key or value throws NullPointerException
      // here.
      mapVal = new Hashtable();
      this.set(name, mapVal);
    }

    ((Map)mapVal).put(key, value);
  }
}
