/*
 * Exercises the bean persister against a live database, with the tables and helpers of BeanTables.
 * It covers storing, loading by key, editing chosen fields, deleting one or many, counting,
 * queries by an example bean or a Condition, joins to referenced beans, generated keys,
 * hand-written SQL loaded into beans, and custom field types. The town and owner helpers return
 * beans already stored, as the key and existence checks show.
 */
package gardevex.bean;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import gardevex.Money;
import gardevex.PhoneNumber;
import gardevex.TimeZoneUtility;
import gardevex.sql.Condition;
import gardevex.sql.DatabaseFactory;
import gardevex.sql.Sybase;

public class BeanPersisterTest extends BeanTables
{
  @Test
  public void storeEditDelete() throws Exception
  {
    Town oslo = town("Oslo");
    Owner ann = new Owner("Ann", oslo);
    // The key is set by hand before storing, unlike the helpers, whose keys come from the
    // database.
    ann.setId(100);
    ann.setAge(30);
    bp.store(ann);
    ann.setAge(31);
    ann.setName("Anne");
    // Editing with a field list writes only those columns: the age reaches the database, while the
    // name change waits for the plain edit below.
    assertTrue(bp.edit(ann, "age"));
    Owner read = bp.loadByKey(Owner.class, 100);
    assertEquals(31, read.getAge());
    assertEquals("Ann", read.getName());
    assertTrue(bp.edit(ann));
    assertEquals("Anne", bp.loadByKey(Owner.class, 100).getName());

    Owner bob = owner("Bob", oslo, 40);
    Owner cy = owner("Cy", oslo, 40);
    Owner dee = owner("Dee", oslo, 50);
    Owner probe = new Owner();
    probe.setAge(40);
    // The probe matches on age alone, so both owners aged 40 are deleted; the one aged 50 is left
    // for the Condition delete.
    assertEquals(2, bp.deleteMultiple(probe, "age"));
    Condition old = new Condition("age", 50);
    assertEquals(1, bp.deleteMultiple(Owner.class, old));
    assertFalse(bp.existsInDatabase(bob) || bp.existsInDatabase(cy) || bp.existsInDatabase(dee));

    // In this transaction the delete by key succeeds and the rollback undoes it, so the later
    // delete of the same owner still finds its row.
    Connection con = DatabaseFactory.getConnection(false);
    assertTrue(bp.deleteByKey(Owner.class, 100, con));
    con.rollback();
    DatabaseFactory.close(con);
    assertTrue(bp.delete(ann));
    // After the deletes, no owner is left.
    assertEquals(0, bp.count(Owner.class));

    LooseToy ball = new LooseToy();
    ball.setId(7);
    ball.setName("ball");
    bp.store(ball);
    // Only id and name are written, so pet_id stays null in the row.
    assertEquals(Arrays.asList("ball"), names(db.executeStatement("select name from Toy where pet_id is null")));
  }

  /** A toy whose pet is a manual reference. */
  public static class LooseToy extends Toy
  {
    /**
     * Writes to the Toy table, marks pet_id as a manual reference, and lists only id and name as
     * database fields.
     */
    public LooseToy()
    {
      setDatabaseTableName("Toy");
      addManualReference("pet_id");
    }

    protected String[] getDatabaseFieldNames() { return new String[] { "id", "name" }; }
  }

  @Test
  public void loadByKeyAndExistence() throws Exception
  {
    Owner ann = owner("Ann", town("Oslo"), 30);
    Owner read = new Owner();
    read.setId(ann.getId());
    // load fills the bean it is given, found by its key, along with its referenced town.
    bp.load(read);
    assertEquals("Ann", read.getName());
    assertEquals("Oslo", read.getTown().getName());
    assertEquals(30, bp.loadByKey(Owner.class, ann.getId(), "age").getAge());
    // Loading with a field list reads only that field, so the name stays null.
    assertNull(bp.loadByKey(Owner.class, ann.getId(), "age").getName());
    assertTrue(bp.existsInDatabase(ann));
    try
    {
      // A missing key throws NotFoundException rather than returning null.
      bp.loadByKey(Owner.class, 999);
      fail();
    }
    catch (NotFoundException e) { }
  }

  @Test
  public void queriesByExampleAndCondition() throws Exception
  {
    Town oslo = town("Oslo");
    Owner ann = owner("Ann", oslo, 30);
    Owner bob = owner("Bob", oslo, 40);
    owner("Cy", town("Lima"), 40);

    Owner probe = new Owner();
    probe.setAge(40);
    List<Owner> forty = bp.loadMultiple(probe, "age");
    assertEquals(2, forty.size());
    assertEquals(2, bp.count(probe, "age"));
    // loadFirst fills the probe itself from the first match, so its age stays 40.
    bp.loadFirst(probe, "age");
    assertEquals(40, probe.getAge());

    Condition c = new Condition();
    // With disjunction, terms are joined by or: a name like 'A%' or a name in the list, which
    // matches two of the three owners.
    c.disjunction();
    c.addTerm("name", "A%", " like ");
    c.addTerm("name", Arrays.asList("Cy"), "=");
    List<Owner> aOrC = bp.loadMultiple(Owner.class, c);
    assertEquals(2, aOrC.size());
    assertEquals(2, bp.count(Owner.class, c));
    assertEquals(3, bp.loadAll(Owner.class).size());
    // Given a list of keys, load returns one bean for each key found.
    assertEquals(2, bp.load(Owner.class, Arrays.asList(ann.getId(), bob.getId())).size());

    // Given a connection, loadAll returns an enumeration read bean by bean; nextBean returns null
    // at the end.
    Connection con = DatabaseFactory.getConnection(true);
    BeanEnumeration<Owner> all = bp.loadAll(Owner.class, con);
    int n = 0;
    for (Owner o = all.nextBean(); o != null; o = all.nextBean())
      n += o.getTown().getName().length();
    // Each of the three owners' towns has a four-letter name, so the total is 12.
    assertEquals(4 + 4 + 4, n);
    // The private field is read by reflection to show that the enumeration closed its result set
    // once nextBean returned null; renaming _rs breaks this line.
    java.lang.reflect.Field rs = ResultSetBeanEnumeration.class.getDeclaredField("_rs");
    rs.setAccessible(true);
    assertTrue(((java.sql.ResultSet) rs.get(all)).isClosed());
    // The same connection serves a second query after the first enumeration has closed.
    BeanEnumeration<Owner> some = bp.loadMultiple(Owner.class, c, con);
    assertNotNull(some.nextBean());
    DatabaseFactory.close(con);
  }

  @Test
  public void referencedBeansJoinedInnerAndOuter() throws Exception
  {
    Town oslo = town("Oslo");
    Owner ann = owner("Ann", oslo, 30);
    Owner bob = new Owner("Bob", oslo);
    bob.setHome(town("Lima"));
    // incrementAndStore gives the owner a generated key and stores both the town and the home
    // references.
    bp.incrementAndStore(bob);

    // An owner without a home still loads, with home null, so the missing reference does not drop
    // the row.
    assertNull(bp.loadByKey(Owner.class, ann.getId()).getHome());
    Owner read = bp.loadByKey(Owner.class, bob.getId());
    assertEquals("Lima", read.getHome().getName());
    assertEquals("Oslo", read.getTown().getName());
  }

  @Test
  public void generatedKeysLandInTheBean() throws Exception
  {
    Town a = town("A"), b = town("B");
    // Generated keys are written back into the bean, and two stores in a row take consecutive
    // keys.
    assertTrue(a.getId() > 0);
    assertEquals(a.getId() + 1, b.getId());
    assertEquals("B", bp.loadByKey(Town.class, b.getId()).getName());
    if (dialect.equals("postgres"))
    {
      // Sybase's increment by subquery, on PostgreSQL given Sybase's isNull
      sql("create or replace function isNull(anyelement, anyelement) returns anyelement as 'select coalesce($1, $2)' language sql");
      // Town C is stored under that dialect and must still take the next key, one past B's.
      new DatabaseFactory().setDatabase(new Sybase());
      Town c = town("C");
      sql("drop function isNull(anyelement, anyelement)");
      assertEquals(b.getId() + 1, c.getId());
      assertEquals("C", bp.loadByKey(Town.class, c.getId()).getName());
    }
  }

  @Test
  public void ownSqlIntoBeans() throws Exception
  {
    Town oslo = town("Oslo");
    owner("Ann", oslo, 30);
    owner("Bob", oslo, 40);
    // Only the selected columns are filled, and the ? is bound to 20, matching both owners in
    // order of age.
    List<Owner> owners = bp.loadFromQuery(Owner.class, "select id, name, age from Owner where age > ? order by age", 20);
    assertEquals(2, owners.size());
    assertEquals("Ann", owners.get(0).getName());
    assertEquals(40, owners.get(1).getAge());
    Connection con = DatabaseFactory.getConnection(true);
    // Given a connection, loadFromQuery returns an enumeration instead of a list.
    assertEquals("Bob", bp.loadFromQuery(Owner.class, "select name from Owner where age = ?", con, 40).nextBean().getName());
    DatabaseFactory.close(con);
  }

  @Test
  public void customFieldTypesStoredAndLoaded() throws Exception
  {
    Owner ann = new Owner("Ann", town("Oslo"));
    ann.setActive(true);
    ann.setSalary(new Money(1234.56));
    // storeNumbersOnly sets how the phone is written, so the column holds digits only.
    ann.setPhone(new PhoneNumber("(800) 555-1234").storeNumbersOnly());
    ann.setZone(new TimeZoneUtility("Asia/Tokyo"));
    ann.setTags(Arrays.asList("red", "blue"));
    ann.setSecret("hidden");
    bp.incrementAndStore(ann);
    assertEquals(Arrays.asList("8005551234"), names(db.executeStatement("select phone as name from Owner")));
    // The secret reaches its column, yet it loads back as null below.
    assertEquals(Arrays.asList("hidden"), names(db.executeStatement("select secret as name from Owner")));

    Owner read = bp.loadByKey(Owner.class, ann.getId());
    assertTrue(read.isActive());
    assertEquals("$1234.56", read.getSalary().toString());
    // PhoneNumber equality ignores format, so the digits read back equal the dashed form.
    assertEquals(new PhoneNumber("800-555-1234"), read.getPhone());
    assertEquals("Asia/Tokyo", read.getZone().toString());
    assertEquals(Arrays.asList("red", "blue"), read.getTags());
    assertNull(read.getSecret());
  }

  /**
   * Collects the name column of each row; queries rename other columns to name to use it.
   */
  static List<String> names(java.sql.ResultSet rs) throws Exception
  {
    List<String> names = new java.util.Vector<String>();
    while (rs.next())
      names.add(rs.getString("name"));
    return names;
  }
}
