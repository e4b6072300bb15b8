/*
 * Checks that SpringFactory throws a RuntimeException when a bean is requested before init. After
 * init with a-context.xml, it serves the price bean.
 */
package gardevex.jsp;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpringFactoryTest
{
  @Test
  public void beansFromAContextFile()
  {
    try
    {
      SpringFactory.getInstance().getBean("price");
      fail();
    }
    catch (RuntimeException e)
    {
      assertEquals("Error retrieving service", e.getMessage());
    }
    SpringFactory.getInstance().init("a-context.xml");
    assertEquals("$4.25", SpringFactory.getInstance().getBean("price").toString());
  }
}
