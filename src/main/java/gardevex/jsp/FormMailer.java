package gardevex.jsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import gardevex.FifoHashtable;
import gardevex.StringUtility;
import gardevex.Util;
import gardevex.mail.Email;
import gardevex.mail.MailException;
import gardevex.mail.MailServer;
import gardevex.mail.PlainText;

/**
 * <p>This servlet is useful when you are serving your web site
 * from a server which does not allow non-Perl CGIs or does not
 * allow you to install your own CGIs.
 *
 * <p>The FormMailer servlet will format all of the form information
 * nicely and mail it to the specified email address or send it
 * to you and then forward the client to any page.
 *
 * <p>To use the FormMailer, firstly install the servlet.jar jar file
 * in your webapp's WEB-INF/lib directory along with this library's JAR file and register the
 * servlet in your web.xml file.
 *
 * <p>Next place a form on a page and give the
 * form an action of "/servlet/FormMailer".  Notice here that the
 * URL doesn't start with a "/" in your HTML, it is assumed to be
 * relative to your base URI.  You can use either a leading "/" or no
 * "/" at all for the FormMailer servlet in your HTML.
 *
 * <p>At a minimum you will want to include an input field telling
 * the servlet where to forward the client to after the 
 * mail is sent.
 *
 * <pre>
 * &lt;form method="post" action="/servlet/FormMailer"&gt;
 *     &lt;input type=hidden name="_to" value="recipient@mail.example"&gt;
 *     &lt;input type=hidden name="_to_name" value="Recipient Name"&gt; \
 * &lt;-- optional
 *     &lt;input type=hidden name="_from" value="sender@mail.example"&gt;
 *     &lt;input type=hidden name="_from_name" value="Sender Name"&gt; \
 * &lt;-- optional
 *     &lt;input type=hidden name="_subject" value="Subject line of email"&gt; \
 * &lt;-- optional
 *     &lt;input type=hidden name="_forward" value="home.html"&gt;
 *     ... form elements ...
 * &lt;/form&gt;
 *
 * </pre>
 * 
 * <h3>FormMailer can be fully tuned with the configuration parameters below</h3>
 *
 * Field               | Scope      | Required?  | Value
 * ----                | -----      | ---------  | -----
 * _to                 | Hidden     | Mandatory  | To address email, one of the servlet's init-param recipients
 * _from               | Hidden     | Optional   | From address email
 * _to_name            | Hidden     | Optional   | To address name
 * _from_name          | Hidden     | Optional   | From address name
 * _forward            | Hidden     | Mandatory  | Where to send client
 * _subject            | Hidden     | Optional   | Subject line of email
 * _top_message        | Hidden     | Optional   | Message to prepend to email
 * _bottom_message     | Hidden     | Optional   | Message to append to email
 * _true_(form value)  | Hidden     | Optional   | Text to use for true values of radio buttons and checkboxes
 * _false_(form value) | Hidden     | Optional   | Text to use for false values of radio buttons and checkboxes
 * _alt_(form value)   | Hidden     | Optional   | Text to use before the form value
 * _order              | Hidden     | Optional   | Comma separated fields or group names giving the order in the email
 * _group_(field name) | Hidden     | Optional   | Comma separated field names to group as a single section of the email
 * _error              | Hidden     | Optional   | URL to forward to if and error occurs (defaults to value of _forward parameter)
 * _clientinfo         | Hidden     | Optional   | Append client address, host and HTTP headers to the e-mail message
 * _result             | Attribute  | N/A        | An error message describing any error that occurred
 *
 * <ul>
 * <li>To use this servlet, point your form "ACTION" attribute
 * to this servlet with the URL the servlet is configured at, i.e.
 * &lt;form ACTION="/servlet/FormMailer"&gt;.</li>
 * <li>You must place a hidden field "_forward" which contains the
 * URL to send client to after the email is sent.</li>
 * <li>If you specify a hidden field with a name of "_subject", the value
 * of this field will be the named of the email subject line.</li>
 * <li>If you specify a hidden field with a name of "_top_message"
 * and/or "_bottom_message" then this text will be added to the email.</li>
 * <li>You must use the hidden field "_order" if you want to 
 * define the location of the mail fields with respect to the _top_message and
 * _bottom_message fields.</li>
 * <li>If the form contains a radio button or a checkbox, you can
 * specify a hidden text field with the name "_true_" concatenated with
 * the radio button or checkbox name and the value will
 * be used if the radio button or checkbox is selected,<i>i.e.</i>
 * <pre>
 * &lt;input type=radio name="smoking" value="yes"&gt; Smoker.
 * &lt;input type=radio name="smoking" value="no"&gt; Non-Smoker.
 * &lt;input type=hidden name="_true_smoking" value="I smoke"&gt;
 * &lt;input type=hidden name="_false_smoking" value="I don't smoke"&gt;
 * </pre>
 * In the above example if the user checked the first radio button,
 * the labeled he would have seen will "Smoker." and the recipient of
 * the email would see "I smoke".  On the other hand if the user
 * had checked the second button, the labeled he would have seen
 * will "Non-Smoker." and the recipient of the email would see "I don't smoke".
 * </li>
 * <li>
 * To group a related set of form elements together with their own label in the e-mail, use ._group_.  Simply place a hidden input field named "_group_" + the value of your group name such as "_group_customerinfo"
 * with a comma separated list of the names of each form input in the group.  This allows you to give a label to an individual input
 * that is unique for a group.  For example:<br>
 * <pre>
 * &lt;input type=hidden name="_group_customerinfo" value="name,address,address2,city,state,zip" /&gt;
 * &lt;input type=hidden name="name" value="Customer Name" /&gt;
 * &lt;input type="text" name="name" value=""&gt;
 * &lt;input type=hidden name="address" value="Street Address" /&gt;
 * &lt;input type=text name="address" value="" /&gt;
 * &lt;input type=hidden name="address2" value="Floor Number" /&gt;
 * &lt;input type=text name="address2" value="" /&gt;
 * &lt;input type=hidden name="city" value="City Name" /&gt;
 * &lt;input type=text name="city" value="" /&gt;
 * &lt;input type=hidden name="state" value="State Name" /&gt;
 * &lt;input type=text name="state" value="" /&gt;
 * &lt;input type=hidden name="zip" value="Zip Code" /&gt;
 * &lt;input type=text name="zip" value="" /&gt;
 * </pre>
 * </li>
 * <li>A special field _to_name can be used to specify the name part
 * of the to address in the email.</li>
 * <li>A special field _from_name can be used to specify the name part
 * of the from address in the email.</li>
 * <li>Above and beyond email parameters fields, you can add arbitrary
 * fields and their value will be placed in the email message.</li>
 * <li>The mail goes through the web application's mail server, named in its
 * context params (see {@link MailServer#getInstance(javax.servlet.ServletContext)}),
 * and only to the addresses listed, separated by commas, in the servlet's
 * init-param <code>recipients</code>.</li>
 * <li>The field _to specifies the recipient of the email.  This
 * field is required and you only be listed once.  This is
 * the field specified in the TO: line of the mail message.</li>
 * <li>You can optionally use a field _from which will be used in 
 * the FROM mail header field.
 * <strong>Note that it MUST be a validly
 * formatted email address.<strong></li>
 * <li>If a form field is empty, it will not be listed in the email.</li>
 * <li>By default, the order of fields in the email will be the same
 * as the order that they appeared in the form with the following
 * exception.  All of the fields that are associated with a radio
 * button or checkbox (i.e. _false_ or _true_ fields) will be listed last.  
 * These fields can be explicitly placed in the email by referencing the radio button or checkbox 
 * name in the _order field (instead of using the *_true* hidden field).
 * <li>You can conditionally omit form fields from the email by placing
 * a hidden form field of the form _false_xxx with the name of the 
 * form elements that should be omitted following the _false_ part.
 * For instance, if you have a group of form elements of
 * select_month, select_day, select_year, and another control
 * text_comment and you ONLY want to send the comment when no
 * date is selected then you would use the following:
 * <pre>
 *   &lt;tr&gt;
 *      &lt;td&gt;Select a date or explain what date you want if none of the choices below is appropriate&lt;/td&gt;
 *      &lt;td&gt;
 *      &lt;input type=hidden name=_false_select_month value=select_month&gt;
 *      &lt;input type=hidden name=_false_select_day value=select_day&gt;
 *      &lt;input type=hidden name=_false_select_year value=select_year&gt;
 *      &lt;select_month&gt; ... &lt;/select_month&gt;
 *      &lt;select_day&gt; ... &lt;/select_date&gt;
 *      &lt;select_year&gt; ... &lt;/select_year&gt;
 *      &lt;input type=text_comment rows=4&gt;&lt;/input&gt;
 *      &lt;/td&gt;
 *   &lt;/tr&gt;
 * </pre>
 * with this form, if a user selects a month, day and year then only
 * those values will be included in the email, but if the user does
 * not select a month day and year then the comments will be in the
 * email, but the select_month, select_day and select_year will not be
 * included.</li>
 *  <li>You can control the email label used for a field by using the hidden _alt_(fieldname) tag.
 *  For example, the email message produced below:
 * <pre>
 *   &lt;input type="text" name="subscriber" value=""&gt;
 *   &lt;input type=hidden name="_alt_subscriber" value="Subscriber"&gt;
 *   &lt;input type="toggle" name="checkbox_html" value="checked"&gt;
 *   &lt;input type=hidden name="_alt_checkbox_html" value="Subscribe to Daily Newsletter?"&gt;
 *   &lt;input type="checkbox" name="pdf" value="checked"&gt;
 *   &lt;input type=hidden name="_alt_pdf" value="PDF ( Acrobat Reader ) format"&gt;
 * </pre>
 * Would send an email similar to this:
 * <pre>
 *   Subscriber: Some One
 *   Subscribe to Daily Newsletter?: Yes
 *   PDF ( Acrobat Reader ) format
 *</pre>
 * </li
 * <li>FormMailer namespace is independent of any other servlet, filter or JSP and namespace collisions are very unlikely</li>
 * <li>This servlet was developed to be used with HTML forms only.  If you wish to use it for some other kind of generated HTML, you can but it is less clear how to do that.  You should really understand how HTTP works before attempting to use this servlet for something other than HTML forms.</li>
 * <li>If you put a field named <code>_error</code> in your form, then if a error occur while FormMailer is sending your e-mail, then the browser will be forwarded to the location associated with error.</li>
 * <li>If you put a field <code>_clientinfo</code> in your form, then a section header will be added to the e-mail with text of <pre>----Client Information---</pre> then followed by the client's IP address, the client's remote host name (if available) and the value of all HTTP headers from the client.</li>
 * </ul>
 */

public class FormMailer extends HttpServlet {

    /////////////////////////////////////////////////
    //             PUBLIC CONSTANTS                //
    /////////////////////////////////////////////////

    /**
     * Specifies the html form field name that defines some initial
     * text to be appended to the start of the mail message body.
     */
    public static final String TOP_MESSAGE = "_top_message";


    /**
     * Specifies the html form field name that defines some final
     * text to be appended to the end if the mail message body.
     */
    public static final String BOTTOM_MESSAGE = "_bottom_message";

    /**
     * Specifies the name a form field that contains the key 
     * name to be modified to take a hidden field with the same
     * name and the alternate text to be used in place of the key
     * name is written when the field is not blank.
     */
    public static final String ALTERNATE = "_alt_";

    /**
     * The value prefix for alternate text to include when a
     * field has a true value.
     */
    public static final String TRUE = "_true_";

    /**
     * The value prefix for alternate text to include when a
     * field has a false value.
     */
    public static final String FALSE = "_false_";
    
    /**
     * The value prefix specifying a list of form inputs to group together in the e-mail
     */
     public static final String GROUP = "_group_";

    /**
     * Specifies the list of keys that order list when sending
     * the email.
     */
    public static final String ORDER = "_order";


    /**
     * Specifies the hidden field name of the recipient email 
     * address.
     */
    public static final String TO = "_to";


    /**
     * Specifies the hidden field name of the recipient email 
     * name part of the address.
     */
    public static final String TO_NAME = "_to_name";


    /** 
     * Specifies the hidden field name of the sender email 
     * address.
     */
    public static final String FROM = "_from";


    /**
     * Specifies the hidden field name of the sender email 
     * name part of address.
     */
    public static final String FROM_NAME = "_from_name";


    /**
     * Specifies the hidden field name of the mai
     * subject line.
     */
    public static final String SUBJECT = "_subject";

    /**
     * The hidden field name that once gave the
     * host name of the SMTP server; it is not read.
     */
    public static final String SERVER = "_server";


    /**
     * The hidden field name that once gave the
     * user name for SMTP authentication; it is not read.
     */
    public static final String USERNAME = "_username";


    /**
     * The hidden field name that once gave the
     * password for SMTP authentication; it is not read.
     */
    public static final String PASSWORD = "_password";

    /**
     * Specifies the hidden field name of the flag to append client information to the mail message
     */
    public static final String CLIENTINFO = "_clientinfo";

    /**
     * Specifies the hidden field name of the
     * URL to forward the client to upon success.
     */
    public static final String FORWARD = "_forward";
    
    /**
     * Specifies the hidden field name of the
     * URL to forward the client to upon error.
     */
    public static final String ERROR = "_error";

    /**
     * Specifies the request attribute name that
     * contains the error message if sending failed.
     */
    public static final String RESULT = "_result";

    /**
     * Specifies the string value for a successful send.
     */
    public static final String OK = "ok";

    /**
     * Specifies the value that can be place in FORWARD
     * to indicate that a clear pixel image should be
     * returned instead of of redirecting.
     */
    public static final String IMAGE = "_image";

    /**
     * The clear pixel image in GIF format.
     */
    public static final byte[] CLEAR_PIXEL_IMAGE = 
      {71,73,70,56,57,97,1,0,1,0,-128,0,0,-1,-1,-1,
       0,0,0,33,-7,4,1,0,0,0,0,44,0,0,0,0,1,0,
       1,0,0,2,2,68,1,0,59};

    ///////////////////////////////////////////////////////
    //                PRIVATE CONSTANTS                  //
    ///////////////////////////////////////////////////////

    private final static String REPL_TAG = "%%";

    /**
     * Constructs a new mail servlet with all class variables
     * set to the default values.
     */
    public FormMailer() {

    } //end no-arg constructor

    /**
     * Handles a POST style HTML form request as a mail
     * generation request.
     */
    public void doPost(HttpServletRequest request, 
                       HttpServletResponse response)
        throws IOException, ServletException {
        // POST and GET are handled alike. The container supplies form fields through getParameter
        // either way; multipart bodies are the exception and are handled below.
        doGet(request, response);
    } //end doPost

    /**
     * Handles a GET style HTML form request as a mail
     * generation request.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        // ------------ PARSE MULTIPART REQUEST FIRST ------------- //

        if (request.getContentType() != null) {
            // The servlet API only turns application/x-www-form-urlencoded bodies into parameters.
            // Multipart fields are therefore parsed here into request attributes, which
            // getParameter falls back to.
            if (request.getContentType().indexOf("multipart/form-data") != -1) {
                try {
                    parseMultipartRequest(request);
                } catch (IllegalStateException ise) {
                    // Any parse failure ends the request before a mail is built or a forward is
                    // made.
                    throw new ServletException("Error while parsing the multipart request.", ise);
                } //end try/catch
            } //end if we got a multipart request
        } //end if we had a content type

        // --------------- GENERATE EMAIL MESSAGE ------------------ //

        // Begin the message
        StringBuffer buf = new StringBuffer();

        // Append any text to be placed at top of mail
        buf.append(getParameter(TOP_MESSAGE, request) == null ? "" : 
                   getParameter(TOP_MESSAGE, request)).append("\n\n");

        // Get each of the form field parameters
        Enumeration params = getParameterNames(request);

        // Store in hash and process _false_ etc
        FifoHashtable<String,String> lines = new FifoHashtable<String,String>();
        // Names come from both parameters and attributes, so one name can appear twice; put then
        // overwrites the same key with the same text. Attributes that are not Strings read as null
        // and are skipped as empty.
        while (params.hasMoreElements()) {
            String param = (String)params.nextElement();

            // Skip those that should be ignored
            // or are empty
            if (param.startsWith("_")
                || getParameter(param, request) == null
                || getParameter(param, request).equals("")) {

                // Place this in the hash of field names but only if
                // it completely specifies a field name (i.e. the 
                // value is null)
                if (param.startsWith(FALSE)) {
                    // The _false_ text stands in for a field that was not sent at all, as happens
                    // with an unchecked checkbox. Example: _false_pdf="No PDF" with no pdf field
                    // adds the line "No PDF" under key pdf. A pdf field sent empty gets no line
                    // from either branch.
                    String fparam = param.substring(FALSE.length());
                    if (getParameter(fparam, request) == null) {
                        lines.put(fparam, getParameter(param, request));
                    } //end if there is no parameter with name of value of hidden field
                } //end if this might be a field name
                // Control fields starting with "_" never become lines themselves.
                continue;
            } //end if we don't care about this one
                                    
            // A selected radio button or checkbox sends its value; "false" or "no" is one not selected
            boolean selected = !getParameter(param, request).equalsIgnoreCase("false")
                && !getParameter(param, request).equalsIgnoreCase("no");

            // If we have a TRUE param and the option is selected
            if ((getParameter(TRUE + param, request) != null) && selected) {
                // TRUE is checked before FALSE. A field whose value is anything but "false" or
                // "no" (in any case) counts as selected, and its _true_ text replaces the whole
                // line with no name label.
                lines.put(param, getParameter(TRUE + param, request));
            } //end if we have a TRUE already set
            else if ((getParameter(FALSE + param, request) != null) && !selected) { 
                // Only a value of "false" or "no" uses the _false_ text. A field that is not
                // selected, has _true_ text and has no _false_ text falls through to the _alt_ or
                // plain form.
                lines.put(param, getParameter(FALSE + param, request));
            } //end if we have a FALSE and no TRUE value set
            else if (getParameter(ALTERNATE + param, request) != null) {
                // If there is a %% we will replace
                if (getParameter(ALTERNATE + param, request).indexOf(REPL_TAG) > -1) {
                    // Every %% in the _alt_ text is replaced by the value, e.g. _alt_age="Age: %%
                    // years" with age=30 gives "Age: 30 years".
                    String alt = getParameter(ALTERNATE + param, request);
                    alt = StringUtils.replace(alt, 
                                              REPL_TAG, 
                                              getParameter(param, request));
                    lines.put(param, alt);
                } //end if we need to replace
                else {
                    // Without %% the _alt_ text is used as a label, e.g. _alt_age="Age" gives
                    // "Age: 30".
                    lines.put(param, 
                              getParameter(ALTERNATE + param, request) + ": " + 
                              getParameter(param, request)); 
                } //end else catch remaining text alternates
            } //end  else there were no value specified yet
            else {
                // Otherwise, the line is written as name: value
                lines.put(param, param + ": " + getParameter(param, request)); 
            } //end else this is just a plain text field

        } //end while there are more params
        
        
        // Groups are built in a second pass because they take finished lines out of the table, so
        // every line must exist first.
        params = getParameterNames(request); //reset the iterator
        // now look for group directive to handle
        FifoHashtable<String,String> groups = new FifoHashtable<String,String>();
        while (params.hasMoreElements()) {
        	String param = (String)params.nextElement();
        	if (param.startsWith(GROUP)) {
        		// The field _group_customerinfo names the group "customerinfo", which _order can
        		// refer to.
        		String group = param.substring(GROUP.length());
        		StringBuffer members = new StringBuffer();
        		// Members are split on commas and spaces. A member with no line (absent or empty)
        		// is skipped. A field listed in two groups goes only to the first group read,
        		// since it is removed on use.
        		StringTokenizer tok = new StringTokenizer(getParameter(param,request), ", ");
        		while (tok.hasMoreTokens()) {
        			String val = tok.nextToken();
        			if (lines.get(val)!=null) {
        				members.append(lines.get(val)).append("\n");
        				lines.remove(val);
        			}
        		}
        		// A group whose members were all skipped still stores an empty entry, so it still
        		// prints a blank line.
        		groups.put(group, members.toString());        		
        	}
        }
        

        // using ORDER parameter, write pairs
        if (getParameter(ORDER, request) != null) {
            // A token naming a group takes precedence over a field of the same name. Each entry is
            // removed after use, so a repeated token prints once and nothing written here is
            // written again below. Unknown tokens are ignored.
            StringTokenizer tok = 
              new StringTokenizer(getParameter(ORDER, request), ", ");
            while (tok.hasMoreTokens()) {
                String param = tok.nextToken();
                if (groups.containsKey(param)) {
                	// Each group member already ends in "\n", so this closes the group with a
                	// blank line. Single lines get "\n\n" to keep the same spacing.
                	buf.append(groups.get(param)).append("\n");
                	groups.remove(param);
                } else if (lines.containsKey(param)) {
                    buf.append(lines.get(param)).append("\n\n");
                    lines.remove(param);
                } //end if this is a valid parameter
                
            } //end for each parameter
        } //end if we found an ORDER
        
        
        // Now write the remaining groups in the order they were added
        params = groups.keys(); //reuse the enum variable
        // Groups not named in _order come before any ungrouped line not named there.
        while (params.hasMoreElements()) {
        	buf.append(groups.get(params.nextElement())).append("\n");
        }
        

        // Now write the remaining lines in the order they were added
        params = lines.keys(); //reuse the enum variable
        while (params.hasMoreElements()) {
            buf.append(lines.get(params.nextElement())).append("\n\n");
        } //end for all remaning params

        // Append any text to be placed at bottom of mail
        buf.append(getParameter(BOTTOM_MESSAGE, request) == null ? "" : 
                   getParameter(BOTTOM_MESSAGE, request));
        
        // Cache this while we know its still defined (if the send fails we might overwrite it)
        String fwd = getParameter(FORWARD, request);
        
        // Any _clientinfo value, even an empty one, turns this on. The section goes after the
        // bottom message.
        if (getParameter(CLIENTINFO, request)!=null) {
        	buf.append("----Client Information---\n");
        	buf.append("Remote Address: ").append(request.getRemoteAddr()).append("\n");
        	buf.append("Remote Host: ").append(request.getRemoteHost()).append("\n");
        	Enumeration headers = request.getHeaderNames();
        	while (headers.hasMoreElements()) {
        		String header = (String)headers.nextElement();
        		// getHeader gives only the first value of a repeated header.
        		buf.append(header).append(": ").append(request.getHeader(header)).append("\n");
        	}
        }

        // ----------- SEND THE EMAIL MESSAGE ---------------- //

        try {
            // The application's own mail server, and only to the recipients it lists
            MailServer server = MailServer.getInstance(getServletContext());
            // The _to value must equal one of the comma or space separated entries of this
            // init-param; without the init-param every send is refused. The refusal is thrown so
            // it reaches the same catch as a failed send.
            String recipients = getInitParameter("recipients");
            if (recipients == null || !Util.tokenize(recipients, ", ").contains(getParameter(TO, request)))
                throw new MailException("The recipient " + getParameter(TO, request) + " is not in the init-param recipients");

            // InternetAddress throws on a malformed address or an unusable name. Those failures
            // land in the catch below like any send error.
            Email mail = new Email();
            if (getParameter(TO_NAME, request) != null) {
                mail.addTo(new InternetAddress(getParameter(TO, request),
                                               getParameter(TO_NAME, request)));
            } //end if a person name was specified
            else {
                mail.addTo(new InternetAddress(getParameter(TO, request)));
            } //end else just use to address

            // A From address is set only when _from or _from_name is given.
            if (getParameter(FROM_NAME, request) != null) {
                mail.addFrom(new InternetAddress(getParameter(FROM, request),
                                                 getParameter(FROM_NAME, request)));
            } //end if a person name was specified
            else if (getParameter(FROM, request) != null) {
                mail.addFrom(new InternetAddress(getParameter(FROM, request)));
            } //end else just use from address, if any

            if (getParameter(SUBJECT, request) != null) {
                mail.setSubject(getParameter(SUBJECT, request));
            } //end if subject was specified

            mail.setContent(new PlainText(buf.toString()));

            server.send(mail);
        } //end try block
        catch (Exception e) {
            // Every failure, the recipient check included, is recorded as text in _result and the
            // client is still forwarded, so the target page can report it. No _result is set on
            // success.
            request.setAttribute(RESULT, e.toString());
            // If we haven't been told not to forward, then we change the forwarding to a specific error page
            // if that specific page is defined
            if (!fwd.equals(IMAGE) && getParameter(ERROR, request)!=null) fwd = getParameter(ERROR, request);
        } //end catch block



        // This little bit of code is to deal with the user
        // if he/she has requested an image back instead
        // of forwarding
        if (fwd.equals(IMAGE)) {
            // With _forward=_image a one pixel GIF is returned instead of forwarding, so the call
            // works where an image is expected. _error is not used in this mode.
            response.setContentType("image/gif");
            response.getOutputStream().write(CLEAR_PIXEL_IMAGE);
            response.getOutputStream().close();
        } //end if not forwarding
        else {
        	// if the URI doesn't start with http:// or https:// or /<path>, then we have to make it do
        	if (!fwd.startsWith("http://") && !fwd.startsWith("https://") && fwd.charAt(0)!='/') {
        		// they forgot the slash... add it
        		fwd = "/" + fwd;
        	} //end if we forgot the slash

            // Only this site: an absolute address on this server is redirected to (a dispatcher
            // cannot forward there), a path is forwarded to unless it is under WEB-INF or META-INF
            String path = JspUtility.isOnThisSite(request, fwd) ? URI.create(fwd).normalize().getPath().toUpperCase() : null;
            // A name without a leading "/" has just been given one. The path is normalized before
            // the check, which removes dot segments, and upper-cased, which makes the match
            // case-insensitive: "/a/../web-inf/x.jsp" becomes "/WEB-INF/X.JSP" and is refused.
            // Addresses on other sites, and text URI cannot parse, give a null path and a 403.
            // URI.create only sees strings isOnThisSite already parsed, so it does not throw here.
            if (path == null || path.startsWith("/WEB-INF") || path.startsWith("/META-INF")) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            else if (fwd.startsWith("http://") || fwd.startsWith("https://")) {
                // A dispatcher only takes paths, so an absolute address naming this server is
                // redirected instead. The client then makes a new request, and _result does not
                // travel with it.
                response.sendRedirect(fwd);
            }
            else {
                // Forward to the appropriate location
                RequestDispatcher dispatcher = request.getRequestDispatcher(fwd);
                // A forward keeps this request, so the target sees the form fields and _result. A
                // path starting with "/" is resolved against the context root, so "home.html" is
                // read as "/home.html".
                dispatcher.forward(request, response);
            }
        } //end else forwarding
            

    } //end doGet

    /**
     * Reads a mutliport form post and parses it, putting the 
     * field values into the request object.
     */
    private void parseMultipartRequest(HttpServletRequest request) 
        throws IllegalStateException, 
               IOException, 
               ServletException {

        // By specification, we get the boundary like this:
        String boundary = "--" + request.getContentType()
          .substring(request.getContentType().indexOf("boundary=")
                     + 9);
        // The delimiter is "--" plus everything after "boundary=" in the content type, e.g.
        // boundary=XYZ gives "--XYZ".
        ServletInputStream instream = request.getInputStream();
        ByteArrayOutputStream barray = new ByteArrayOutputStream();
        int ch;
        StringBuffer buf = new StringBuffer();
        // The whole body is held in memory twice: as bytes, and as a string with one char per
        // byte. That one-to-one mapping is what lets string offsets from mime index into bytes
        // below.
        while ((ch = instream.read()) != -1) {
            barray.write(ch);
            buf.append((char)ch);
        } //end while there is more incoming
        byte bytes[] = barray.toByteArray();
        StringUtility mime = new StringUtility(buf.toString());
        mime.startPointer();
        boolean parseon = true;
        String btest = mime.readln();
        // The body must open with the delimiter line, or the request is rejected.
        if ( !btest.equals(boundary) ) {
            throw new ServletException("Error: no boundary in multipart request.");
        } //end if there is no boundary defined
        while (parseon) {
            String mimeline = mime.readln();
            // The part's name and optional filename are read from its first line, the
            // Content-Disposition header.
            String varname = StringUtils.substringBetween(mimeline, "name=\"", "\"");
            String filename = StringUtils.substringBetween(mimeline, 
                                                           "filename=\"", 
                                                           "\"");
            if (filename != null) {
                // Only the last path segment is kept, cut after whichever of "\" or "/" comes
                // last: "C:\docs\a.txt" and "dir/a.txt" both give "a.txt".
                int lastSlash = filename.lastIndexOf("\\");
                if (filename.lastIndexOf("/") > lastSlash) 
                  lastSlash = filename.lastIndexOf("/");
                if (lastSlash != -1)
                  filename = filename.substring(lastSlash+1);
            } //end if a filename has been specified
            
            // Remaining headers are skipped up to the blank line; null stops the loop at the end
            // of input.
            String header = mime.readln();
            while ( (null != header) && (!header.equals("")) ) {
                header = mime.readln();
            } //end loop skipping over headers

            // startbin is the offset of the first content byte of the part.
            int startbin = mime.getPointer();
            String varval = mime.readUntil("\n" + boundary);
            // With the pointer just past the delimiter, this steps back over the delimiter and the
            // "\n" before it. It then steps over a "\r", so the CRLF is not part of the content.
            // Example: content "abc" at offset 100 followed by "\r\n--XYZ" leaves the pointer at
            // 110; 110-5-1 = 104, back one to 103, giving 3 bytes.
            int endbin = mime.getPointer() - boundary.length()-1;
            if (bytes[endbin-1] == (byte)'\r')
              endbin--;
            byte ba[] = new byte[endbin - startbin];
            for (int i=0; i<(endbin - startbin); i++) {
                ba[i] = bytes[startbin + i];
            } //end for each byte to write
            // The raw bytes are kept under name-binary for uploads. varval holds one char per
            // byte, so non-ASCII text is not decoded into characters.
            request.setAttribute(varname + "-binary", ba);
            if (varval.endsWith("\r")) 
              varval = varval.substring(0, varval.length()-1);
            // A delimiter followed by "--" closes the body. Otherwise the rest of the delimiter
            // line is consumed before the next part.
            if (mime.peek(2).equals("--")) 
              parseon = false;
            else 
              mime.readln();
            // Parts become String attributes, which getParameter reads as form fields. The
            // -filename attribute is a String too, so it also appears in the email; the byte[]
            // -binary attribute does not.
            request.setAttribute(varname, varval);
            if (filename != null)
              request.setAttribute(varname + "-filename", filename);
        } //end while we have more parts

    } //end parseMultipartRequest

    /**
     * Get a collection of parameter name that correspond to both
     * parameters of the servlet 
     * <strong>and</strong> any of the request's attributes that
     * may have been set locally.
     */
    private Enumeration<String> getParameterNames(HttpServletRequest request) {
        // Parameters come first, then attributes; a name present in both is listed twice.
        List<String> names = new Vector<String>();
        Enumeration<String> paramnames = request.getParameterNames();
        while (paramnames.hasMoreElements()) 
          names.add(paramnames.nextElement());
        Enumeration attnames = request.getAttributeNames();
        while (attnames.hasMoreElements()) {
            String name = (String)attnames.nextElement();
            names.add(name);
        } //end while we have more attribute names
        return Collections.enumeration(names);
    } //end getParameterNames

    /**
     * Convenience method that will check servlet parameters
     * first.  If not present then it will check the request's 
     * attributes and return that value if it is a String.
     */
    private String getParameter(String param, HttpServletRequest request) {
        // A real parameter wins over an attribute of the same name. Attributes of other types read
        // as null, as if absent.
        if (request.getParameter(param) != null) return request.getParameter(param);
        Object value = request.getAttribute(param);
        return (value instanceof String) ? (String)value : null;
    } //end getParameter

} //end FormMailer class
