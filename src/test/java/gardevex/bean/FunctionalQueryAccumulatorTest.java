package gardevex.bean;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Tests FunctionalQueryAccumulator loading the Town that each of several owners references through
 * town_id. Skipped fields stay null, and a second accumulator with no skips fills the name.
 */
public class FunctionalQueryAccumulatorTest extends BeanTables
{
  @Test
  public void referencedBeanOfManyBeansInOneQuery() throws Exception
  {
    Town oslo = town("Oslo"), lima = town("Lima");
    Owner ann = owner("Ann", oslo, 30), bob = owner("Bob", lima, 40);
    // The bare owners carry only an id, so any town they end up with comes from load().
    Owner annBare = new Owner(), bobBare = new Owner();
    annBare.setId(ann.getId());
    bobBare.setId(bob.getId());

    FunctionalQueryAccumulator fqa = new FunctionalQueryAccumulator();
    fqa.setField("town_id");
    // Loaded towns get their id but no name, as the null check below confirms.
    fqa.skipFields(Town.class, "name");
    fqa.add(annBare);
    fqa.add(bobBare);
    assertEquals(2, fqa.size());
    fqa.load();
    assertEquals(oslo.getId(), annBare.getTown().getId());
    assertEquals(lima.getId(), bobBare.getTown().getId());
    assertNull(bobBare.getTown().getName());

    FunctionalQueryAccumulator full = new FunctionalQueryAccumulator();
    full.setField("town_id");
    full.add(annBare);
    full.load();
    assertEquals("Oslo", annBare.getTown().getName());
  }
}
