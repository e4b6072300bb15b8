/*
 * SQL Server dialect: ids are assigned manually, row limits are written as TOP, and Boolean values
 * are converted to 1 or 0.
 */
package gardevex.sql;

/**
 * Microsoft SQL Server dialect.
 */
public class MSSQLDatabase extends Database
{
    @Override
    public int getIncrementMethod()
    {
        return INCREMENT_MANUALLY;
    }

    @Override
    protected boolean isLimitImplementedAsTop()
    {
        return true;
    }

    @Override
    protected Object objectConversion(Object obj)
    {
        if (obj instanceof Boolean)
            return ((Boolean)obj).booleanValue() ? 1 : 0;
        else
            return obj;
    }
}
