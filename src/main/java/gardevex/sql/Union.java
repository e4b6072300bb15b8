/*
 * Groups several DatabaseStatements into a union query that has its own ordering, grouping, offset
 * and limit, plus a duplicates flag that starts false. Field additions are applied to every member
 * statement so their column lists stay aligned, and the union's field names are read from the
 * first member. Like DatabaseStatement, it only collects settings, which other package code reads
 * through the package-level getters.
 */
package gardevex.sql;

import java.util.List;
import java.util.Vector;

public class Union
{
    /**
     * Member statements in the order they were added; the count and index methods work on this
     * list.
     */
    private List<DatabaseStatement> _statements;
    private String _orderBy;
    private String _groupBy;
    private int _offset;
    private int _limit;
    private boolean _duplicates;

    public Union()
    {
        _statements = new Vector<DatabaseStatement>();
        _orderBy = null;
        _groupBy = null;
        _limit = -1;
        _offset = -1;
        _duplicates = false;
    }

    public Union(List<DatabaseStatement> vec)
    {
        this();
        // Copies vec into a new list, so later additions to this union leave the caller's list
        // unchanged. The statement objects themselves are shared.
        _statements = new Vector<DatabaseStatement>(vec);
    }

    public Union(DatabaseStatement ds, DatabaseStatement ds2)
    {
        this();
        addDatabaseStatement(ds);
        addDatabaseStatement(ds2);
    }

    public void addDatabaseStatement(DatabaseStatement ds)
    {
        _statements.add(ds);
    }

    public int getNumberOfDatabaseStatements()
    {
        return _statements.size();
    }

    public DatabaseStatement getDatabaseStatement(int i)
    {
        return _statements.get(i);
    }

    /**
     * Adds the field to each statement present now; statements added afterwards do not receive it.
     */
    public void addField(String field)
    {
        for (int i = 0; i < getNumberOfDatabaseStatements(); i++)
            getDatabaseStatement(i).addField(field);
    }

    public void addFields(String fields)
    {
        for (int i = 0; i < getNumberOfDatabaseStatements(); i++)
            getDatabaseStatement(i).addFields(fields);
    }

    /**
     * Union by default strips duplicate rows.  This will allow for them.
     */
    public Union allowDuplicates()
    {
        _duplicates = true;
        return this;
    }

    boolean duplicatesAllowed()
    {
        return _duplicates;
    }
   
    /**
     * Since I am a union, I have no table.  But this is here to be consistent
     * with DatabaseStatement - the field names are always the same on all 
     * statements.
     * @return the field names of the first statement, or null if there are no statements
     */
    List<String> getFieldNames()
    {
        if (getNumberOfDatabaseStatements() == 0)
            return null;
        else
            return getDatabaseStatement(0).getFieldNames();
    }

    /**
     * Orders by multiple fields.
     * @param ob
     */
    public void addOrderBy(String ob)
    {
        // Builds the value the same way as DatabaseStatement.addOrderBy: null, then "a", then "b"
        // gives "a, b". Member statements keep their own ordering.
        if (_orderBy == null || _orderBy.length() == 0)
            _orderBy = ob;
        else
            _orderBy += ", " + ob;
    }

    public void setOrderBy(String ob)
    {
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

    public void setLimit(int offset, int limit)
    {
        _offset = offset;
        _limit = limit;
    }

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

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Union:");
        for (int i = 0; i < getNumberOfDatabaseStatements(); i++)
            buf.append(getDatabaseStatement(i).toString());
        return buf.toString();
    }

    @Override
	public Object clone()
    {
        // The copy gets a new list holding the same statement objects, not copies of them. It then
        // takes over the duplicates flag and the group, order and limit settings.
        Union union = new Union(_statements);
        if (duplicatesAllowed())
            union.allowDuplicates();
        union.setGroupBy(getGroupBy());
        union.setOrderBy(getOrderBy());
        union.setLimit(_offset, _limit);
        return union;
    }
}
