package gardevex;

import java.util.Collection;

/**
  A tree of nodes, each holding a value, whose children
  are kept by key in the order they were added.
 */
public class DataTree
{
  private Object _value;
  private FifoHashtable<Object, DataTree> _children = new FifoHashtable<Object, DataTree>();

  /**
    Gets the child of the key, creating it if there is none.
   */
  public DataTree add(Object key)
  {
    DataTree child = _children.get(key);
    if (child == null) {
      child = new DataTree();
      _children.put(key, child);
    }
    return child;
  }

  /**
    Sets the value of the child of the key, creating it if there is none.
   */
  public DataTree addValue(Object key, Object value)
  {
    DataTree child = add(key);
    child.setValue(value);
    return child;
  }

  /**
    Gets the child of the key, or null.
   */
  public DataTree get(Object key)
  {
    return _children.get(key);
  }

  /**
    Gets the value of the child of the key, or null.
   */
  public Object getValue(Object key)
  {
    DataTree child = get(key);
    return child == null ? null : child.getValue();
  }

  public Object getValue()
  {
    return _value;
  }

  public void setValue(Object value)
  {
    _value = value;
  }

  public boolean hasChild(Object key)
  {
    return _children.containsKey(key);
  }

  public DataTree remove(Object key)
  {
    return _children.remove(key);
  }

  /**
    Gets the keys of the children, in the order they were added.
   */
  public Collection<Object> getChildren()
  {
    return _children.getKeys();
  }
}
