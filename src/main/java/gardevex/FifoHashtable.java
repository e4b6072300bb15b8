package gardevex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
  A Hashtable which remembers the order in which its keys
  were first put.  {@link #keys} and {@link #getKeys} give
  the keys in that order.
 */
public class FifoHashtable<K,V> extends Hashtable<K,V>
{
  private Vector<K> _order = new Vector<K>();

  public FifoHashtable()
  {
    super();
  }

  @Override
  public synchronized V put(K key, V value)
  {
    if (!containsKey(key))
      _order.addElement(key);
    return super.put(key, value);
  }

  @Override
  public synchronized V remove(Object key)
  {
    _order.removeElement(key);
    return super.remove(key);
  }

  @Override
  public synchronized void clear()
  {
    _order.removeAllElements();
    super.clear();
  }

  /**
    Gets the keys in the order they were put.
   */
  @Override
  public synchronized Enumeration<K> keys()
  {
    return new Vector<K>(_order).elements();
  }

  /**
    Gets a copy of the keys in the order they were put.
   */
  public synchronized List<K> getKeys()
  {
    return new Vector<K>(_order);
  }
}
