package gardevex;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
  Holds a list of values for each key.  {@link #put} adds
  a value to the key's list; a value already in the list
  is not added again unless {@link #allowDuplication} is on.
 */
public class Hash<K,V>
{
  private Hashtable<K, List<V>> _buckets = new Hashtable<K, List<V>>();
  private boolean _allowDuplication = false;

  /**
    Sets whether a value may stand more than once in a key's list.

    @return this Hash
   */
  public Hash<K,V> allowDuplication(boolean allow)
  {
    _allowDuplication = allow;
    return this;
  }

  /**
    Adds the value to the list of the key.
   */
  public void put(K key, V value)
  {
    List<V> bucket = _buckets.get(key);
    if (bucket == null) {
      bucket = new Vector<V>();
      _buckets.put(key, bucket);
    }
    if (_allowDuplication || !bucket.contains(value))
      bucket.add(value);
  }

  /**
    Gets the values of the key; an empty list if there are none.
   */
  public List<V> getBucket(Object key)
  {
    List<V> bucket = _buckets.get(key);
    return bucket == null ? Collections.<V>emptyList() : bucket;
  }

  public Set<K> keySet()
  {
    return _buckets.keySet();
  }

  /**
    Gets the number of keys.
   */
  public int size()
  {
    return _buckets.size();
  }
}
