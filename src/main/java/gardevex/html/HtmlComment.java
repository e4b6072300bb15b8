package gardevex.html;

/**
 * The HtmlComment class represents any commented text as found in an HTML document.
 */
public class HtmlComment implements HtmlElement
{
    private String _comment;
    private HtmlParent _parent;
    private String _whitespace;

    /**
     * Constructor for creating a new HtmlComment element.
     * @param comment text to use as the comment text.
     */
    public HtmlComment(String comment)
    {
        _comment = comment;
        _parent = null;
        _whitespace = null;
    }

    /**
     * Returns the text of this comment without leading or trailing whitespace.
     */
    public String getComment()
    {
        return _comment == null ? null : _comment.trim();
    }

    /**
     * Returns the exact comment text.
     */
    String getRawComment()
    {
        return _comment;
    }

    /**
     * Sets the text of this comment.
     */
    public void setComment(String s)
    {
        _comment = s;
    }

    /**
     * Returns a string representation of this comment.
     */
    public String toString()
    {
        return "<!--" + getRawComment() + "-->";
    }

    /**
     * Returns the string representation of this comment along with any associated whitespace.
     */
    public String toStringWhitespace()
    {
        return toString() + (_whitespace == null ? "" : _whitespace);
    }

    /**
     * Determines if this comment matches another element. This comment matches another comment element
     * if the other element's comment is contained within this comment's text. In other words, the text
     * of the other element is a substring of this text.
     */
    public boolean matches(HtmlElement el)
    {
        if (!(el instanceof HtmlComment))
        {
            return false;
        }
        HtmlComment comment = (HtmlComment)el;
        return getComment().toLowerCase().indexOf(comment.getComment().toLowerCase()) != -1;
    }

    /**
     * Returns the parent of this comment or null if this comment does not have a parent.
     */
    @Override
    public HtmlParent getParent()
    {
        return _parent;
    }

    /**
     * Sets the parent node of this comment.
     */
    @Override
    public void setParent(HtmlParent parent)
    {
        _parent = parent;
    }

    /**
     * Adds the specified associated whitespace to this element.
     */
    void setWhitespace(String s)
    {
        _whitespace = s;
    }

    /**
     * Returns the whitespace associated with this comment or null if no whitespace is associated with this comment.
     */
    public String getWhitespace()
    {
        return _whitespace;
    }
}
