package gardevex.jsp;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import gardevex.sql.DatabaseFactory;
import gardevex.sql.Databases;

/**
 * The tag library shipped in the jar, in a JSP: the query tag on the
 * database that the DatabaseFactory servlet set up from its init-params
 * and a JNDI DataSource, and the alternating-value tag.
 */
public class TagsTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    // The table is rebuilt before Tomcat starts, so the query tag and the cityName statement see
    // exactly these three rows.
    try (java.sql.Connection con = Databases.dataSource("postgres").getConnection(); java.sql.Statement st = con.createStatement())
    {
      st.execute("drop table if exists w_city");
      st.execute("create table w_city (id int primary key, name varchar(40))");
      st.execute("insert into w_city values (1, 'Oslo'), (2, 'Lima'), (3, 'Kyiv')");
    }
    WebApp.start();
  }

  @Test
  public void databaseFactoryServletFromInitParams() throws Exception
  {
    assertTrue(DatabaseFactory.getDatabase() instanceof gardevex.sql.PostgresDatabase);
    java.sql.ResultSet rs = DatabaseFactory.getDatabase().executePreparedStatement("cityName", 2);
    assertTrue(rs.next());
    assertEquals("Lima", rs.getString("name"));
  }

  @Test
  public void queryAndAlternateTags() throws Exception
  {
    WebApp.Page page = WebApp.get("/tags.jsp");
    assertEquals(page.body, 200, page.status);
    // Which value comes first is not asserted. Only rows 1 and 3 must match, and row 2 must
    // differ.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(odd|even):Oslo\n(odd|even):Lima\n(odd|even):Kyiv").matcher(page.body);
    assertTrue(page.body, m.find());
    assertNotEquals(m.group(1), m.group(2));
    assertEquals(m.group(1), m.group(3));
  }
}
