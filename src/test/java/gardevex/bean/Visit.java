package gardevex.bean;

/** A test bean: a link of an owner to a town, keyed by both columns. */
public class Visit extends DatabaseBean
{
  private Owner _owner;
  private Town _town;

  /**
   * With a two-column key, each owner and town pair forms one row. A repeated addSibling still
   * leaves a single row.
   */
  public Visit() { setPrimaryKey("owner_id, town_id"); }

  protected String[] getDatabaseFieldNames() { return new String[] { "owner_id", "town_id" }; }

  public Owner getOwner() { return _owner; }
  public void setOwner(Owner o) { _owner = o; }
  public Town getTown() { return _town; }
  public void setTown(Town t) { _town = t; }
}
