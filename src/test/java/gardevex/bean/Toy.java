package gardevex.bean;

/** A test bean: a toy, child of a pet. */
public class Toy extends DatabaseIdBean
{
  private String _name;
  private Pet _pet;

  /**
   * No sequence name is given, so the caller sets the id before storing, as NestedQueryTest does.
   */
  public Toy() { setPrimaryKey("id"); }

  protected String[] getDatabaseFieldNames() { return new String[] { "id", "name", "pet_id" }; }

  public String getName() { return _name; }
  public void setName(String s) { _name = s; }
  public Pet getPet() { return _pet; }
  public void setPet(Pet p) { _pet = p; }
}
