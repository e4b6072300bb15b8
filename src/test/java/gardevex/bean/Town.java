/*
 * A test bean mapped to the Town table. It holds a list of owners that starts empty and is filled
 * when towns are loaded as parents with the "owner" adder.
 */
package gardevex.bean;

import java.util.List;
import java.util.Vector;

/** A test bean: a town, referenced by owners. */
public class Town extends DatabaseIdBean
{
  private String _name;
  /**
   * Never null, so a town with no owners reports isEmpty().
   */
  private List<Owner> _owners = new Vector<Owner>();

  public Town() { setPrimaryKey("id"); }
  public Town(String name) { this(); _name = name; }

  protected String[] getDatabaseFieldNames() { return new String[] { "id", "name" }; }
  protected String getSequenceName() { return "town_id_seq"; }

  public String getName() { return _name; }
  public void setName(String s) { _name = s; }

  public List<Owner> getOwners() { return _owners; }
  public void addOwner(Owner o) { _owners.add(o); }
  public boolean hasOwner(Owner o) { return _owners.contains(o); }
}
