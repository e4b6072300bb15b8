package gardevex.html;

import org.apache.commons.lang.StringUtils;

/**
 * The HtmlText class represents a block of text in a document. Text elements are the "leaf" objects of an HTML tree structure.
 */
public class HtmlText implements HtmlElement
{
	private String _text;
	private HtmlParent _parent;

	/**
	 * Constructs an HtmlText element using the specified text.
	 */
	public HtmlText(String text)
	{
		_text = text;
		_parent = null;
	}

	/**
	 * Returns the associated text with non-breaking space characters replaced by ordinary spaces.
	 */
	public String getText()
	{
		if (_text == null)
		{
			return null;
		}
		// Only getText converts non-breaking spaces; toString returns the raw text.
		return StringUtils.replace(_text, "\u00a0", " ");
	}

	/**
	 * Sets the associated text.
	 */
	public void setText(String s)
	{
		_text = s;
	}

    public String toStringWhitespace()
    {
        // Text carries its own whitespace, so nothing is added.
        return toString();
    }

	/**
	 * Returns a string representation of this element. The string representation is just the text associated with this element.
	 */
	public String toString()
	{
		return _text;
	}

	/**
	 * Determines if this element matches another element. Text elements match if the text of this element contains the text of
	 * the input element.
	 * @param el the element to match with.
	 */
	public boolean matches(HtmlElement el)
	{
		if (!(el instanceof HtmlText))
        {
			return false;
		}
		HtmlText text = (HtmlText)el;
		if (getText() == null || text.getText() == null)
			return false;
		// Case-insensitive containment after non-breaking spaces become spaces. An empty template
		// text matches any non-null text.
		return getText().toLowerCase().indexOf(text.getText().toLowerCase()) != -1;
	}

	/**
	 * Returns the parent of this element or null if this element does not have a parent.
	 */
	public HtmlParent getParent()
	{
		return _parent;
	}

	/**
	 * Sets the parent of this element.
	 */
	public void setParent(HtmlParent parent)
	{
		_parent = parent;
	}
}
