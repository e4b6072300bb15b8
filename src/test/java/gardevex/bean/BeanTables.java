/*
 * JUnit base for the bean tests that builds five tables on each database that Databases supplies.
 * Before each test it drops and then recreates the tables, taking the id and boolean column types
 * from serial() and bool(). After each test it drops them and fails if any database connection is
 * still open. The town, owner and pet helpers each build a bean, store it through the shared
 * persister and return it, so a test can pass one helper's result into the next.
 */
package gardevex.bean;

import org.junit.After;
import org.junit.Before;

import gardevex.sql.DatabaseFactory;
import gardevex.sql.Databases;

/**
 * Makes the tables of the test beans on each database, and drops them after each test.
 */
public abstract class BeanTables extends Databases
{
  /**
   * One persister that every subclass test uses to store, count, edit and delete beans.
   */
  protected BeanPersister bp = BeanPersister.getInstance();

  /**
   * Runs drop() before creating, so tables left behind by an earlier run do not block the create
   * statements, and the open-connection check also runs at the start.
   */
  @Before
  public void tables() throws Exception
  {
    drop();
    // Toy's id is a plain int key with no serial type, so tests must set Toy ids by hand. Visit is
    // keyed by the pair of its two columns.
    sql("create table Town (id " + serial() + ", name varchar(40))",
      "create table Owner (id " + serial() + ", name varchar(40), age int, active " + bool() + ", town_id int, home_id int,"
        + " salary int, phone varchar(20), zone varchar(40), tags varchar(200), secret varchar(40))",
      "create table Pet (id " + serial() + ", name varchar(40), owner_id int)",
      "create table Toy (id int primary key, name varchar(40), pet_id int)",
      "create table Visit (owner_id int, town_id int, primary key (owner_id, town_id))");
  }

  @After
  public void drop() throws Exception
  {
    // Drops in the reverse of the creation order.
    sql("drop table Visit", "drop table Toy", "drop table Pet", "drop table Owner", "drop table Town");
    // A connection that a test opened and never closed fails the test here.
    org.junit.Assert.assertTrue(DatabaseFactory.getOpenConnections().isEmpty());
  }

  protected Town town(String name) throws Exception
  {
    Town t = new Town(name);
    // Tests later read getId() of the returned bean as the key of its stored row.
    bp.incrementAndStore(t);
    return t;
  }

  protected Owner owner(String name, Town town, int age) throws Exception
  {
    Owner o = new Owner(name, town);
    o.setAge(age);
    bp.incrementAndStore(o);
    return o;
  }

  protected Pet pet(String name, Owner owner) throws Exception
  {
    Pet p = new Pet(name);
    p.setOwner(owner);
    bp.incrementAndStore(p);
    return p;
  }
}
