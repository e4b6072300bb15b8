package gardevex.html;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * <p>The HtmlTag class represents an HTML tag. An HTML tag may be an atom tag, i.e. it has no matching close tag, or
 * it may have a matching close tag. In the latter case, the close tag does not create a separate element. Instead the
 * element is marked non-atomic and its sub elements represent whatever lies between the opening and closing tags.</p>
 *
 * <p>Such a scheme is needed because not all HTML streams are "well formed" with regard to their matching tags. Thus
 * the document will make the best effort to place or move tags to place it in the correct location.</p>
 */
public class HtmlTag extends HtmlParent implements HtmlElement
{
	private String _name;
	/**
	 * Hashtable iteration order is unspecified, so attributes may be written back in a different
	 * order than parsed.
	 */
	private Map<String,String> _attributes;
	private HtmlParent _parent;
    private String _openingWhitespace;
    private String _closingWhitespace;

	/**
	 * Stored in place of null because Hashtable rejects null values. A real value equal to this
	 * string reads back as valueless.
	 */
	private static final String ATOMIC_ATTRIBUTE = "_null_";

	/**
	 * Constructs a new tag with the specified name.
	 * @param name the name of the tag. This is the element name between the opening angled brace and the first whitespace.
	 */
	public HtmlTag(String name)
	{
		_name = name;
		_attributes = new Hashtable<>();
		_parent = null;
        _closingWhitespace = null;
        _openingWhitespace = null;
	}

	/**
	 * Returns the tag name.
	 */
	public String getTagName()
	{
		return _name;
	}

	/**
	 * Sets the tag name.
	 */
	public void setTagName(String s)
	{
		_name = s;
	}

	/**
	 * Returns whether or not this tag is an atom tag, i.e. it has no matching close tag.
	 * @return true if this tag is an atom tag, otherwise false.
	 */
	public boolean isAtom()
	{
		return isAtomTag();
	}

	/**
	 * Sets whether or not this tag is an atom tag, i.e. it has no matching close tag.
	 * @param b whether or not this tag will be an atom tag.
	 */
	public HtmlTag setAtomic(boolean b)
	{
		setAtomicTag(b);
        return this;
	}

	/**
	 * Returns the parent element of this element.
	 * @return the parent element or null if no parent is specified.
	 */
	public HtmlParent getParent()
	{
		return _parent;
	}

	/**
	 * Sets the parent element of this HTML element.
	 * @param parent the parent element of this element.
	 */
	public void setParent(HtmlParent parent)
	{
		_parent = parent;
	}

	/**
	 * Returns the correct String name of the specified attribute. The "name" "Name" and "NAME" will each return "name"
	 * for all the above inputs if the actual attribute is stored as "name". In addition, the input value is
	 * returned if the value is not found. So findAttributeIgnoreCase("alveolus") would return "alveolus".
	 * @param attribute the name of the attribute to match ignoring case.
	 */
    private String findAttributeIgnoreCase(String attribute)
    {
        // Returns the first name equal ignoring case. If several names differ only in case, the
        // one returned depends on iteration order.
        Collection<String> vec = getAttributeNames();
        for (String att : vec)
        {
            if (att.equalsIgnoreCase(attribute))
            {
                return att;
            }
        }
        return attribute;
    }

	/**
	 * Returns a list of the attribute names of this tag.
	 */
	public Collection<String> getAttributeNames()
	{
		return _attributes.keySet();
	}

	/**
	 * Returns the value of the specified attribute.
	 * @param name the name of the attribute. An exact match is tried first, then a match ignoring case.
	 * @return the value of the attribute, or null if it has no value or is not set.
	 */
	public String getAttribute(String name)
	{
		// A valueless attribute and a missing one both return null; hasAttribute tells them apart.
		if (_attributes.get(name) != null && _attributes.get(name).equals(ATOMIC_ATTRIBUTE))
		{
			return null;
		}
		else if (_attributes.get(name) != null)
		{
			return _attributes.get(name);
		}
		String value = _attributes.get(findAttributeIgnoreCase(name));
		return ATOMIC_ATTRIBUTE.equals(value) ? null : value;
	}

	/**
	 * Determines if the specified attribute is set for this tag.
	 * @param name the name of the attribute to test for. An exact match is tried first, then a match ignoring case.
	 * @return true if the attribute is set, otherwise false.
	 */
	public boolean hasAttribute(String name)
	{
		// A valueless attribute counts as set, since its stored marker is not null.
		if (_attributes.get(name) != null)
		{
			return true;
		}
		return _attributes.get(findAttributeIgnoreCase(name)) != null;
	}

	/**
	 * Removes the specified attribute from this tag.
	 * @param name the name of the attribute to remove.
	 */
	public void removeAttribute(String name)
	{
		if (_attributes.remove(name) == null)
		{
			_attributes.remove(findAttributeIgnoreCase(name));
		}
	}

	/**
	 * Adds the attribute with the specified name to this tag and sets its value to null.
	 * @param name the name of the new attribute to add.
	 */
	public HtmlTag addAttribute(String name)
	{
		return addAttribute(name, null);
	}

	/**
	 * Adds the specified attribute to this tag with the specified value.
	 * @param name the name to call the attribute.
	 * @param value the value to use for the attribute.
	 */
	public HtmlTag addAttribute(String name, String value)
	{
		// An existing name differing only in case keeps its stored spelling and takes the new
		// value, so "NAME" updates "name".
		_attributes.put(findAttributeIgnoreCase(name), value == null ? ATOMIC_ATTRIBUTE : value);
        return this;
	}

	/**
	 * Returns a string representation of this tag. No whitespace information is included.
	 */
	public String toString()
	{
	    return toString(false, false);
	}

    /**
     * Returns a string representation of this tag where all tags are well formed. That is to say that atom tags will
     * always have a forward slash "/" before their right-delimiting angled brace ">".
     */
    public String toWellFormedString()
    {
        return toString(true, false);
    }

	/**
	 * Returns a string representation of this tag along with any whitespace that may surround this tag and its
     * sub elements.
	 */
	public String toStringWhitespace()
	{
	    return toString(false, true);
	}

    private String toString(boolean wellFormed, boolean whitespace)
    {
    	StringBuffer buf = new StringBuffer();
    	buf.append("<").append(getTagName());
    	Collection<String> vec = getAttributeNames();
    	for (String att : vec)
        {
    		buf.append(" ").append(att);
    		String val = getAttribute(att);
    		if (val != null)
            {
    			String delimiter = "\"";
                int quote = val.indexOf("\"");
                int single = val.indexOf("'");
    			// Double quotes are the default. Single quotes are used when the value has no
    			// single quote and its first double quote is unescaped, so He said "hi" is written
    			// as 'He said "hi"'. If both kinds appear, double quotes become &quot; inside
    			// double quotes.
    			if (single == -1 && (quote == 0 || (quote > 0 && val.charAt(quote-1) != '\\')))
                {
    				delimiter = "'";
    			}
                else if (quote != -1 && single != -1)
                {
                    val = val.replace("\"", "&quot;");
                }
    			buf.append("=").append(delimiter).append(val).append(delimiter);
    		}
    	}
        // Atomic tags never get a closing tag. The slash is added only in well-formed output.
        if (isAtom() && wellFormed)
        {
            buf.append("/");
        }
    	buf.append(">");
        // Non-atomic tags always write their opening whitespace; atomic ones do so only in
        // whitespace mode.
        if (!isAtom() || whitespace)
        {
            if (_openingWhitespace != null)
            {
                buf.append(_openingWhitespace);
            }
        }
    	for (int i = 0; i < getNumberOfElements(); i++)
        {
    		buf.append(getElement(i).toStringWhitespace());
    	}
        if (!isAtom())
        {
    		buf.append("</").append(getTagName()).append(">");
            if (whitespace)
            {
                if (_closingWhitespace != null)
                {
                    buf.append(_closingWhitespace);
                }
            }
    	}
    	return buf.toString();
    }

    /**
     * Determines if this tag matches another tag. A tag matches another tag if it has the same tag name
     * and all of the attributes of the other tag are set and have the same value as that set by the other tag. Any
     * extra attributes specified by this tag are not counted against whether this tag matches the other tag. In
     * addition, the value of any attribute set to null (no value) is ignored.
     * @param el the tag to match against.
     * @return true if the specified element is in fact a tag that matches the other tag or false if not.
     */
	public boolean matches(HtmlElement el)
	{
		if (!(el instanceof HtmlTag))
        {
			return false;
		}
		HtmlTag tag = (HtmlTag)el;
		if (!getTagName().equalsIgnoreCase(tag.getTagName()))
        {
			return false;
		}
		Collection<String> attnames = tag.getAttributeNames();
		for (String att : attnames)
        {
			// Every template attribute must be present here. A template attribute with no value
			// only requires presence.
			if (!hasAttribute(att))
            {
				return false;
			}
            else if (tag.getAttribute(att) != null)
            {
                // If this tag has the attribute without a value but the template gives one, there
                // is no match.
                boolean matches = false;
                if (getAttribute(att) != null)
                {
                    matches = getAttribute(att).equalsIgnoreCase(tag.getAttribute(att));
                    if (att.equalsIgnoreCase("class"))
                    {
                        // For class, each space-separated name in the template must appear here in
                        // any order, so "btn big red" matches "red btn".
                        matches = Arrays.asList(getAttribute(att).toLowerCase().split(" ")).
                                containsAll(Arrays.asList(tag.getAttribute(att).toLowerCase().split(" ")));
                    }
                }

                if (!matches)
                {
                    return false;
                }
            }
		}
        // Each template child must match some direct child here, in any order; one child may
        // satisfy several template children.
        for (int i = 0; i < tag.getNumberOfElements(); i++)
        {
            boolean found = false;
            for (int j = 0; j < getNumberOfElements() && !found; j++)
            {
                found = getElement(j).matches(tag.getElement(i));
            }
            if (!found)
            {
                return false;
            }
        }
		return true;
	}

    void setOpeningWhitespace(String s)
    {
        _openingWhitespace = s;
    }

    void setClosingWhitespace(String s)
    {
        _closingWhitespace = s;
    }

    String getOpeningWhitespace()
    {
        return _openingWhitespace;
    }

    String getClosingWhitespace()
    {
        return _closingWhitespace;
    }
}
