package gardevex.jsp;

import javax.servlet.http.HttpServletRequest;

/** This interface is passed during menu generation.
 */
public interface MenuItemConditions
{
    /** Tells the menu whether the given condition is met by this HTTP call. */
    boolean meetsCondition(String condition, HttpServletRequest request);
}
