package gardevex.sql;

import java.sql.SQLException;
import java.util.List;

/**
 * PostgreSQL dialect.
 */
public class PostgresDatabase extends Database
{
    @Override
    public int getIncrementMethod()
    {
        return INCREMENT_WITH_SEQUENCE;
    }

    @Override
    protected boolean isOffsetImplemented()
    {
        return true;
    }

    //
    // Syntax is:
    //
    // SELECT select_list
    // [ FROM table_expression [, ...] ]
    // [ WHERE condition ]
    // [ GROUP BY expression [, ...] ]
    // [ HAVING condition [, ...] ]
    // [ { UNION | INTERSECT | EXCEPT [ ALL ] }
    //   select ]
    // [ ORDER BY expression [ ASC | DESC | USING operator ] [, ...] ]
    // [ FOR UPDATE [ OF table_name [, ...] ] ] [ LIMIT { count | ALL } ]
    // [ OFFSET start ]
    //
    // The limiter is appended to the basic statement.
    //
    @Override
    String buildSelectStatement(DatabaseStatement ds, List<Object> psfields) throws SQLException
    {
        String query = super.buildSelectStatement(ds, psfields);
        // Only positive values are emitted, so 0 acts as unset. For example, limit 10 and offset
        // 20 give " LIMIT 10 OFFSET 20". An offset alone is still emitted.
        if (ds.getLimit() > 0)
            query += " LIMIT " + ds.getLimit();
        if (ds.getOffset() > 0)
            query += " OFFSET " + ds.getOffset();
        return query;
    }

    @Override
    String buildSelectStatement(Union u, List<Object> psfields) throws SQLException
    {
        StringBuffer query = new StringBuffer(super.buildSelectStatement(u, psfields));
        // For unions, only -1 counts as unset, so a limit of 0 emits " LIMIT 0" and returns no
        // rows.
        if (u.getLimit() != -1)
            query.append(" LIMIT ").append(u.getLimit());
        if (u.getOffset() != -1)
            query.append(" OFFSET ").append(u.getOffset());
        return query.toString();
    }

    @Override
    public String getNextSequenceStatement(String sequenceName)
    {
        // The name is placed inside a quoted literal as is, so it must not contain a single quote.
        return "select nextval('" + sequenceName + "')";
    }
}
