/*
 * Adds two per-action settings to a Struts action mapping: a login-required flag, which the
 * request processor checks, and a dispatch method name.
 */
package gardevex.struts;

import org.apache.struts.action.ActionMapping;

public class ActionMappingImpl extends ActionMapping {

    /**
     * Defaults to true, so an action needs a logged-in user unless it is set to false.
     */
    private boolean loginRequired = true;
    private String dispatchMethod = null;

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    public String getDispatchMethod() {
        return dispatchMethod;
    }

    public void setDispatchMethod(String dispatchMethod) {
        this.dispatchMethod = dispatchMethod;
    }
}
