package gardevex.jsp;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import gardevex.debug.InfiniteLoopDetector;

/**
 *
 * Your servlet should implement this class. You should not override doGet, doPost, or
 * other JSP methods, but instead:
 *
 * doInit() can optionally be implemented. If it is, it is called at the beginning of each HTTP call to
 * initialize anything for the HttpServletRequest. The value returned from this, if it is non-null,
 * is thrown as an MVCServletException.
 *
 * <p>For every "action" specified, the servlet will call the method handle###() with parameters
 * (HttpServletRequest, [HttpServletResponse]).  The "forward_url" must always be made.
 *
 * <p>WARNING: If using multipart/form-data in your form, you MUST make the first field "action".
 * The handler reads the fields after it from the MultipartFormData in the request attribute "multipart".
 *
 */
public abstract class MVCServlet extends HttpServlet
{
    /** ID for action field in HTML. */
    public static final String ACTION = "action";

    /** ID for forward_url field in HTML. */
    public static final String FORWARD = "forward_url";

    /** ID for errorpage field in HTML. */
    public static final String ERROR = "errorpage";

    /** This is the request attribute (unchangable mechanism) used to store the error. */
    static final private String RESULT = "error_result";

    /** This is the request attribute (unchangable mechanism, i.e., should never be
     * overridden) which causes the "request forward" to occur. */
    static final private String DISPATCH = "request_dispatcher_needed";

    /** Log. **/
    private static Log log = LogFactory.getLog(MVCServlet.class);

    /** The HttpServlet/HttpServletResponse are mapped with several convenient features
     * accessed via JspUtility. */
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Attached before any other step so doInit, the handlers and error pages can all reach it
        // through getJspInfo.
        JspUtility jspInfo = new JspUtility(request, response, this);
        request.setAttribute("jspinfo", jspInfo);      // Attach for derived class's ease (interface mode)

        String fwd = null;
        String error = null;
        try
        {
            // Get requested action
            String action = request.getParameter(ACTION);

            // Special support for multipart forms:
            if (request.getContentType() != null && request.getContentType().indexOf("multipart/form-data") != -1)
            {
                // Try to find the first field and if it is "action" then take it
                MultipartFormData mfd = new MultipartFormData(request);
                // A multipart body is not visible to getParameter, so an action found there came
                // from the query string and is rejected; the body's first field must be named
                // action, or the form is refused.
                if (action != null || !mfd.nextParameter() ||
                    !mfd.getParameterName().equals(ACTION))
                    throw new MVCServletException("Form error: multipart/form-data forms must have their first input field be action");
                // The rest of the multipart fields stay unread in mfd for the handler to consume
                // in order.
                action = mfd.getStringValue();
                request.setAttribute("multipart", mfd);  // the handler reads the other fields from it
            }

            // Validate "action"
            if (action == null || action.trim().equals(""))
                throw new MVCServletException("Form error: No action defined.");

            // Do initialization step
            String result = doInit(request);
            // The one-argument doInit runs first, then the two-argument one, then the handler; the
            // first non-null string stops the chain and becomes the error message.
            if (result == null) result = doInit(request, response);
            if (result == null) result = doHandling(request, response, action);
            if (result != null) throw new MVCServletException(result);

            // Now validate result!
            fwd = getForwardUrl(request); // Returns the forward_url parameter unless the servlet overrides it.
            // Checked only after the handler ran, because the handler may set or override the
            // forward url itself.
            if (fwd == null || fwd.trim().equals(""))
                throw new MVCServletException("A forward url must be given in the servlet or jsp form.");
            // A url that fails this check is treated like a missing one: the request ends in the
            // error path.
            if (!JspUtility.isOnThisSite(request, fwd))
                throw new MVCServletException("The forward url must be on this site.");
        }
        catch (MVCServletException e) { error = e.getMessage(); }
        catch (Exception e) { error = e.toString(); e.printStackTrace(); }

        // Make all cookies.  This must be done before sendRedirect is called!  Otherwise it doesn't appear
        // that they are applied.
        for (int i=0; i<getNumberOfCookies(request); i++)
            response.addCookie(getCookie(request, i));

        // Handle errors if they occured:
        if (error != null)
        {
            // On error, the error url replaces whatever forward url was found; an exception thrown
            // before that leaves fwd null.
            fwd = getErrorUrl(request);
            if (fwd == null || fwd.trim().equals("") || !JspUtility.isOnThisSite(request, fwd))    // Returns the errorpage parameter
            {
                // With no usable error url, an inline HTML page is written instead, so the request
                // never ends without a response.
                response.setContentType("text/html");    // unless servlet overrides
                PrintWriter out = response.getWriter();
                out.print(getErrorPage(error));
                out.flush();
                return;
            }
        }

    // boolean for whether forward is jsp-servlet style or not
        boolean relativeForward = !fwd.startsWith("http://") && !fwd.startsWith("https://")
                                   && fwd.charAt(0) != '/';

        // If rendering is done locally, that is, RequestDispater is used,
        if (request.getAttribute(DISPATCH) != null && request.getAttribute(DISPATCH).equals("true"))
        {
            // Check to see if this is relative
            String dfwd = fwd;
            // The dispatcher path here is given a leading slash, so "done.jsp" becomes
            // "/done.jsp".
            if (relativeForward) dfwd = "/" + fwd;

            // If in the servlet environment, use the requestDispatcher which supports relative names
            RequestDispatcher dispatcher = request.getRequestDispatcher(dfwd);
            if (dispatcher != null)
            {
                // A forward keeps the same request, so a request attribute is enough to carry the
                // error to the target page.
                if (error != null) request.setAttribute(RESULT, error);
                                   // Set result, which the servlet is responsible for seeing on
                                   // $fwd page.
                dispatcher.forward(request, response);
                return;
            }
            // No dispatcher available: fall through to a redirect, prepending the base url if relative.
        }
        // A redirect needs a full location, e.g. "done.jsp" becomes the base url followed by
        // "done.jsp".
        if (relativeForward) fwd = JspUtility.getBaseUrl(request) + fwd;
        // If fwd is an absolute location, use sendRedirect
        if (error != null) request.getSession().setAttribute(RESULT, error); // Set session, which the fwd page is responsible for seeing or its lost.
        // A redirect starts a new request, which is why the error above goes into the session
        // rather than the request.
        response.sendRedirect(fwd);
    }

    /** Calls the handle method matching the action. */
    private String doHandling(HttpServletRequest request, HttpServletResponse response, String action)
    {
        // First just pop off the first letter and capitalize it.
        String mname = "handle" + action.substring(0, 1).toUpperCase() +  action.substring(1);

        // Detect if this handle method has recently been called because of a bad forwarding loop.
        InfiniteLoopDetector infiniteLoopDetector = new InfiniteLoopDetector(getClass().getName() + ": " + mname, 1);

        // The finally block ends the loop detector on every exit path, whether the handler
        // returns, is missing or throws.
        try
        {
            // Now try to run the method
            try
            {
                // getMethod finds only public methods, so handlers must be public; the
                // request/response signature is tried before the request-only one.
                Method method = getClass().getMethod(mname, new Class[] {HttpServletRequest.class, HttpServletResponse.class});
                return (String)method.invoke(this, new Object[] { request, response });
            }
            catch (NoSuchMethodException e) { /* ok, just try with one param*/ }

            // try to run the one param
            Method method = getClass().getMethod(mname, new Class[] {HttpServletRequest.class});
            return (String)method.invoke(this, new Object[] { request });
        }
        catch (NoSuchMethodException e)
        {
            // Reached only when neither signature exists.
            return "Form error: Action " + action + " not recognized.";
        }
        catch (InvocationTargetException e)
        {
            // The handler's own exception is unwrapped so the log and the message show the real
            // cause, not the reflection wrapper.
            log.error("Error while running handler " + getClass().getName() + ": " + mname, e.getTargetException());

            // Check if the context has an error notification context parameter, meaning errors
            // are to be sent through ErrorNotification.
            if (getServletContext().getInitParameter("ErrorNotificationProperties") == null)
                return "Error while running handler for action " + action + ": " + e.getTargetException().toString();
            else // Send the notification, return resulting error
            {
                PageContext page = JspUtility.getPageContext(request, response, this);
                return ErrorNotification.send(page, e.getTargetException());
            }
        }
        catch (Exception e)
        {
            // This covers reflection access failures and a handler that returns something other
            // than a String.
            e.printStackTrace();
            return "Error while running handler for action " + action + ": " + e.toString();
        }
        finally
        {
            infiniteLoopDetector.end();
        }
    }

    /** Retrieves the JspUtility as linked during a request. */
    protected static JspUtility getJspInfo(HttpServletRequest request)
    { return (JspUtility)request.getAttribute("jspinfo"); }

    /** Returns true if the session contains an error. */
    static public boolean hasError(HttpServletRequest request)
    { return request.getSession().getAttribute(RESULT) != null; }

    /** Pops the result variable. */
    static public String popError(HttpServletRequest request)
    {
        // An absent error yields "", never null, so pages can print the result directly.
        if (request.getSession().getAttribute(RESULT) == null) return "";
        String result = (String)request.getSession().getAttribute(RESULT);
        request.getSession().removeAttribute(RESULT);
        return result;
    }

    /** Error stored in session attribute "error_result".  Returns the HTML to display
     * the error with the given style class. */
    static public String popError(HttpServletRequest request, String style)
    {
        // Checked first so that no empty paragraph is produced when there is no error.
        if (request.getSession().getAttribute(RESULT) == null) return "";
        return "<p class=\"" + style + "\">" + StringEscapeUtils.escapeHtml(popError(request)) + "</p>";
    }

    /** Stores the error in the session and redirects to the given page. */
    static public void forwardError(HttpServletRequest request, HttpServletResponse response,
                                    String page, String error) throws IOException
    {
        // The error waits in the session until a page calls popError on it.
        request.getSession().setAttribute(RESULT, error);
        response.sendRedirect(page);
    }

    /** Sets flag to override the forward_url. */
    public void override(HttpServletRequest request) { request.setAttribute("override", "true"); }

    /** Adds a cookie to be passed to a servlet (as opposed to .jsp page).
     * If the cookie has no path, it is set to the context path.
     */
    public void addCookie(HttpServletRequest request, Cookie cookie)
    {
        // A cookie without a path gets the context path, so the whole application receives it.
        if (cookie.getPath() == null) cookie.setPath(request.getContextPath());
        // The list must be a Vector, because getCookie(request, int) casts the same attribute to
        // Vector.
        List<Cookie> cookies = (List<Cookie>)request.getAttribute("cookies");
        if (cookies == null) { cookies = new Vector<Cookie>(); request.setAttribute("cookies", cookies); }
        cookies.add(cookie);
    }

    /** Gets a cookie from a servlet. */
    static public Cookie getCookie(HttpServletRequest request, String name)
    {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) return null;
        for (Cookie cookie : cookies)
          if (cookie.getName().equals(name)) return cookie;
        return null;
    }
    private int getNumberOfCookies(HttpServletRequest request)
    { List<Cookie> cookies = (List<Cookie>)request.getAttribute("cookies");
      return cookies == null ? 0 : cookies.size(); }
    private Cookie getCookie(HttpServletRequest request, int i)
    { Vector cookies = (Vector)request.getAttribute("cookies");
      // Out-of-range indexes return null instead of throwing.
      return cookies != null && i < cookies.size() ? (Cookie)cookies.elementAt(i) : null; }

    /** Sets the forward url to be used in a servlet. */
    protected void setForwardUrl(HttpServletRequest request, String fwd)
    { request.setAttribute(FORWARD, fwd); }

    /** Gets the forward url to be used in a servlet. */
    protected String getForwardUrl(HttpServletRequest request)
    {
        // A non-empty form parameter wins, unless the servlet also set the attribute and called
        // override; an empty parameter falls back to the attribute.
        if (request.getParameter(FORWARD) == null || request.getParameter(FORWARD).equals(""))
            return (String)request.getAttribute(FORWARD);
        else if (request.getAttribute(FORWARD) == null)
            return request.getParameter(FORWARD);
        else if (request.getAttribute("override") != null
                 && request.getAttribute("override").equals("true"))
            return (String)request.getAttribute(FORWARD); // servlet forward overrides
        else
            return request.getParameter(FORWARD);         // default is form method
    }

    /** Delegates to doGet(). */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET and POST go through the same dispatch.
        doGet(request, response);
    }

    /** Sets request attribute on request, also sets DISPATCH to true so the
     * RequestDispatcher is used. */
    protected void sendAttribute(HttpServletRequest request, String name, Object value)
    { request.setAttribute(name, value); request.setAttribute(DISPATCH, "true"); }

    /** Pushes variable into the session. */
    static public void pushValue(HttpServletRequest request, String name, Object value)
    { request.getSession().setAttribute(name, value); }

    /** Pops variable from the session. */
    static public Object popValue(HttpServletRequest request, String name)
    { Object o = request.getSession().getAttribute(name);
      // The value is removed as it is read, so a second pop returns null.
      request.getSession().removeAttribute(name); return o; }

    /** Sets the error page to be used in a servlet. */
    protected void setErrorUrl(HttpServletRequest request, String page)
    { request.setAttribute(ERROR, page); }

    /** Gets the error page to be used in a servlet if any.  If not, this
     * result is null. */
    protected String getErrorUrl(HttpServletRequest request)
    {
        // Same precedence as getForwardUrl, using the errorpage field and the same override flag.
        if (request.getParameter(ERROR) == null || request.getParameter(ERROR).equals(""))
            return (String)request.getAttribute(ERROR);
        else if (request.getAttribute(ERROR) == null)
            return request.getParameter(ERROR);
        else if (request.getAttribute("override") != null
                 && request.getAttribute("override").equals("true"))
            return (String)request.getAttribute(ERROR); // servlet forward overrides
        else
            return request.getParameter(ERROR);         // default is form method
    }

    /** Overridable method that gets called at the beginning of a URL call. Returns an error message,
     * or null to continue.
     */
    protected String doInit(HttpServletRequest request) { return null; }

    /** Overridable method that gets called at the beginning of a URL call. Returns an error message,
     * or null to continue.
     */
    protected String doInit(HttpServletRequest request, HttpServletResponse response) { return null; }

    // =============== INTERNALS
    private String getErrorPage(String error)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("<html><head><title>Error</title></head><body><h2>Error:</h2>");
        buf.append("An error occured while processing your request:<hr>");
        // Escaping comes before the newline replacement, so the inserted br tags stay markup while
        // the message text stays literal.
        error = StringEscapeUtils.escapeHtml(error);
        error = StringUtils.replace(error, "\n", "<br>\n");
        buf.append(error).append("<br><br>\nSee system log for details.");
        buf.append("</body></html>");

        return buf.toString();
    }
}
