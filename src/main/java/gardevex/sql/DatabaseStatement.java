/*
 * Accumulates the parts of a SQL query without rendering SQL itself: selected fields, tables,
 * inner and outer joins, a condition, grouping, ordering, offset and limit, and a distinct flag.
 * Callers fill it through the public add and set methods, and the package-level getters expose the
 * parts to other classes in the package. The copy constructor and clone rebuild a separate
 * statement by replaying the source's parts through those same methods. toString produces a
 * readable, sectioned dump.
 */
package gardevex.sql;

import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import gardevex.FifoHashtable;

public class DatabaseStatement
{
    /**
     * Selected fields in the order they were added; each entry pairs a name with an optional
     * value.
     */
    private List<StatementField> _fields;
    private List<String> _tables;
    private Condition _condition;
    private String _orderBy;
    private String _groupBy;
    /**
     * Join maps keyed by table name. Each value is either a raw String join clause or a Condition,
     * and the copy constructor relies on it being one of the two.
     */
    private FifoHashtable<String,Object> _innerJoin = new FifoHashtable<String,Object>();
    private FifoHashtable<String,Object> _outerJoin = new FifoHashtable<String,Object>();
    /**
     * Offset and limit both start at -1 and keep that value unless setLimit replaces it.
     */
    private int _offset;
    private int _limit;
    private boolean _distinct;

    public DatabaseStatement()
    {
        _fields = new Vector<StatementField>();
        _tables = new Vector<String>();
        _condition = new Condition();
        _orderBy = null;
        _groupBy = null;
        _limit = -1;
        _offset = -1;
        _distinct = false;
    }

    /**
     * Builds a copy by replaying every table, join, field and setting of ds through the normal add
     * and set methods, so the copy gets its own lists and maps. Each field is rebuilt from its
     * name and value.
     */
    public DatabaseStatement(DatabaseStatement ds)
    {
        this();
        for (String table:ds.getTables())
            addTable(table);
        for (String table:ds.getInnerJoins().getKeys())
        {
            Object condition = ds.getInnerJoins().get(table);
            // The maps hold Object, so the stored type decides which overload to call; anything
            // that is not a String is cast to Condition.
            if (condition instanceof String)
                addInnerJoin(table, (String)ds.getInnerJoins().get(table));
            else
                addInnerJoin(table, (Condition)ds.getInnerJoins().get(table));
        }
        for (String table:ds.getOuterJoins().getKeys())
        {
            Object condition = ds.getOuterJoins().get(table);
            if (condition instanceof String)
                addOuterJoin(table, (String)ds.getOuterJoins().get(table));
            else
                addOuterJoin(table, (Condition)ds.getOuterJoins().get(table));
        }
        for (StatementField field:ds.getFields())
            addField(field.getName(), field.getValue());
        // The copy takes a clone of the condition instead of sharing the Condition object with ds.
        _condition = (Condition)ds.getCondition().clone();
        _distinct = ds.isDistinct();

        setGroupBy(ds.getGroupBy());
        setOrderBy(ds.getOrderBy());
        setLimit(ds.getOffset(), ds.getLimit());
    }

    public void addField(String field, Object value)
    {
        _fields.add(new StatementField(field, value));
    }

    public void addField(String field)
    {
        addField(field, null);
    }

    /**
     * Splits on commas and trims each piece, so "id, name" adds "id" and "name". StringTokenizer
     * drops empty tokens, so "a,,b" adds two fields, but a blank piece such as "a, ,b" adds an
     * empty name.
     */
    public void addFields(String fields)
    {
        StringTokenizer tok = new StringTokenizer(fields, ",");
        while (tok.hasMoreTokens())
            addField(tok.nextToken().trim());
    }

    public void addTable(String table)
    {
        _tables.add(table);
    }

    /**
     * Generic condition so key=value
     * @param field
     * @param value
     */
    public void addCondition(String field, Object value)
    {
        addCondition(field, value, "=");
    }

    /**
     * Adds the given text as a term whose value and operator are both null.
     */
    public void addCondition(String xref)
    {
        addCondition(xref, null, null);
    }

    /**
     * General case condition so key op value.
     * @param field
     * @param value
     * @param op
     */
    public void addCondition(String field, Object value, String op)
    {
        _condition.addTerm(field, value, op);
    }

    public void addCondition(Condition condition)
    {
        if (!condition.isEmpty())
            _condition.addTerm(condition);
    }

    /**
     * Helper method executing "in" conditions.
     * @param field
     * @param value
     */
    public void addCondition(String field, Collection<?> value)
    {
        // Cant send in an empty list, that would make the SQL statement illegal.
        if (value == null || value.size() > 0)
            _condition.addTerm(field, value, "=");
    }

    /**
     * Starts a new list of conditions in "or" mode.
     */
    public DatabaseStatement disjunction()
    {
        // Returns this so the call can be chained.
        _condition.disjunction();
        return this;
    }

    /**
     * Orders by multiple fields.
     * @param ob
     */
    public void addOrderBy(String ob)
    {
        // Joins entries with a comma: starting from null, adding "name" and then "id desc" gives
        // "name, id desc". An empty string counts as unset and is replaced, so the result never
        // starts with a comma.
        if (_orderBy == null || _orderBy.length() == 0)
            _orderBy = ob;
        else
            _orderBy += ", " + ob;
    }

    public void setOrderBy(String ob)
    {
        // Replaces any accumulated ordering. Passing null makes toString leave out the ORDER BY
        // line.
        _orderBy = ob;
    }

    String getOrderBy()
    {
        return _orderBy;
    }

    public void setGroupBy(String groupBy)
    {
        _groupBy = groupBy;
    }

    String getGroupBy()
    {
        return _groupBy;
    }

    public DatabaseStatement distinct()
    {
        _distinct = true;
        return this;
    }

    boolean isDistinct()
    {
        return _distinct;
    }

    public void setLimit(int offset, int limit)
    {
        _offset = offset;
        _limit = limit;
    }

    /**
     * Changes only the limit; an offset set earlier is kept.
     */
    public void setLimit(int limit)
    {
        _limit = limit;
    }

    int getOffset()
    {
        return _offset;
    }
    
    int getLimit()
    {
        return _limit;
    }

    public void addOuterJoin(String table, String condition)
    {
        _outerJoin.put(table, condition);
    }

    public void addOuterJoin(String table, Condition c)
    {
        _outerJoin.put(table, c);
    }

    /**
     * Returns the map itself, not a copy, so changes made by the caller act on this statement.
     */
    FifoHashtable<String,Object> getOuterJoins()
    {
        return _outerJoin;
    }


    public void addInnerJoin(String table, String condition)
    {
        _innerJoin.put(table, condition);
    }

    public void addInnerJoin(String table, Condition c)
    {
        _innerJoin.put(table, c);
    }

    FifoHashtable<String,Object> getInnerJoins()
    {
        return _innerJoin;
    }

    List<StatementField> getFields()
    {
        return _fields;
    }

    /**
     * Builds a new list of names in field order; changing it does not affect the statement.
     */
    List<String> getFieldNames()
    {
        List<String> vec = new Vector<String>();
        for (StatementField field:getFields())
            vec.add(field.getName());
        return vec;
    }

    List<String> getTables()
    {
        return _tables;
    }

    Condition getCondition()
    {
        return _condition;
    }

    @Override
	public Object clone()
    {
        // Delegates to the copy constructor, so the clone follows its copying rules.
        return new DatabaseStatement(this);
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // A section header is printed only when that section has entries. Joins are printed after
        // the tables, but the TABLES header depends only on the tables list.
        if (!getTables().isEmpty())
           buf.append("TABLES:\n"); 
        for (String table : getTables())
            buf.append("   ").append(table).append("\n");
        FifoHashtable<String,Object> hash = getOuterJoins();
        List<String> ojtables = hash.getKeys();
        for (String ojtable : ojtables)
            buf.append("   left join ").append(ojtable).append(" on ").append(hash.get(ojtable)).append("\n");
        hash = getInnerJoins();
        List<String> ijtables = hash.getKeys();
        for (String ijtable : ijtables)
            buf.append("   inner join ").append(ijtable).append(" on ").append(hash.get(ijtable)).append("\n");
        if (!getFields().isEmpty())
           buf.append("FIELDS:\n"); 
        for (StatementField field : getFields())
            buf.append("   ").append(field.toString()).append("\n");
        if (!getCondition().getTerms().isEmpty())
           buf.append("CONDITIONS:\n"); 
        // Each top-level term of the condition is printed on its own line using the term's
        // toString.
        for (Condition condition : getCondition().getTerms())
            buf.append("   ").append(condition.toString()).append("\n");
        if (_groupBy != null)
            buf.append("GROUP BY ").append(_groupBy);
        if (_orderBy != null)
            buf.append("ORDER BY ").append(_orderBy);
        return buf.toString();
    }
}
