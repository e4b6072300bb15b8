package gardevex.struts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DispatchMethodAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        String action = null;
        try {
            action = BeanUtils.getProperty(mapping, "dispatchMethod");
        } catch (Throwable t) {} // mapping without a dispatchMethod property

        if (StringUtils.isNotEmpty(action)) {
            Method method = getMethod(action);
            Object args[] = {mapping, form, request, response};
            try {
                return (ActionForward) method.invoke(this, args);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof Exception) {
                    throw (Exception) t;
                }
                throw new Exception(t);
            }
        } else {
            return unspecified(mapping, form, request, response);
        }
    }

    /**
     * Called when no dispatchMethod property was specified.  The default
     * implementation throws NoSuchMethodException.
     */
    protected ActionForward unspecified(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        throw new NoSuchMethodException
                ("DispatchMethodAction called with no dispatchMethod, " +
                        "and no unspecified action exists");
    }


    /**
     * Inspect the class we're wrapping and return a Method object
     * that describes the specified method name.  This is used by the
     * execute() method above.
     *
     * @param name Name of the method to be dispatched to
     * @return {@link Method} object that describes the method.
     * @throws NoSuchMethodException if the requested method cannot be found
     */
    private Method getMethod(String name) throws NoSuchMethodException {

        Class types[] = {ActionMapping.class,
                ActionForm.class,
                HttpServletRequest.class,
                HttpServletResponse.class};
        return this.getClass().getMethod(name, types);
    }
}
