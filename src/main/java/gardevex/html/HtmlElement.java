package gardevex.html;

/**
 * The HtmlElement interface represents the basic element construct of an HTML file or stream. All elements in a
 * document must implement this interface.
 */
public interface HtmlElement
{
	/**
	 * Compares this element to another to determine if they match. The semantics of this method vary depending upon
	 * the actual element types of each element. Text elements match if their text content matches. Element match
	 * if they are both tags with the same name and each of the element's attributes match the other's attributes
	 * and all sub child elements of this element match all sub child elements of the comparison element. The
	 * return type is also accurate for non-tag elements. Note that attributes and elements of the parameter element
	 * are compared with the elements of this element. Therefore, this element can have more attributes or
	 * subelements without loss of matching properties.
	 * <br>
	 * This method is mainly for searching :)
	 * @param el the element to use as a template in determining if this element matches.
	 */
	public boolean matches(HtmlElement el);

	/**
	 * Returns the parent element of this HTML element.
	 * @return the parent element of this HTML element or null if no parent element has been specified.
	 */
	public HtmlParent getParent();

	/**
	 * Sets the parent element of this HTML element.
	 * @param parent the parent element of this element.
	 */
	public void setParent(HtmlParent parent);

	/**
	 * Returns a string representation of this HTML element along with any ignorable whitespace surrounding it.
	 */
	public String toStringWhitespace();
}
