/*
 * Builds a copy of a Struts forward whose path has one URL-encoded query parameter appended, and
 * leaves the given forward unchanged. On any exception, such as a null path or value, it logs the
 * error and returns the original forward.
 */
package gardevex.struts;

import java.net.URLEncoder;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;

public class StrutsUtil {
    private static Log log = LogFactory.getLog(StrutsUtil.class);

    public static ActionForward appendParameterToForward(ActionForward forward, String name, String value) {
        try {
            ActionForward newFwd = new ActionForward();
            PropertyUtils.copyProperties(newFwd, forward);
            String path = forward.getPath();
            // Add a "param=value" pair to the path
            path += path.indexOf("?") == -1 ? "?" : "&";
            path += name + "=" + URLEncoder.encode(value, "UTF-8");
            newFwd.setPath(path);
            return newFwd;
        } catch (Exception e) {
            log.error("Weird things happened while trying to append a parameter to an action forward:", e);
        }
        return forward;
    }
}
