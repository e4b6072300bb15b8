package gardevex.sql;

public class Sybase extends Database
{
    @Override
    public int getIncrementMethod()
    {
        return 1;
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
