/*
 * Tiles request processor that stores the requested path as a request attribute and adds a login
 * check before the normal Struts role check. For mappings of the login-aware type, it reads the
 * session attribute name and the login page from the controller config. It redirects to the login
 * page when a required user is absent from the session. In every other case it defers to the
 * inherited role processing.
 */
package gardevex.struts;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.TilesRequestProcessor;

public class RequestProcessorImpl extends TilesRequestProcessor {


    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // defaultString turns a null part into an empty string, so servlet path "/edit.do" with no
        // path info gives "/edit.do" rather than "/edit.donull".
        String strutsPath = StringUtils.defaultString(request.getServletPath()) + StringUtils.defaultString(request.getPathInfo());
        request.setAttribute("strutsPath", strutsPath);
        super.process(request, response);
    }

    @Override
    protected boolean processRoles(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws IOException, ServletException {

        if(mapping instanceof ActionMappingImpl) {
            ActionMappingImpl mappingImpl = (ActionMappingImpl) mapping;
            // Assumes the module's controller config is the custom config class; any other class
            // makes this cast throw.
            RequestProcessorConfig configImpl = (RequestProcessorConfig) moduleConfig.getControllerConfig();

            String principalProperty = configImpl.getPrincipalProperty();
            String loginPage = configImpl.getLoginPage();

            // If there is no principal property or login page, this
            // functionality is turned off by default
            if (principalProperty != null && loginPage != null) {
                Object user = request.getSession().getAttribute(principalProperty);

                // If the principal object is missing and we are required to
                // be authenticated, send back to the login page
                if (mappingImpl.isLoginRequired() && user == null) {
                    // The login page is relative to the web application, so the context path is
                    // prefixed; returning false stops Struts from running the action.
                    response.sendRedirect(request.getContextPath() + loginPage);
                    return false;
                }
            }
        }

        return super.processRoles(request, response, mapping);
    }
}
