/*
 * MySQL dialect: the id is omitted from inserts, offsets are supported, and Boolean values become
 * 1 or 0. Both select builders take the base statement from the superclass and append a LIMIT
 * clause.
 */
package gardevex.sql;

import java.sql.SQLException;
import java.util.List;

/**
 * MySQL dialect.
 */
public class MYSQLDatabase extends Database
{
    @Override
    public int getIncrementMethod()
    {
        return INCREMENT_OMIT_ID;
    }

    @Override
    protected boolean isOffsetImplemented()
    {
        return true;
    }

    // Booleans are written as 1 or 0.
    @Override
    protected Object objectConversion(Object obj)
    {
        if (obj instanceof Boolean)
            return ((Boolean)obj).booleanValue() ? 1 : 0;
        else
            return obj;
    }

    //
    // Syntax is:
    //
    // SELECT * FROM tbl_name [WHERE where_definition] [ORDER BY {unsigned_integer | col_name | formula} [ASC | DESC], ...] [LIMIT [offset,] rows]
    //
    @Override
    String buildSelectStatement(DatabaseStatement ds, List<Object> psfields) throws SQLException
    {
        String query = super.buildSelectStatement(ds, psfields);
        // A value of -1 means not set. With offset 20 and limit 10 this appends " LIMIT 20, 10".
        // An offset without a limit appends nothing.
        if (ds.getOffset() != -1 && ds.getLimit() != -1)
            query += " LIMIT " + ds.getOffset() + ", " + ds.getLimit();
        else if (ds.getLimit() != -1)
            query += " LIMIT " + ds.getLimit();
        return query;
    }

    @Override
    String buildSelectStatement(Union u, List<Object> psfields) throws SQLException
    {
        StringBuffer query = new StringBuffer(super.buildSelectStatement(u, psfields));
        // Unions get the same LIMIT rule: offset and row count together, or the row count alone.
        if (u.getOffset() != -1 && u.getLimit() != -1)
            query.append(" LIMIT ").append(u.getOffset()).append(", ").append(u.getLimit());
        else if (u.getLimit() != -1)
            query.append(" LIMIT ").append(u.getLimit());
        return query.toString();
    }
}
