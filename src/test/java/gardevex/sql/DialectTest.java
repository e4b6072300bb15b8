/*
 * Builds one SELECT and renders it through MSSQL, Sybase and an anonymous dialect that limits by
 * rownum, comparing the SQL text without any server. A plain limit becomes TOP n, Sybase refuses
 * an offset, and the rownum dialect wraps the ordered query in an outer rownum condition.
 */
package gardevex.sql;

import static org.junit.Assert.*;

import org.junit.Test;

/** MSSQL and Sybase followed through the SQL they write; no server. */
public class DialectTest
{
  @Test
  public void topForMssqlAndOffsetsRefused() throws Exception
  {
    DatabaseStatement ds = new DatabaseStatement();
    ds.addTable("orders");
    ds.addFields("id, total");
    ds.addCondition("total", 10, ">");
    // A limit with only a count; the condition is written as total>10, without spaces.
    ds.setLimit(5);
    Database mssql = Database.getInstance(MSSQLDatabase.class);
    assertEquals("SELECT TOP 5 id, total FROM orders WHERE total>10", mssql.getSelectStatement(ds));
    assertEquals(Database.INCREMENT_MANUALLY, mssql.getIncrementMethod());

    Database sybase = Database.getInstance(Sybase.class);
    assertTrue(sybase.supportsSubqueries());
    assertEquals("select nextval from order_seq", sybase.getNextSequenceStatement("order_seq"));
    assertEquals("SELECT TOP 5 id, total FROM orders WHERE total>10", sybase.getSelectStatement(ds));
    // An offset of 2 must make Sybase throw DatabaseException.
    ds.setLimit(2, 5);
    try
    {
      sybase.getSelectStatement(ds);
      fail();
    }
    catch (DatabaseException e)
    {
      assertTrue(e.getMessage().startsWith("Offsets are not supported"));
    }

    // Overrides only the increment method and the rownum flag, so the rest of the SQL comes from
    // Database itself; offset 0 with count 5 becomes an outer WHERE rownum <= 5.
    Database rownum = new Database()
    {
      public int getIncrementMethod() { return INCREMENT_MANUALLY; }
      protected boolean isLimitImplementedAsRowNumCondition() { return true; }
    };
    ds.setLimit(0, 5);
    ds.setOrderBy("total");
    assertEquals("SELECT * FROM (SELECT id, total FROM orders WHERE total>10 ORDER BY total) WHERE rownum <= 5", rownum.getSelectStatement(ds));
  }
}
