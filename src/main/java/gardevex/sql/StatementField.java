/*
 * Holds a name, an optional value and an operator, as kept in DatabaseStatement's field list, and
 * renders them as compact text.
 */
package gardevex.sql;

public class StatementField
{
    private String _name;
    private Object _value;
    private String _op;

    StatementField()
    {
        this(null, null, null);
    }

    StatementField(String name, Object value, String op)
    {
        _name = name;
        _value = value;
        _op = op;
    }

    /**
     * The operator defaults to "=".
     */
    StatementField(String name, Object value)
    {
        this(name, value, "=");
    }

    public String getName()
    {
        return _name;
    }

    public Object getValue()
    {
        return _value;
    }

    public String getOp()
    {
        return _op;
    }

    public void setName(String s)
    {
        _name = s;
    }

    public void setValue(Object o)
    {
        _value = o;
    }

    public void setOp(String s)
    {
        _op = s;
    }

    @Override
    public String toString()
    {
        // A null value prints only the name, and a null operator falls back to "=". No spaces are
        // added, so ("age", 5, ">") prints "age>5".
        if (_value == null)
            return _name;
        else if (_op == null)
            return _name + "=" + _value;
        else
            return _name + _op + _value;
    }
}
