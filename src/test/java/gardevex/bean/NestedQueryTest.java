package gardevex.bean;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import gardevex.Money;

/**
 * Tests NestedQuery loading a tree of beans from a root that has only its id set. The tree runs
 * root to Pet to Toy, or Town to Owner to Pet in the second test. The levels are added in order,
 * and skipped fields stay null.
 */
public class NestedQueryTest extends BeanTables
{
  @Test
  public void treeTwoLevelsDeep() throws Exception
  {
    Town oslo = town("Oslo");
    Owner ann = owner("Ann", oslo, 30), bob = owner("Bob", oslo, 40);
    Pet rex = pet("Rex", ann), tom = pet("Tom", ann);
    pet("Kit", bob);
    // Toy rows need hand-set ids: 50 and 51 go to the first pet and 52 to the second. Each name
    // uses the id after the increment, so the toy with id 50 is named toy51.
    int id = 50;
    for (Pet p : new Pet[] { rex, rex, tom })
    {
      Toy t = new Toy();
      t.setId(id++);
      t.setName("toy" + id);
      t.setPet(p);
      bp.store(t);
    }

    Owner root = new Owner();
    root.setId(ann.getId());
    NestedQuery nq = new NestedQuery(root);
    nq.addLevel(Pet.class, "pet");
    nq.addLevel(Toy.class, "toy");
    // Three toy rows hang under the first owner's pets (2 + 1). The third pet and its owner lie
    // outside the tree.
    assertEquals(3, nq.countRows());
    nq.skipFields(Toy.class, "name");
    nq.load();
    assertEquals(2, root.getPets().size());
    // The order of the loaded pets is not assumed, so the pet is picked by id.
    Pet first = root.getPets().get(0).getId() == rex.getId() ? root.getPets().get(0) : root.getPets().get(1);
    assertEquals("Rex", first.getName());
    assertEquals(2, first.getToys().size());
    // The skip set at the skipFields call leaves the toy's name null while the id still loads.
    assertEquals(50, first.getToys().get(0).getId());
    assertNull(first.getToys().get(0).getName());
  }

  @Test
  public void treeWithCustomFieldTypes() throws Exception
  {
    Town oslo = town("Oslo");
    Owner ann = new Owner("Ann", oslo);
    ann.setSalary(new Money(1234.56));
    ann.setTags(Arrays.asList("red", "blue"));
    bp.incrementAndStore(ann);
    pet("Rex", ann);

    Town root = new Town();
    root.setId(oslo.getId());
    NestedQuery nq = new NestedQuery(root);
    // The column linking an owner to its town is named here. The pet level below is given no
    // column.
    nq.addLevel(Owner.class, "owner", "town_id");
    nq.addLevel(Pet.class, "pet");
    nq.load();
    Owner read = root.getOwners().get(0);
    // Money and the tag collection survive the round trip from store to nested load.
    assertEquals("$1234.56", read.getSalary().toString());
    assertEquals(Arrays.asList("red", "blue"), read.getTags());
    assertEquals("Rex", read.getPets().get(0).getName());
  }
}
