/*
 * Extends the Struts controller configuration with the session attribute name that holds the
 * logged-in user and the login page path; the request processor reads both for its login check.
 */
package gardevex.struts;

import org.apache.struts.config.ControllerConfig;

public class RequestProcessorConfig extends ControllerConfig {

    private String loginPage;
    private String principalProperty;

    public String getLoginPage() {
        return loginPage;
    }

    public void setLoginPage(String loginPage) {
        this.loginPage = loginPage;
    }

    public String getPrincipalProperty() {
        return principalProperty;
    }

    public void setPrincipalProperty(String principalProperty) {
        this.principalProperty = principalProperty;
    }
}
