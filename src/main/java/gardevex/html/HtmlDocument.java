package gardevex.html;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

import gardevex.io.FileUtility;

/**
 * <p>The HtmlDocument class represents an entire HTML document. An HTML document is not just an HTML tag element.
 * Therefore, it requires separate functionality from the HtmlTag class. However, much of the functionality of the
 * HtmlDocument is similar enough to the parsing, searching, and traversing functionality of the HtmlTag for it to be
 * useful to factor out the common functionality and have both classes inherit from this common class
 * (HtmlParent).</p>
 */
public class HtmlDocument extends HtmlParent
{
    /**
     * Lowercased name of the open script or pre tag whose content is read as raw text up to its
     * closing tag; null outside such a block.
     */
    private String _noInnerTags = null;
    /**
     * Raw text of each "<!" declaration in document order, including the whitespace that followed
     * it. toString writes these before any element.
     */
    private List<String> _properties =
            new Vector<>();

    /**
     * Only the four characters in WHITESPACE count as whitespace here; form feeds and non-breaking
     * spaces are treated as content.
     */
    private static final Collection<Character> whitespace =
            new HashSet<>();
    private static final String WHITESPACE = " \r\n\t";

    static
    {
        for (int i = 0; i < WHITESPACE.length(); i++)
        {
            whitespace.add(WHITESPACE.charAt(i));
        }
    }

    /**
     * Constructs an HtmlDocument that represents a blank document with no content.
     */
    public HtmlDocument()
    {
    }

    /**
     * Constructs an HtmlDocument from the specified file. If the file does not form a valid HTML document, then no
     * error is generated, but the resulting tree structure probably will not match the expected HTML document structure.
     * @param f file containing the HTML text to build the document with.
     * @throws IOException if the file has a problem being read.
     */
    public HtmlDocument(File f) throws IOException
    {
        this(FileUtility.loadText(f.toString()));
    }

    /**
     * Construct an HtmlDocument from the specified HTML text. If the text does not form a valid HTML document, then
     * no error is generated, but the resulting tree structure probably will not match the expected HTML document
     * structure.
     * @param html the HTML text to parse and build the document tree with.
     */
    public HtmlDocument(String html)
    {
        parse(html);
    }

    /**
     * Constructs an HtmlDocument from the specified URL by performing an HTTP GET or POST request depending upon
     * whether or not a parameters table is supplied. If it is null, then a GET request is used, otherwise a POST
     * request is used.
     * @throws IOException if the request fails.
     */
    public HtmlDocument(String url, Hashtable params) throws IOException
    {
        // A null table selects GET. Any table, even an empty one, selects POST with one form
        // parameter per entry. Keys and values are cast to String, so other types raise
        // ClassCastException.
        HttpClient client = new HttpClient();
        HttpMethod m;
        if (params == null)
        {
            m = new GetMethod(url);
        }
        else
        {
            PostMethod pm = new PostMethod(url);
            Enumeration keys = params.keys();
            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                pm.addParameter(key, (String)params.get(key));
            }
            m = pm;
        }
        try
        {
            // The response status is not checked; whatever body comes back is parsed.
            client.executeMethod(m);
            parse(m.getResponseBodyAsString());
        }
        finally
        {
            // Released in finally so the connection is returned even when the request or the parse
            // throws.
            m.releaseConnection();
        }
    }

    /**
     * Method to take HTML text and parse it into a list of HtmlElement objects.
     */
    public static List<HtmlElement> parseHtml(String html)
    {
        // Returns the document's live child list. Declarations kept as property tags are not
        // included, and empty input yields a new empty list.
        return new HtmlDocument(html).getChildren();
    }

    /**
     * Returns the number of special tags appearing at the beginning of an HTML document such as:
     * <pre>
     * &lt;!DOCTYPE HTML PUBLIC "-//WAPFORUM//DTD XHTML Mobile 1.0//EN" "http://www.wapforum.org/DTD/xhtml-mobile10.dtd"&gt;
     * </pre>
     * If there are no such tags, then zero (0) is returned. An example where there may be more than one is:
     * <pre>
     * &lt;!DOCTYPE HTML PUBLIC "-//IETF//DTD HTML 2.0//EN"&gt;
     * &lt;!-- This is a comment --&gt;
     * &lt;!DOCTYPE HTML PUBLIC "-//WAPFORUM//DTD XHTML Mobile 1.0//EN" "http://www.wapforum.org/DTD/xhtml-mobile10.dtd"&gt;
     * </pre>
     * @see getPropertyTag
     */
    public int getNumberOfPropertyTags()
    {
        return _properties.size();
    }

    /**
     * Returns the specified property tag.
     * @see getNumberOfPropertyTags
     */
    public String getPropertyTag(int i)
    {
        return _properties.get(i);
    }

    private void parse(String html)
    {
        // Trimming keeps leading and trailing whitespace out of the tree.
        html = html.trim();
        int loc = 0;
        // Reads use charAt without bounds checks, so input that ends inside a tag, or just after
        // markup while trailing whitespace is being skipped, throws
        // StringIndexOutOfBoundsException. That ends the parse and keeps every element added so
        // far. A tag cut off before its '>' is not added.
        try
        {
            while (loc < html.length())
            {
                String ss = html.substring(loc);
                // Test order matters: "<!--" must come before "<!", and "</" before "<", since the
                // shorter prefix also matches the longer form. Each helper returns the index just
                // past what it consumed.
                if (ss.startsWith("<!--"))
                {
                    loc = parseComment(html, loc);
                }
                else if (ss.startsWith("<!"))
                {
                    loc = parseProperty(html, loc);
                }
                else if (ss.startsWith("</"))
                {
                    loc = parseEndTag(html, loc);
                }
                else if (ss.startsWith("<"))
                {
                    loc = parseTag(html, loc);
                }
                else
                {
                    loc = parseText(html, loc);
                }
            }
        }
        catch (StringIndexOutOfBoundsException e)
        {
        }
    }

    private int parseProperty(String html, int loc)
    {
        int startProperty = loc;
        // Searching from two past the start skips the "<!" itself. With no '>', the rest of the
        // input becomes the property.
        loc = html.indexOf(">", startProperty + 2) + 1;
        if (loc == 0) // missing right-delimiter
        {
            _properties.add(html.substring(startProperty));
            return html.length();
        }
        while (isWhitespace(html.charAt(loc)))
        {
            loc++;
        }
        _properties.add(html.substring(startProperty, loc));
        return loc;
    }

    private int parseComment(String html, int loc)
    {
        // Comments nest: each inner "<!--" needs its own "-->", so "<!-- a <!-- b --> c -->" is
        // one comment with text " a <!-- b --> c ".
        loc += 4;
        int startText = loc;
        int depth = 1;
        while (depth > 0)
        {
            int open = html.indexOf("<!--", loc);
            int close = html.indexOf("-->", loc);
            if (close == -1) // missing right-delimiter
            {
                addElement(new HtmlComment(html.substring(startText)));
                return html.length();
            }
            else if (open == -1 || close < open)
            {
                depth--;
                loc = close + 3;
            }
            else
            {
                depth++;
                loc = open + 4;
            }
        }
        int endText = loc - 3;
        HtmlComment el = new HtmlComment(html.substring(startText, endText));
        addElement(el);

        int commentEnd = loc;
        // Whitespace after the comment is attached to it only when markup follows. Otherwise the
        // scan restarts at commentEnd, so the whitespace begins the next text element.
        while (isWhitespace(html.charAt(loc)))
        {
            loc++;
        }
        if (html.charAt(loc) == '<')
        {
            if (commentEnd != loc)
            {
                el.setWhitespace(html.substring(commentEnd, loc));
            }
            return loc;
        }
        else
        {
            return commentEnd;
        }
    }

    private int parseText(String html, int loc)
    {
        // Only reached when the current character is not '<'. Inside script or pre, content that
        // begins with '<' is still dispatched as markup by parse.
        int tagloc = html.indexOf("<", loc);
        if (_noInnerTags != null)
        {
            // In a script or pre block the text runs to the exact lowercase closing tag or the
            // next comment opener, whichever comes first, so it may contain '<'.
            tagloc = html.toLowerCase().indexOf("</" + _noInnerTags + ">", loc);
            int commentLoc = html.toLowerCase().indexOf("<!--", loc);
            if (tagloc == -1 || (commentLoc != -1 && commentLoc < tagloc))
            {
                tagloc = commentLoc;
            }
        }
        if (tagloc == -1)
        {
            addElement(new HtmlText(html.substring(loc)));
        }
        else
        {
            addElement(new HtmlText(html.substring(loc, tagloc)));
        }
        return tagloc == -1 ? html.length() : tagloc;
    }

    private int parseTag(String html, int loc)
    {
        loc++;
        while (isWhitespace(html.charAt(loc)))
        {
            loc++;
        }
        StringBuffer buf = new StringBuffer();
        while (!isWhitespace(html.charAt(loc)) && html.charAt(loc) != '>')
        {
            buf.append(html.charAt(loc++));
        }
        // New tags start atomic, with no element list; only a later matching end tag makes them
        // non-atomic.
        HtmlTag el = new HtmlTag(buf.toString());

        while (isWhitespace(html.charAt(loc)))
        {
            loc++;
        }
        while (html.charAt(loc) != '>')
        {
            buf = new StringBuffer();
            while (html.charAt(loc) != '=' && html.charAt(loc) != '>' && !isWhitespace(html.charAt(loc)))
            {
                buf.append(html.charAt(loc++));
            }
            String attname = buf.toString();
            String attval = null;
            if (html.charAt(loc) == '=')
            {
                loc++;
                buf = new StringBuffer();
                char delimiter = html.charAt(loc++);
                // A quoted value ends at the next matching quote not preceded by a backslash. The
                // quotes themselves are not stored.
                if (delimiter == '\'' || delimiter == '"')
                {
                    while (html.charAt(loc) != delimiter || html.charAt(loc - 1) == '\\')
                    {
                        buf.append(html.charAt(loc++));
                    }
                    attval = buf.toString();
                    loc++;
                }
                else
                {
                    // An '=' followed directly by whitespace or '>' gives an empty string. An
                    // attribute with no '=' gets null and is stored as valueless.
                    if (delimiter == '>' || isWhitespace(delimiter))
                    {
                        attval = "";
                    }
                    else
                    {
                        buf.append(delimiter);
                        while (html.charAt(loc) != '>' && !isWhitespace(html.charAt(loc)))
                        {
                            buf.append(html.charAt(loc++));
                        }
                        attval = buf.toString();
                    }
                }
            }
            while (isWhitespace(html.charAt(loc)))
            {
                loc++;
            }
            el.addAttribute(attname, attval);
        }
        addElement(el);
        // The tag is added before switching modes, so the raw text that follows lands after it at
        // the top level until its end tag moves it inside.
        if (el.getTagName().toLowerCase().equals("script") || el.getTagName().toLowerCase().equals("pre"))
        {
            _noInnerTags = el.getTagName().toLowerCase();
        }
        // Steps past '>'. Whitespace after the tag becomes its opening whitespace only when markup
        // follows; otherwise it starts the next text element.
        loc++;
        int tagEnd = loc;
        while (isWhitespace(html.charAt(loc)))
        {
            loc++;
        }
        if (html.charAt(loc) == '<')
        {
            if (tagEnd != loc)
            {
                el.setOpeningWhitespace(html.substring(tagEnd, loc));
            }
            return loc;
        }
        else
        {
            return tagEnd;
        }
    }

    private int parseEndTag(String html, int loc)
    {
        loc += 2;
        StringBuffer buf = new StringBuffer();
        // The name is everything up to '>', including any whitespace, and must equal the start
        // tag's name apart from case.
        while (html.charAt(loc) != '>')
        {
            buf.append(html.charAt(loc++));
        }
        String tagname = buf.toString();
        // Searches the top-level elements backward for the nearest still-atomic tag of this name;
        // tags already closed are skipped.
        int elnum = getNumberOfElements() - 1;
        while (elnum >= 0 && (!(getElement(elnum) instanceof HtmlTag) ||
                              !((HtmlTag)getElement(elnum)).getTagName().equalsIgnoreCase(tagname) ||
                              !((HtmlTag)getElement(elnum)).isAtom()))
        {
            elnum--;
        }
        HtmlTag tag = null;
        if (elnum >= 0)
        {
            tag = (HtmlTag)getElement(elnum);
            tag.setAtomic(false);
            // Every element after the opener is moved inside it in order, so unclosed tags in
            // between become its atomic children. For "<p><b>x</p>", p ends up with an empty
            // atomic b and the text "x".
            while (elnum < getNumberOfElements() - 1)
            {
                HtmlElement elToAdd = getElement(elnum + 1);
                removeElement(elnum + 1);
                tag.addElement(elToAdd);
            }
        }
        // Raw-text mode ends even when no opener was found.
        if (tagname.equalsIgnoreCase(_noInnerTags))
        {
            _noInnerTags = null;
        }
        loc++;
        int tagEnd = loc;
        while (isWhitespace(html.charAt(loc)))
        {
            loc++;
        }
        if (html.charAt(loc) == '<')
        {
            if (tagEnd != loc && tag != null)
            {
                tag.setClosingWhitespace(html.substring(tagEnd, loc));
            }
            return loc;
        }
        else
        {
            return tagEnd;
        }
    }

    /**
     * Returns a string representation of this HTML document.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Top-level elements use toString, which omits a tag's closing whitespace. Their
        // descendants are written with their whitespace.
        for (int i = 0; i < getNumberOfPropertyTags(); i++)
        {
            buf.append(getPropertyTag(i));
        }
        for (int i = 0; i < getNumberOfElements(); i++)
        {
            buf.append(getElement(i).toString());
        }
        return buf.toString();
    }

    private static boolean isWhitespace(char ch)
    {
        return whitespace.contains(ch);
    }
}
