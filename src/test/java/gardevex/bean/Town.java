package gardevex.bean;

/** A test bean: a town, referenced by owners. */
public class Town extends DatabaseIdBean
{
  private String _name;

  public Town() { setPrimaryKey("id"); }
  public Town(String name) { this(); _name = name; }

  protected String[] getDatabaseFieldNames() { return new String[] { "id", "name" }; }
  protected String getSequenceName() { return "town_id_seq"; }

  public String getName() { return _name; }
  public void setName(String s) { _name = s; }
}
