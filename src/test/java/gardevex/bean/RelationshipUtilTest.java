package gardevex.bean;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Tests RelationshipUtil. Added and removed children are held on the parent until bp.edit writes
 * them. Siblings are kept through the Visit link table, and deleting an owner removes its pets.
 */
public class RelationshipUtilTest extends BeanTables
{
  @Test
  public void childrenThroughTheJournal() throws Exception
  {
    Owner ann = owner("Ann", town("Oslo"), 30);
    Pet rex = pet("Rex", ann);
    // Before any change, getChildren returns the pet already stored.
    assertEquals(Arrays.asList(rex), RelationshipUtil.getChildren(ann, Pet.class));

    RelationshipUtil.addChild(ann, new Pet("Tom"));
    RelationshipUtil.addChild(ann, new Pet("Kit"));
    // The stored pet plus the two added gives 3.
    assertEquals(3, RelationshipUtil.getChildren(ann, Pet.class).size());
    RelationshipUtil.removeChild(ann, rex);
    assertFalse(RelationshipUtil.hasChild(ann, rex));
    // Only after edit does the removed pet vanish from the table and the new ones appear.
    bp.edit(ann);

    List<Pet> pets = RelationshipUtil.loadChildren(ann, Pet.class);
    assertEquals(2, pets.size());
    // Reading the table directly through owner_id gives the same count as loadChildren.
    assertEquals(2, new ForeignKey<Pet>(Pet.class, "owner_id").loadByValue(ann).size());
    assertFalse(bp.existsInDatabase(rex));

    pets.get(0).setName("Tommy");
    // After edit only the one kept pet remains, carrying its new name, so setChildren both writes
    // changes and drops the pets left out.
    RelationshipUtil.setChildren(ann, Pet.class, pets.subList(0, 1));
    bp.edit(ann);
    assertEquals(Arrays.asList("Tommy"), names(RelationshipUtil.loadChildren(ann, Pet.class)));
  }

  @Test
  public void siblingsThroughALinkTable() throws Exception
  {
    Town oslo = town("Oslo"), lima = town("Lima");
    Owner ann = owner("Ann", oslo, 30);
    RelationshipUtil.addSibling(ann, Visit.class, oslo);
    RelationshipUtil.addSibling(ann, Visit.class, lima);
    // The second town is added twice, yet two siblings load after edit, not three.
    RelationshipUtil.addSibling(ann, Visit.class, lima);
    bp.edit(ann);
    assertEquals(2, RelationshipUtil.loadSiblings(ann, Visit.class, Town.class).size());
    RelationshipUtil.removeSibling(ann, Visit.class, oslo);
    bp.edit(ann);
    List<Town> towns = RelationshipUtil.loadSiblings(ann, Visit.class, Town.class);
    assertEquals(1, towns.size());
    assertEquals("Lima", towns.get(0).getName());
  }

  @Test
  public void deletingTheParentDeletesItsChildren() throws Exception
  {
    Town oslo = town("Oslo");
    Owner ann = owner("Ann", oslo, 30), bob = owner("Bob", oslo, 40);
    pet("Rex", ann);
    pet("Tom", ann);
    pet("Kit", bob);
    bp.delete(ann);
    // The owner's two pets go with it, leaving the other owner's one pet, and 2 owners - 1 = 1.
    assertEquals(1, bp.count(Pet.class));
    assertEquals(1, bp.count(Owner.class));
  }

  /**
   * Collects names in list order so the assertion can compare plain strings.
   */
  static List<String> names(List<Pet> pets)
  {
    List<String> names = new java.util.Vector<String>();
    for (Pet p : pets)
      names.add(p.getName());
    return names;
  }
}
