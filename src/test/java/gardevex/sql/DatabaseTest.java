/*
 * Tests Database against MariaDB and PostgreSQL through the parameterized Databases base class.
 * Before each test q_city and q_person are recreated with the same rows. After each test they are
 * dropped, and the test fails if DatabaseFactory still tracks any open connection. The tests cover
 * SELECT building with joins, AND/OR conditions, grouping, DISTINCT and limits, then insert,
 * update and delete, raw and named statements, unions, and the disconnected scrollable result set.
 */
package gardevex.sql;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseTest extends Databases
{
  @Before
  public void tables() throws Exception
  {
    // Dropping first, with failures ignored, clears tables left by an aborted run. Di is the only
    // person without a city, and Bob is the only one with a note.
    sql("drop table q_person", "drop table q_city",
      "create table q_city (id int primary key, name varchar(40))",
      "create table q_person (id int primary key, name varchar(40), city_id int, age int, note varchar(40))",
      "insert into q_city values (1, 'Oslo'), (2, 'Lima'), (3, 'Kyiv')",
      "insert into q_person values (1, 'Ann', 1, 30, null), (2, 'Bob', 2, 40, 'x'), (3, 'Cy', 1, 50, null), (4, 'Di', null, 20, null)");
  }

  @After
  public void drop() throws Exception
  {
    sql("drop table q_person", "drop table q_city");
    // A connection that a test opened but did not close through DatabaseFactory fails here.
    assertTrue(DatabaseFactory.getOpenConnections().isEmpty());
  }

  @Test
  public void selectWithConditionsJoinsOrderAndLimit() throws Exception
  {
    DatabaseStatement ds = new DatabaseStatement();
    ds.addTable("q_person p");
    ds.addFields("p.name as person_name, c.name as city_name");
    ds.addInnerJoin("q_city c", "c.id = p.city_id");
    // age > 25 drops Di (20), and ordering by age descending gives Cy 50, Bob 40, Ann 30: three
    // rows, the first being Cy in Oslo.
    ds.addCondition("p.age", 25, ">");
    ds.setOrderBy("p.age desc");
    ResultSet rs = db.select(ds);
    assertTrue(rs.next());
    assertEquals("Cy", rs.getString("person_name"));
    assertEquals("Oslo", rs.getString("city_name"));
    assertTrue(rs.next() && rs.next());
    assertFalse(rs.next());

    DatabaseStatement outer = new DatabaseStatement();
    outer.addTable("q_person p");
    outer.addFields("p.name, c.name as city");
    // The outer join keeps Di, whose city_id is null, so city is null. Ids 2 and 4 ordered give
    // Bob, Di, and setLimit(1, 1) skips one row and takes one, which leaves Di.
    outer.addOuterJoin("q_city c", "c.id = p.city_id");
    outer.addCondition("p.id", Arrays.asList(2, 4));
    outer.setOrderBy("p.id");
    outer.setLimit(1, 1);
    rs = db.select(outer);
    assertTrue(rs.next());
    assertEquals("Di", rs.getString("name"));
    assertNull(rs.getString("city"));
    assertFalse(rs.next());

    // a OR (b AND c), also through the copy a Connection select makes
    Condition both = new Condition();
    // Both terms must hold (age 50 and city 1), which matches only Cy.
    both.addTerm("age", 50, "=");
    both.addTerm("city_id", 1, "=");
    DatabaseStatement or = new DatabaseStatement();
    or.addTable("q_person");
    or.addField("name");
    // disjunction joins the statement's conditions with OR, so name = Bob OR (Cy's condition)
    // gives Bob and Cy.
    or.disjunction();
    or.addCondition("name", "Bob");
    or.addCondition(both);
    or.setOrderBy("name");
    assertEquals(Arrays.asList("Bob", "Cy"), names(db.select(or)));
    assertEquals(Arrays.asList("Bob", "Cy"), names(db.select((DatabaseStatement) or.clone())));

    DatabaseStatement grouped = new DatabaseStatement();
    grouped.addTable("q_person");
    grouped.addFields("city_id, count(*) as n");
    // A condition may be raw SQL text. City 1 has Ann and Cy, so the first group ordered by
    // city_id has n = 2.
    grouped.addCondition("city_id is not null");
    grouped.setGroupBy("city_id");
    grouped.setOrderBy("city_id");
    rs = db.select(grouped);
    assertTrue(rs.next());
    assertEquals(2, rs.getInt("n"));

    // The non-null city ids are 1 and 2, which gives two distinct rows.
    DatabaseStatement distinct = new DatabaseStatement().distinct();
    distinct.addTable("q_person");
    distinct.addField("city_id");
    distinct.addCondition("city_id is not null");
    assertEquals(2, db.select((DatabaseStatement) distinct.clone()).getRows().size());
    assertTrue(db.getSelectStatement(distinct).startsWith("SELECT DISTINCT city_id FROM q_person WHERE city_id is not null"));
  }

  /**
   * Collects the name column of every row until the result set is exhausted.
   */
  private static java.util.List<String> names(ResultSet rs) throws Exception
  {
    java.util.List<String> names = new java.util.Vector<String>();
    while (rs.next())
      names.add(rs.getString("name"));
    return names;
  }

  @Test
  public void insertUpdateDelete() throws Exception
  {
    DatabaseStatement ins = new DatabaseStatement();
    ins.addTable("q_person");
    // On an insert, addField with a value supplies a column and its value.
    ins.addField("id", 5);
    ins.addField("name", "Eve");
    ins.addField("age", 33);
    assertEquals(1, db.insert(ins));

    DatabaseStatement upd = new DatabaseStatement();
    upd.addTable("q_person");
    upd.addField("note", "moved");
    upd.addCondition("age", 33);
    // Closed through DatabaseFactory.close so the open-connection check after the test passes.
    Connection con = DatabaseFactory.getConnection(true);
    assertEquals(1, db.update(upd, con));
    DatabaseFactory.close(con);

    DatabaseStatement fromCity = new DatabaseStatement();
    fromCity.addTable("q_city");
    fromCity.addField("name");
    fromCity.addCondition("id", 3);
    DatabaseStatement copy = new DatabaseStatement();
    copy.addTable("q_person");
    copy.addField("id", 6);
    // A DatabaseStatement given as the value inserts the result of that subselect, here the name
    // of city 3, Kyiv.
    copy.addField("name", fromCity);
    assertEquals(1, db.insert(copy));
    // Ids above 4 are now 5 (Eve) and 6 (the copied city name Kyiv).
    assertEquals(Arrays.asList("Eve", "Kyiv"), names(db.executeStatement("select name from q_person where id > ? order by id", 4)));

    DatabaseStatement all = new DatabaseStatement();
    all.addTable("q_person");
    // A delete without any condition is refused with the message checked below, so no statement
    // can empty the table.
    try
    {
      db.delete(all);
      fail();
    }
    catch (Exception e)
    {
      assertEquals("Condition is empty.", e.getMessage());
    }
    DatabaseStatement del = new DatabaseStatement();
    del.addTable("q_person");
    del.addCondition("note", "moved");
    // Only Eve's row was given the note moved.
    assertEquals(1, db.delete(del));
  }

  @Test
  public void rawAndNamedStatements() throws Exception
  {
    // City 1 has Ann and Cy, so two rows are updated.
    assertEquals(2, db.executeUpdate("update q_person set note = ? where city_id = ?", "north", 1));
    // The connection has autocommit off, so the delete of Di is rolled back. The count on the same
    // connection still sees the two north notes from the earlier update.
    Connection con = DatabaseFactory.getConnection(false);
    assertEquals(1, db.executeUpdate("delete from q_person where id = ?", con, 4));
    con.rollback();
    ResultSet rs = db.executeStatement("select count(*) as n from q_person where note = ?", con, "north");
    assertTrue(rs.next());
    assertEquals(2, rs.getInt(1));
    DatabaseFactory.close(con, rs);

    // The file is deleted right after setStatementsFile, so the named statements below only work
    // if they were read during that call. &gt; becomes > when the XML is parsed.
    File xml = File.createTempFile("statements", ".xml");
    Files.write(xml.toPath(), ("<statements><statement id=\"older\">select name from q_person where age &gt; ? order by name</statement>"
      + "<statement id=\"rename\">update q_city set name = ? where id = ?</statement></statements>").getBytes("UTF-8"));
    new DatabaseFactory().setStatementsFile(xml.getPath());
    xml.delete();
    // age > 35 matches Bob 40 and Cy 50, ordered by name.
    assertEquals(Arrays.asList("Bob", "Cy"), names(db.executePreparedStatement("older", 35)));
    assertEquals(1, db.executePreparedUpdate("rename", "Lviv", 3));
    assertEquals(Arrays.asList("Lviv"), names(db.executeStatement("select name from q_city where id = 3")));
    // The DateUtility value must bind as a timestamp later than the cast literal for Ann's row to
    // be returned; the cast type name differs per dialect.
    assertEquals(Arrays.asList("Ann"), names(db.executeStatement("select name from q_person where id = 1 and ? > cast('2024-01-05 12:00:00' as " + (dialect.equals("mariadb") ? "datetime" : "timestamp") + ")",
      new gardevex.DateUtility(2024, 0, 5, 14, 0).getTime())));
  }

  @Test
  public void unionOfTwoStatements() throws Exception
  {
    DatabaseStatement people = new DatabaseStatement();
    people.addTable("q_person");
    people.addField("name");
    people.addCondition("city_id", 1);
    DatabaseStatement cities = new DatabaseStatement();
    cities.addTable("q_city");
    cities.addField("name");
    // Without duplicates allowed, people in city 1 (Ann, Cy) and all cities (Kyiv, Lima, Oslo)
    // sorted by name give five rows.
    Union u = new Union(people, cities);
    u.setOrderBy("name");
    assertEquals(Arrays.asList("Ann", "Cy", "Kyiv", "Lima", "Oslo"), names(db.select(u)));
    u.allowDuplicates();
    // setLimit(1, 2) skips Ann and takes the next two rows, Cy and Kyiv.
    u.setLimit(1, 2);
    assertEquals(Arrays.asList("Cy", "Kyiv"), names(db.select(u)));
  }

  @Test
  public void disconnectedScrollableResult() throws Exception
  {
    // All four rows are held in memory, so the result can be scrolled: last() is row 4, and
    // absolute(2) is Bob.
    RowSetDynaClassResultSet rs = db.executeStatement("select id, name, age, note from q_person order by id");
    assertEquals(4, rs.getRows().size());
    assertTrue(rs.last());
    assertEquals(4, rs.getRow());
    assertTrue(rs.absolute(2));
    // findColumn finds "NAME" for a column selected as name.
    assertEquals("Bob", rs.getString(rs.findColumn("NAME")));
    assertEquals(40, rs.getInt("age"));
    // getObject with a target type converts the value, here age 40 as Integer, String and
    // BigDecimal.
    assertEquals(Integer.valueOf(40), rs.getObject("age", Integer.class));
    assertEquals("40", rs.getObject(3, String.class));
    assertEquals(new BigDecimal("40"), rs.getObject("age", BigDecimal.class));
    RowSetDynaClassResultSet tenth = db.executeStatement("select cast(0.1 as " + (dialect.equals("mariadb") ? "double" : "double precision") + ") as d");
    assertTrue(tenth.next());
    // The double 0.1 must come back as BigDecimal 0.1 rather than its exact binary expansion, and
    // with scale 2 as 0.10.
    assertEquals(new BigDecimal("0.1"), tenth.getBigDecimal("d"));
    assertEquals(new BigDecimal("0.10"), tenth.getBigDecimal("d", 2));
    assertTrue(rs.absolute(1));
    // Ann's null note gives null, and wasNull then reports true.
    assertNull(rs.getObject("note", String.class));
    assertTrue(rs.wasNull());
    try
    {
      // A conversion to List is refused with SQLException, and so is an update, since the result
      // is read-only.
      rs.getObject("age", java.util.List.class);
      fail();
    }
    catch (java.sql.SQLException e) { }
    try
    {
      rs.updateString(1, "x");
      fail();
    }
    catch (java.sql.SQLException e) { }
  }

  @Test
  public void connectionsAndDialect() throws Exception
  {
    // A connection without autocommit counts as open until DatabaseFactory.close.
    Connection con = DatabaseFactory.getConnection(false);
    assertEquals(1, DatabaseFactory.getOpenConnections().size());
    assertFalse(con.getAutoCommit());
    DatabaseFactory.close(con);
    assertTrue(DatabaseFactory.getOpenConnections().isEmpty());
    assertTrue(db.supportsTransactions());

    DatabaseStatement ds = new DatabaseStatement();
    ds.addTable("q_person");
    ds.addField("name");
    ds.setOrderBy("id");
    // Offset 2 and count 3: MariaDB writes LIMIT 2, 3 and PostgreSQL writes LIMIT 3 OFFSET 2. Of
    // the four rows ordered by id, only Cy and Di remain after the offset.
    ds.setLimit(2, 3);
    String sql = db.getSelectStatement(ds);
    if (dialect.equals("mariadb"))
    {
      assertTrue(sql, sql.endsWith("ORDER BY id LIMIT 2, 3"));
      assertEquals(Database.INCREMENT_OMIT_ID, db.getIncrementMethod());
    }
    else
    {
      assertTrue(sql, sql.endsWith("ORDER BY id LIMIT 3 OFFSET 2"));
      assertEquals(Database.INCREMENT_WITH_SEQUENCE, db.getIncrementMethod());
      assertEquals("select nextval('q_seq')", db.getNextSequenceStatement("q_seq"));
      ResultSet rs = db.executeStatement("select 1 as one");
      assertTrue(rs.next());
    }
    assertEquals(Arrays.asList("Cy", "Di"), names(db.select(ds)));
  }
}
