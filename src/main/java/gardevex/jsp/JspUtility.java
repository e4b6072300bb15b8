package gardevex.jsp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;

/**
 * The JspUtility class is designed so that every JSP
 * can include an instance of this class at the page
 * level and utility information about each page can be
 * obtained in a JSP friendly format.
 */
public class JspUtility {

    ////////////////////////////////////////////////
    //               MEMBER VARIABLES             //
    ////////////////////////////////////////////////

    /**
     * The scheme of the current request.
     */
    private String _scheme = "http";

    /**
     * The base URL for the current request
     * (including context path) without the scheme.
     */
    private String _baseUrl = "";

    /**
     * The image URL for the current request.
     */
    private String _imageUrl = "images/";

    /**
     * The application path for the servlet context.
     */
    private String _appPath = "";

    /**
     * The initialization parameters of the servlet
     * context.
     */
    private ServletContext _servletContext = null;

    /**
     * Keeps a handle to the session.
     */
    private HttpSession _session = null;

    /**
     * Keeps a reference to the request.
     */
    private HttpServletRequest _request = null;

    ////////////////////////////////////////////////
    //                CONSTRUCTORS                //
    ////////////////////////////////////////////////

    /**
     * Constructs a new JspUtility with all member
     * variables empty.
     *
     * <p>{@link #init(PageContext)} or {@link #init(HttpServletRequest, ServletResponse, Servlet)}
     * must be called at some point before the object
     * is used or these member variables will be empty.
     */
    public JspUtility() {
    } //end no-arg constructor

    /**
     * Constructs a new JspUtility initialized with
     * the given page context.
     */
    public JspUtility(PageContext context) {
        // this() sets nothing; init fills every field from the page context.
        this();
        init(context);
    } //end PageContext constructor

    /**
     * Constructs a JspUtility from the given http servlet request
     */
    public JspUtility(HttpServletRequest request, ServletResponse response, Servlet servlet) {
        this();
        init(request,response,servlet);
    }

    ////////////////////////////////////////////////
    //                PUBLIC METHODS              //
    ////////////////////////////////////////////////

    /**
     * Initializes from the request alone, without a page context;
     * no image URL or application path is available afterwards.
     */
    private void init(HttpServletRequest request) {
        _scheme = request.getScheme();
        _baseUrl = "://" + request.getServerName();
        boolean defaultPort = (request.getServerPort()==80) && (_scheme.equals("http"));
        defaultPort = defaultPort || (request.getServerPort()==443) && (_scheme.equals("https"));
        if (!defaultPort) _baseUrl = _baseUrl + ":" + request.getServerPort();
        _baseUrl = _baseUrl + request.getContextPath() + "/";
        _request = request;
        // getSession() creates a session when there is none.
        _session = request.getSession();
        // Without a page context these stay null, so getImageUrl, getAppPath and the
        // init-parameter getters throw afterwards.
        _imageUrl = null;
        _appPath = null;
    } //end init

    /**
     * The static way to determine the appPath of a servlet context.
     */
    public static String getAppPath(ServletContext application) {
        // The result always ends with the platform separator unless it is empty.
        String appPath = application.getRealPath("/");
        if (appPath == null) return ""; // an unexpanded archive has no real path
        if (appPath.endsWith(File.separator)) return appPath;
        else return appPath + File.separator;
    } //end getAppPath


    /**
     * Regardless of whether you construct
     * this into an object using
     * the constructors or create it from a bean
     * definition, you must always initialize
     * it with the PageContext you have in your page
     * (or the request, response and servlet) to get all of
     * the methods to return the correct information.
     *
     * <p>Calling this method
     * will expose the images parameter in your application's
     * web.xml file.  If the context-param with name equal to "images"
     * is present then the image is accessible via {@link #getImageUrl}
     * <pre>
     * &lt;context-param&gt;
     *   &lt;param-name&gt;images&lt;/param-name&gt;
     *   &lt;param-value&gt;
     *      local.site.example=&gt;/appname/somedir,
     *      test.site.example=&gt;/appname/anotherdir,
     *      localhost:8080=&gt;/appname/localdir
     *   &lt;/param-value&gt;
     * &lt;/context-param&gt;
     * </pre>
     * In the example above, there are three choices of hostname (including optional port).
     * If the value contains no "=&gt;" at all, it is used as the image URL directly.</p><p>
     * In this way, you can map names to your
     * JspUtility bean using a single deployment descriptor.</p>
     *
     * <ul>
     * <li> local.site.example will map to /appname/somedir.
     * <li> test.site.example will map to /appname/anotherdir</li>
     * <li> localhost with port 8080 will map to /appname/localdir</li>
     * <li> anything else leaves the image URL unchanged</li>
     * </ul>
     */
    public void init(PageContext context) {
        _request = (HttpServletRequest)context.getRequest();
        _appPath = getAppPath(context.getServletContext());
        _scheme = _request.getScheme();
        _baseUrl = "://" + _request.getServerName();
        boolean defaultPort = (_request.getServerPort()==80) && (_scheme.equals("http"));
        defaultPort = defaultPort || (_request.getServerPort()==443) && (_scheme.equals("https"));
        if (!defaultPort) _baseUrl = _baseUrl + ":" + _request.getServerPort();
        _baseUrl = _baseUrl + _request.getContextPath() + "/";
        _session = _request.getSession();
        _servletContext = context.getServletContext();

        // This bit of code determines if we want to look to
        // the init-param for the imageUrl
        String images = context.getServletContext().getInitParameter("images");
        // Image settings are read only after the base URL fields are set, because setImageUrl
        // resolves a relative image directory against them.
        if (images != null) {
            // if there is no redirect then this has to follow
            if (images.indexOf("=>")==-1) { //if there is no redirection dir
                setImageUrl(images); //then assume the imageUrl is only choice
            }
            else { //there is at least one set of redirect dirs
                boolean found = false;
                // Only commas and spaces separate entries. The first entry matching this request
                // wins, and entries without "=>" are skipped. With no match the image URL keeps
                // its earlier value ("images/" on a fresh instance).
                StringTokenizer tok = new StringTokenizer(images, ", ");
                while ( !found && tok.hasMoreTokens() ) {
                    String entry = tok.nextToken();
                    if (entry.indexOf("=>") != -1) { //we have an act dir if this is for this page
                        String condition = entry.substring(0, entry.indexOf("=>"));
                        int port = -1;
                        int colon = condition.indexOf(":");
                        if (colon != -1) { //if we could have a port
                            try { //to parse it out
                                // "localhost:8080" becomes host "localhost" with port 8080. If the
                                // text after the colon is not a number, the whole condition, colon
                                // included, is compared with the server name.
                                port = Integer.parseInt(condition.substring(colon+1));
                                condition = condition.substring(0, colon);
                            } catch (NumberFormatException nfe) {
                            	;//didn't work, just revert back to original condition
                            } 
                        } //end if we had a colon

                                        
                        // The server name must match exactly, case included; port -1 means any
                        // port.
                        if ( (_request.getServerName().equals(condition))
                             && ((port==-1) || (_request.getServerPort() == port))
                             ) { //if we are running on that server
                            setImageUrl(entry.substring(entry.indexOf("=>")+2));
                            found = true;
                        } //end if supposed to use this dir
                    } //end if this was a redirect condition
                } //end while we have more token sets
            } //end else there are redirection dirs
        } //end if we have more images dirs
    } //end init


    /**
     * Initializes the core JSP properties from any HTTP Servlet.
     */
    public void init(HttpServletRequest request, ServletResponse response, Servlet servlet) {
        // Outside a JSP container there may be no default factory, so Jasper's implementation is
        // tried by reflection.
        JspFactory factory = JspFactory.getDefaultFactory(); // only defined for JSP servers
        if (factory ==null) { // if this was a JSP server we would already have a defined factory
            try {
                Class factoryImpl = Class.forName("org.apache.jasper.runtime.JspFactoryImpl"); // get the class
                factory = (JspFactory)factoryImpl.newInstance(); // instantiate it
            } catch (ClassNotFoundException e) {
                ;// jasper not available do nothing
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } 
        }// if active factory is defined
        // Any failure to get a factory falls back to the request-only init, which leaves the image
        // URL and app path unset.
        if (factory==null) {
            init(request); // just do an init without pagecontext
        }
        else {
            // The page context is created with a session, an 8192 byte buffer and auto flush.
            init(factory.getPageContext(servlet, request, response, "", true, 8192, true));
        }
    }



    public static PageContext getPageContext(ServletRequest request, ServletResponse response, Servlet servlet) {
        JspFactory factory = JspFactory.getDefaultFactory();
        if (factory==null) {
            try {
                Class factoryImpl = Class.forName("org.apache.jasper.runtime.JspFactoryImpl");
                factory = (JspFactory)factoryImpl.newInstance();
            } catch (ClassNotFoundException e) {
                // Only a missing Jasper class is reported here.
                throw new RuntimeException("Cannot get page context.  No default JspFactory could be found.");
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return factory.getPageContext(servlet, request, response, "", true, 8192, true);
    }



    /**
     * Normally, the JspUtility bean will determine the url from
     * the request or page context object.  In the composite object case,
     * this may not be possible, so you can define the base url for this
     * composite object.
     */
    public void setBaseUrl(String url) {
        // trim off the scheme and save for later
        int schemeEnd = url.indexOf("://");
        if (schemeEnd==-1) throw new IllegalArgumentException("A valid base url must have a scheme name followed by ://");
        _scheme = url.substring(0, schemeEnd);
        _baseUrl = url.substring(schemeEnd);
    }

    /**
     * For the same reason base url cannot be determined certain situations, app path
     * is not available either.
     */
    public void setAppPath(String s) {
        _appPath = s;
    }

    /**
     * Changes the image URL this instance of JspUtility is
     * returning for getImageUrl.
     *
     * <p>If the url begins with "/" or "http://" then it will
     * be used as specified.  Otherwise, it will be appended to
     * the current base URL.
     */
    public void setImageUrl(String url) {
        if (url.startsWith("/") || url.startsWith("http://")) _imageUrl = url;
        else _imageUrl = getBaseUrl() + url;
        if (!_imageUrl.endsWith("/")) _imageUrl = _imageUrl + "/";
    }

    /**
     * Gets the base URL for the current application server.  This
     * is the equivalent of:
     *
     * ((HttpServletRequest)pageContext.getRequest()).getScheme() +
     *                     "://" +                               +
     *                     request.getServerName()               +
     *                     (":" + request.getServerPort() ( if not default scheme port) +
     *                     request.getContextPath() + "/"
     * @return the base URL of the web application (with the
     * trailing "/").
     */
    public String getBaseUrl() {
        return _scheme + _baseUrl;
    }


    /**
     * Convenience method for getting the baseUrl
     * with the https scheme.
     */
    public String getSecureBaseUrl() {

        return "https" + _baseUrl;

    }


    /**
     * Convenience method for getting the baseUrl
     * with the http scheme.
     */
    public String getInsecureBaseUrl() {

        return "http" + _baseUrl;

    }

    /**
     * Gets the application path for the application server.
     * @return the application path
     */
    public String getAppPath() {
        // This is null only after the request-only init or setAppPath(null).
        if (_appPath==null) throw new IllegalStateException("Session has expired and no appPath information is available");
        return _appPath;
    }

    /**
     * Gets the base URL on the current application server for
     * images used with this application.  Example:
     *
     *    http://myserver.example/etc/images/
     *
     * @return the base URL for images on the web server with the
     *         trailing "/".
     */
    public String getImageUrl() {
        if (_imageUrl==null) throw new IllegalStateException("Session has expired and no imageUrl information is available");
        return _imageUrl;
    }

    /**
     * Gets the initialization parameter for the current application.
     * If no such parameter exists, null is returned.
     *
     * @param param the name of the initialization parameter to look up
     */
    public String getInitParameter(String param) {
        // The _appPath check comes first, so after the request-only init this throws instead of
        // returning null. A fresh instance that was never initialized has an empty _appPath and no
        // context, and returns null.
        if (_appPath==null) throw new IllegalStateException("Session has expired and no initParameter information is available");
        if (_servletContext==null) return null;
        else return _servletContext.getInitParameter(param);
    }

    /**
     * Returns all of the names of the initialization parameters 
     * for the current application, or null if no servlet
     * context is available.
     */
    public Enumeration getInitParameterNames() {
        if (_appPath==null) throw new IllegalStateException("Session has expired and no initParameter information is available");
        if (_servletContext==null) return null;
        else return _servletContext.getInitParameterNames();
    }

    public ServletContext getServletContext() {
        return _servletContext; // this is what it is called in page context
    }

    /**
     * Returns the session object associated with the
     * current request.
     *
     * @return the current session
     */
    public HttpSession getSession() {
        // This is null until an init has run.
        return _session;
    } //end getSession

    /**
     * Returns the servlet request object associated
     * with the current page.
     */
    public HttpServletRequest getRequest() {
        return _request;
    } //end getRequest

    //////////////////////////////////////////////////////////

    /**
     * Returns the baseUrl path associated with the current
     * servlet.  The baseUrl is the URL up to the path pointing
     * to the current web application's home directory. Unlike {@link #getBaseUrl} this
     * method is static, so there is no need to create an
     * instance of JspUtility to access this information.
     * 
     * <pre>
     * public void doGet(HttpServletRequest request,HttpServletResponse response)
     *   throws IOException, ServletException {
     *     String baseUrl = JspUtility.getBaseUrl(request);
     * }
     * <br>OR<br>
     * public void service(ServletRequest request,ServletResponse response)
     *    throws IOException, ServletException {
     *    String baseUrl = JspUtility.getBaseUrl(request);
     * }
     * </pre>
     *
     */
    /**
     * Returns true if the url is a path of this site or an absolute url naming
     * the request's server, false for an address on another site.
     */
    static boolean isOnThisSite(ServletRequest request, String url) {
        // A path with no scheme and no host belongs to this site, e.g. "/thanks.html". A leading
        // "//" is refused even when URI finds no host in it, e.g. an authority containing an
        // underscore. A host is compared case-insensitively and the port is ignored; text URI
        // cannot parse is refused.
        try {
            URI uri = new URI(url);
            if (uri.getHost() == null) return uri.getScheme() == null && !url.startsWith("//");
            return uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static String getBaseUrl(ServletRequest request) {
        String baseUrl = request.getScheme()
          + "://"
          + request.getServerName();
        boolean defaultPort = (request.getServerPort()==80)&&(request.getScheme().equals("http"));
        defaultPort = defaultPort || (request.getServerPort()==443)&&(request.getScheme().equals("https"));
        if (!defaultPort) baseUrl = baseUrl+":"+request.getServerPort();
        // Only an HTTP request has a context path; other requests get the bare server address.
        if (request instanceof HttpServletRequest) {
            baseUrl = baseUrl + ((HttpServletRequest)request).getContextPath();
        }
        return baseUrl + "/";
    } //end getBaseUrl


    public static String getPageName(HttpServletRequest request) {
        return getPageName(request, false);
    }

    /**
     * Returns the page name from the request formatted
     * as a UNIX path relative to the webapp's
     * root directory, for use in links back to the same page.
     *
     * <p> Note this method does not escape the page name
     * in any way.
     */
    public static String getPageName(HttpServletRequest request, boolean query) {

        // must handle struts pages since the servlet path is defined as the .do extension
        String name = (String)request.getAttribute("strutsPath");
        // A strutsPath attribute wins over the servlet path. The leading "/" is dropped: servlet
        // path "/shop" and path info "/item" give "shop/item".
        if (name==null) name = StringUtils.defaultString(request.getServletPath()) + StringUtils.defaultString(request.getPathInfo());
        if (name.length() > 0 && name.charAt(0)=='/') name = name.substring(1);
        if (query) {
            // Each parameter is written once with its first value, as "?a=1&b=2". URLEncoder
            // writes a space as "+".
            Enumeration params = request.getParameterNames();
            boolean amp = false; //don't start with amp
            while (params.hasMoreElements()) {
                String param = (String)params.nextElement();
                try {
                    name = name + (amp?"&":"?") + URLEncoder.encode(param, "UTF-8") + "=" +
                    URLEncoder.encode(request.getParameter(param), "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    ;// this is a fatal flaw in the JVM if this is not supported so we just ignore it and don't do this parameter
                }
                amp = true;
            }
        }
        return name;
    } //end getPageName
    

    public static void expireThisPage(HttpServletResponse response) {
        // addHeader is used rather than setHeader, so both Cache-Control lines are sent. HTTP
        // caches treat an Expires value that is not a date as already expired.
        response.addHeader("Expires", "-1");
        response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.addHeader("Pragma","no-cache");
        
    }

    /**
     * Produces a string with the current request parameters
     * listed in the form key = value separated by newlines.  If there
     * are no parameters, the string returned is "Request is empty".
     */
    public static String getRequestString(HttpServletRequest request) { 
        StringBuffer buf = new StringBuffer();
        Enumeration params = request.getParameterNames();
        while(params.hasMoreElements()) {
            String name = (String)params.nextElement();
            // Only the first value of each parameter is listed, without encoding.
            buf.append(name).append(" = ").append(request.getParameter(name)).append("\n");
        } //end for each parameter
        if (buf.length()==0) return "Request is empty";
        else return buf.toString();
    } //end getRequestString

    /**
     * A url formatted as a segmented part and query part:
     * <br> http://baseurl/pagename?query=string
     */
    public static String getUrl(HttpServletRequest request) {
    	// getBaseUrl ends in "/" and getPageName drops its leading one, so the two join with a
    	// single slash.
    	return getBaseUrl(request) + getPageName(request, true); 
    }
    
    
    ////////////////////////////////////////////////
    //                PACKAGE METHODS             //
    ////////////////////////////////////////////////

    void setScheme(String scheme) {
        // This changes only the scheme getBaseUrl returns; the host part is untouched.
        _scheme = scheme;
    }

} //end JspUtility
