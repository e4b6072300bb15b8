package gardevex;

/**
  A simple class which pairs an object (which is intended
  to be the key of something) with another object.
 */
public class KeyValuePair
{
  private Object _key;
  private Object _value;

  public KeyValuePair(int key, int value)
  {
    this(new Integer(key), new Integer(value));
  }

  public KeyValuePair(int key, Object value)
  {
    this(new Integer(key), value);
  }

  public KeyValuePair(Object key, int value)
  {
    this(key, new Integer(value));
  }

  public KeyValuePair(Object key, Object value)
  {
    _key = key;
    _value = value;
  }

  /**
    Gets the key object.
   */
  public Object getKey()
  {
    return _key;
  }

  /**
    Gets the key as an integer.

    If the key is an instance of {@link Number} then
    gets the {@link Number#intValue} of the key.
   */
  public int getKeyInt()
  {
    return ((Number)_key).intValue();
  }

  /**
    Gets the value object.
   */
  public Object getValue()
  {
    return _value;
  }

  /**
    Gets the value as an integer.

    If the value is an instance of {@link Number} then
    gets the {@link Number#intValue} of the value.
   */
  public int getValueInt()
  {
    return ((Number)_value).intValue();
  }

  @Override
  public String toString() { return getKey() +": "+ getValue(); }
}
