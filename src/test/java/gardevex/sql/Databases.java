package gardevex.sql;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Runs each test of a subclass on MariaDB and on PostgreSQL, with the
 * DatabaseFactory set up by its setters as a caller without a container does.
 * The URLs and users come from the system properties mysql.url, mysql.user,
 * postgres.url and postgres.user.
 */
@RunWith(Parameterized.class)
public abstract class Databases
{
  /**
   * Set by the runner from dialects(). "{0}" names each run after the dialect.
   */
  @Parameter
  public String dialect;

  @Parameters(name = "{0}")
  public static List<String> dialects()
  {
    return Arrays.asList("mariadb", "postgres");
  }

  protected Database db;

  public static DataSource dataSource(String dialect) throws Exception
  {
    if (dialect.equals("mariadb"))
    {
      MariaDbDataSource ds = new MariaDbDataSource(System.getProperty("mysql.url", "jdbc:mariadb://127.0.0.1:3306/test"));
      ds.setUser(System.getProperty("mysql.user", "root"));
      ds.setPassword("");
      return ds;
    }
    PGSimpleDataSource ds = new PGSimpleDataSource();
    ds.setUrl(System.getProperty("postgres.url", "jdbc:postgresql://127.0.0.1:5432/test"));
    ds.setUser(System.getProperty("postgres.user", "postgres"));
    return ds;
  }

  @Before
  public void wire() throws Exception
  {
    // Setters on a fresh instance take effect on the static getDatabase that follows, so each test
    // is wired again before it runs.
    DatabaseFactory f = new DatabaseFactory();
    f.setDataSource(dataSource(dialect));
    f.setDatabase(dialect.equals("mariadb") ? new MYSQLDatabase() : new PostgresDatabase());
    db = DatabaseFactory.getDatabase();
  }

  /** An auto-increment key column of this dialect. */
  protected String serial()
  {
    return dialect.equals("mariadb") ? "int auto_increment primary key" : "serial primary key";
  }

  /** A boolean column of this dialect. */
  protected String bool()
  {
    return dialect.equals("mariadb") ? "tinyint(1)" : "boolean";
  }

  /** Runs each statement, ignoring the failures of "drop" statements. */
  protected void sql(String... statements) throws Exception
  {
    // The connection comes straight from the data source, not from DatabaseFactory, so it never
    // counts among the open connections that drop checks.
    try (Connection con = dataSource(dialect).getConnection(); Statement st = con.createStatement())
    {
      for (String s : statements)
      {
        // Drops fail when the table is absent. Any other failure is thrown.
        try { st.execute(s); }
        catch (Exception e) { if (!s.startsWith("drop")) throw e; }
      }
    }
  }
}
