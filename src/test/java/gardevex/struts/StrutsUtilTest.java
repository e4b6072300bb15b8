/*
 * appendParameterToForward returns a new forward whose path has the URL-encoded parameter
 * appended, and leaves the original unchanged. The copy keeps the name and the redirect flag, and
 * a second call joins with & because the path already has a query.
 */
package gardevex.struts;

import static org.junit.Assert.*;

import org.apache.struts.action.ActionForward;
import org.junit.Test;

public class StrutsUtilTest
{
  @Test
  public void parameterAppendedToACopyOfTheForward()
  {
    ActionForward fwd = new ActionForward("done", "/done.jsp", true);
    ActionForward first = StrutsUtil.appendParameterToForward(fwd, "msg", "Saved & done");
    // The space becomes + and & becomes %26.
    assertEquals("/done.jsp?msg=Saved+%26+done", first.getPath());
    assertEquals("/done.jsp", fwd.getPath());
    assertEquals("done", first.getName());
    assertTrue(first.getRedirect());
    assertEquals("/done.jsp?msg=Saved+%26+done&id=7", StrutsUtil.appendParameterToForward(first, "id", "7").getPath());
  }
}
