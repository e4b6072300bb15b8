/*
 * Sybase dialect: ids are assigned manually, subqueries are reported as supported, and row limits
 * are written as TOP.
 */
package gardevex.sql;

public class Sybase extends Database
{
    @Override
    public int getIncrementMethod()
    {
        return INCREMENT_MANUALLY;
    }
 
    @Override
    public boolean supportsSubqueries()
    {
        return true;
    }

    @Override
    protected boolean isLimitImplementedAsTop()
    {
        return true;
    }
}
