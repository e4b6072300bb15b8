package gardevex.bean;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Tests QueryAccumulator loading the children of several parents in one pass. The test gives the
 * goal class and its linking column, the adder name and the parents, then calls load() once.
 */
public class QueryAccumulatorTest extends BeanTables
{
  @Test
  public void childrenOfManyParentsInOneQuery() throws Exception
  {
    Town oslo = town("Oslo");
    Owner ann = owner("Ann", oslo, 30), bob = owner("Bob", oslo, 40), cy = owner("Cy", oslo, 50);
    pet("Rex", ann);
    pet("Tom", ann);
    pet("Kit", bob);
    QueryAccumulator qa = new QueryAccumulator();
    qa.setGoal(Pet.class, "owner_id");
    qa.setAdder("pet");
    qa.add(ann);
    qa.add(bob);
    // The third owner has no pets, and the test checks that its list stays empty.
    qa.add(cy);
    qa.load();
    assertEquals(2, ann.getPets().size());
    assertEquals("Kit", bob.getPets().get(0).getName());
    // Each loaded child points back at the same parent instance that was added.
    assertSame(bob, bob.getPets().get(0).getOwner());
    assertTrue(cy.getPets().isEmpty());
  }

  @Test
  public void childrenWithANullReference() throws Exception
  {
    Town oslo = town("Oslo"), lima = town("Lima");
    // Only this owner gets a home. The helper-made owner below keeps home_id null.
    Owner ann = new Owner("Ann", oslo);
    ann.setHome(lima);
    bp.incrementAndStore(ann);
    owner("Bob", oslo, 40);
    QueryAccumulator qa = new QueryAccumulator();
    qa.setGoal(Owner.class, "town_id");
    qa.setAdder("owner");
    qa.add(oslo);
    qa.add(lima);
    qa.load();
    // Both owners link to the first town through town_id. The home reference does not count, so
    // the second town gets no owners.
    assertEquals(2, oslo.getOwners().size());
    Owner first = oslo.getOwners().get(0), second = oslo.getOwners().get(1);
    Owner bob = first.getName().equals("Bob") ? first : second;
    assertNull(bob.getHome());
    // The referenced home town is loaded with its name, not only its id.
    assertEquals("Lima", (bob == first ? second : first).getHome().getName());
    assertTrue(lima.getOwners().isEmpty());
  }
}
