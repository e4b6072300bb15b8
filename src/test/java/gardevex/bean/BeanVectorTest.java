package gardevex.bean;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Tests BeanVector as a list of beans indexed by primary key. It covers lookup and removal by key
 * and the reload and delete of every bean the vector holds.
 */
public class BeanVectorTest extends BeanTables
{
  @Test
  public void keyedCollectionReloadAndDelete() throws Exception
  {
    Town oslo = town("Oslo");
    Owner ann = owner("Ann", oslo, 30), bob = owner("Bob", oslo, 40), cy = owner("Cy", oslo, 50);
    BeanVector<Owner> v = new BeanVector<Owner>();
    // An empty vector answers contains with false and indexOf with -1.
    assertFalse(v.contains(ann.getId()));
    assertEquals(-1, v.indexOf(ann.getId()));
    v = new BeanVector<Owner>(Arrays.asList(ann, bob));
    v.add(cy);
    assertSame(bob, v.getBeanByKey(bob.getId()));
    assertTrue(v.contains(cy.getId()));
    assertEquals(2, v.indexOf(cy.getId()));
    assertEquals(Arrays.asList(ann.getId(), bob.getId(), cy.getId()), v.getKeys());

    Owner bobCopy = new Owner();
    bobCopy.setId(bob.getId());
    // removeElement matches by key, not by instance, so a bare copy with only the id set removes
    // the stored owner.
    assertTrue(v.removeElement(bobCopy));
    assertFalse(v.contains(bob.getId()));
    assertEquals(2, v.size());

    Owner dee = owner("Dee", oslo, 60);
    v.add(dee);
    assertTrue(v.remove(dee));
    assertFalse(v.contains(dee.getId()));
    assertEquals(Arrays.asList(ann.getId(), cy.getId()), v.getKeys());

    // Ages are changed in the table behind the beans, so the assertion below passes only if
    // reloadAll reads the rows back into the held instances.
    db.executeUpdate("update Owner set age = 99");
    v.reloadAll();
    assertEquals(99, ann.getAge());
    v.deleteAll();
    // Four owners are stored, and deleteAll removes only the two still in the vector, so 4 - 2 = 2
    // rows remain.
    assertEquals(2, bp.count(Owner.class));
  }
}
