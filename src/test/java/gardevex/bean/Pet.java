/*
 * A test bean mapped to the Pet table, linked to its owner by the owner_id column. It holds a list
 * of toys that starts empty.
 */
package gardevex.bean;

import java.util.List;
import java.util.Vector;

/** A test bean: a pet, child of an owner, with toys. */
public class Pet extends DatabaseIdBean
{
  private String _name;
  private Owner _owner;
  private List<Toy> _toys = new Vector<Toy>();

  public Pet() { setPrimaryKey("id"); }
  public Pet(String name) { this(); _name = name; }

  /**
   * owner_id is the column that the tests name when they load pets by owner.
   */
  protected String[] getDatabaseFieldNames() { return new String[] { "id", "name", "owner_id" }; }
  protected String getSequenceName() { return "pet_id_seq"; }

  public String getName() { return _name; }
  public void setName(String s) { _name = s; }
  public Owner getOwner() { return _owner; }
  public void setOwner(Owner o) { _owner = o; }

  public List<Toy> getToys() { return _toys; }
  public void addToy(Toy t) { _toys.add(t); }
  public boolean hasToy(Toy t) { return _toys.contains(t); }
}
