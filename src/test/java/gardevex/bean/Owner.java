/*
 * A test bean mapped to the Owner table. The column names listed match that table, with town_id
 * and home_id standing for the two Town fields. The constructor sets the key, marks home_id as a
 * null field and registers Pet as a delete listener. The tests show that deleting an owner also
 * removes its pets. Tests that pass "pet" as an adder or level name read the results back through
 * getPets.
 */
package gardevex.bean;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import gardevex.Money;
import gardevex.PhoneNumber;
import gardevex.TimeZoneUtility;

/** A test bean: an owner of pets, living in a town, with a home town that may be null. */
public class Owner extends DatabaseIdBean
{
  private String _name, _secret;
  private int _age;
  private boolean _active;
  private Town _town, _home;
  private Money _salary;
  private PhoneNumber _phone;
  private TimeZoneUtility _zone;
  private Collection<String> _tags;
  /**
   * Starts as an empty list, never null, so an owner with no loaded pets reports isEmpty() rather
   * than failing.
   */
  private List<Pet> _pets = new Vector<Pet>();

  public Owner()
  {
    setPrimaryKey("id");
    // An owner stored without a home reads back with getHome() null, as QueryAccumulatorTest
    // checks.
    setNullFields("home_id");
    addDeleteListener(Pet.class);
  }

  public Owner(String name, Town town)
  {
    // Chains to the no-argument constructor so the key, null-field and listener setup also runs
    // here.
    this();
    _name = name;
    _town = town;
  }

  protected String[] getDatabaseFieldNames()
  {
    return new String[] { "id", "name", "age", "active", "town_id", "home_id", "salary", "phone", "zone", "tags", "secret" };
  }
  protected List<String> getStoreOnlyFields() { return Arrays.asList("secret"); }
  protected String getSequenceName() { return "owner_id_seq"; }

  public String getName() { return _name; }
  public void setName(String s) { _name = s; }
  public int getAge() { return _age; }
  public void setAge(int n) { _age = n; }
  public boolean isActive() { return _active; }
  public void setActive(boolean b) { _active = b; }
  public Town getTown() { return _town; }
  public void setTown(Town t) { _town = t; }
  public Town getHome() { return _home; }
  public void setHome(Town t) { _home = t; }
  public Money getSalary() { return _salary; }
  public void setSalary(Money m) { _salary = m; }
  public PhoneNumber getPhone() { return _phone; }
  public void setPhone(PhoneNumber p) { _phone = p; }
  public TimeZoneUtility getZone() { return _zone; }
  public void setZone(TimeZoneUtility z) { _zone = z; }
  public Collection<String> getTags() { return _tags; }
  public void setTags(Collection<String> c) { _tags = c; }
  public String getSecret() { return _secret; }
  public void setSecret(String s) { _secret = s; }

  public List<Pet> getPets() { return _pets; }
  public void addPet(Pet p) { _pets.add(p); }
  public boolean hasPet(Pet p) { return _pets.contains(p); }
}
