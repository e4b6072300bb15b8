package gardevex.html;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import gardevex.Util;

/**
 * <p>The HtmlParent class represents the abstract concept of an element that can have children. Some HTML classes such
 * as the HtmlTag and HtmlDocument classes fit this definition. However, neither class is completely like the other.
 * Thus one class cannot extend the other. On the other hand, both classes share a lot of common functionality. Thus
 * is arises the need for introducing the HtmlParent class. Both the HtmlTag and HtmlDocument classes extend the
 * HtmlParent class.</p>
 */
public abstract class HtmlParent
{
    /**
     * A null list marks an atomic tag, while an empty list means non-atomic with no children. A
     * new instance starts atomic.
     */
    private List<HtmlElement> _elements = null;

    /**
     * Determines if this element is an atom element or not. An atom element is an element that does not require a
     * matching close tag to be complete. Examples of Atom tags are &lt;br&gt; and &lt;p&gt;.
     * @return true if this element is an atom element, otherwise false.
     */
    boolean isAtomTag()
    {
        return _elements == null;
    }

    /**
     * Sets whether or not, this element is an atomic tag.
     */
    void setAtomicTag(boolean b)
    {
        // Setting atomic discards any existing children. Clearing it keeps the current list.
        if (b) // an atomic tag is represented by a null element list
        {
            _elements = null;
        }
        else if (_elements == null)
        {
            _elements = new Vector<>();
        }
    }

    /**
     * Returns the number of sub elements of this HTML element.
     */
    public int getNumberOfElements()
    {
        return _elements == null ? 0 : _elements.size();
    }

    /**
     * Returns the sub element of this HTML element specified by the index.
     * @param n the index of the sub element to return. The first sub element has an index of zero (0) and the last
     * sub element has an index equal to the value of getNumberOfElements() minus one (1).
     * @throws ArrayIndexOutOfBoundsException if the index does not correspond to a valid sub element.
     */
    public HtmlElement getElement(int n)
    {
        if (_elements == null)
        {
            throw new ArrayIndexOutOfBoundsException("Element " + n + " does not exist");
        }
        return _elements.get(n);
    }

    public List<HtmlElement> getChildren()
    {
        // Returns the live list, so changes through it alter this node without updating parent
        // links. For an atomic node this is a new empty list, and changes to it are lost.
        return _elements == null ? new Vector<>() : _elements;
    }

    /**
     * Removes the sub element specified by the index.
     * @param which the index of the sub element to remove. The first sub element has an index of zero (0) and the
     * last sub element has an index equal to the value of getNumberOfElements() minus one (1).
     */
    public void removeElement(int which)
    {
        if (_elements == null)
        {
            throw new ArrayIndexOutOfBoundsException("Element " + which + " does not exist");
        }
        HtmlElement elToRemove = getElement(which);
        _elements.remove(which);
        elToRemove.setParent(null);
    }

    /**
     * Removes the sub element corresponding to the specified HTML element.
     * @param el the sub element to remove.
     * @return true if the element is found and successfully removed or false if the element is not found or not removed.
     */
    public boolean removeElement(HtmlElement el)
    {
        for (Iterator<HtmlElement> iter = getChildren().iterator(); iter.hasNext();)
        {
            // Compares by identity, not equals, and removes only the first occurrence.
            if ((iter.next()) == el)
            {
                iter.remove();
                el.setParent(null);
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts the specified HTML element as a sub element of this HTML element.
     * @param el the HTML element to insert as a sub element.
     * @param position the position in which to insert the element. A position value of zero (0) inserts the element
     * before the first sub element and a position value equal to the number of sub elements inserts the element after
     * the last sub element.
     * @exception ArrayIndexOutOfBoundsException if the position is not zero (0) and there are no other sub
     * elements specified.
     */
    public void insertElementAt(HtmlElement el, int position)
    {
        if (_elements == null)
        {
            if (position != 0)
            {
                throw new ArrayIndexOutOfBoundsException("Elements list is empty - cannot insert element into " +
                                                         "position " + position);
            }
            // Inserting into an atomic node gives it a list, which makes it non-atomic; addElement
            // does the same.
            _elements = new Vector<>();
        }
        _elements.add(position, el);
        el.setParent(this);
    }

    /**
     * Sets the element at the specified position to the specified element.
     * @param el The element to insert in the specified location.
     * @param position the position in which to place the element. A position value equal to zero (0) is the first sub
     * element and a position value equal to getNumberOfElements() minus one (1) is the last sub element.
     * @exception ArrayIndexOutOfBoundsException if the position specified does not refer to a valid sub element.
     */
    public void setElementAt(HtmlElement el, int position)
    {
        if (_elements == null)
        {
            throw new ArrayIndexOutOfBoundsException("Element " + position + " does not exist");
        }
        _elements.set(position, el);
        el.setParent(this);
    }

    /**
     * Add the specified element as a sub element.
     * @param el the sub element to add.
     */
    public void addElement(HtmlElement el)
    {
        if (_elements == null)
        {
            _elements = new Vector<>();
        }
        _elements.add(el);
        el.setParent(this);
    }

    /**
     * Finds the matching element in this document that matches the specified element.
     * @param el the element to use to search for additional matches. If this element matches another element,
     * it is added to the result. In addition, if there are any other sub elements, they are added to the result if
     * they match.
     * @see HtmlElement.matches
     */
    public <T extends HtmlElement> List<T> findMatches(T el)
    {
        List<T> matches = new Vector<>();
        // Pre-order: a matching child is listed before its matching descendants. Only tags are
        // searched further, and this node itself is never tested.
        for (HtmlElement child : getChildren())
        {
            if (child.matches(el))
            {
                matches.add((T) child);
            }
            if (child instanceof HtmlTag)
            {
                matches.addAll(((HtmlTag)child).findMatches(el));
            }
        }
        return matches;
    }

    /**
     * <p>Flatten all of the elements with the specified tag names that have all their sub elements are just text.
     * This allows pretty HTML to be reduced to focus upon text that may not appear in "normal" HTML structures.</p>
     * <p>This is not a destructive method. The elements to remove are converted to HtmlText elements that show the
     * tag contents in the same representation as in the input text. This is done so that no internal structure is
     * destroyed allowing this method to work properly in recursive descent.</p>
     * @param tagnames a comma and/or space separated list of tags to be flattened.
     */
    public HtmlParent flatten(String tagnames)
    {
        // Lowercased so tag names compare without regard to case.
        flatten(Util.tokenize(tagnames.toLowerCase(), ", "));
        return this;
    }

    void flatten(List<String> tagnames)
    {
        for (int i = 0; i < getNumberOfElements(); i++)
        {
            if (getElement(i) instanceof HtmlTag)
            {
                HtmlTag tag = (HtmlTag)getElement(i);
                // Children are flattened first, so nested targets collapse bottom-up. With "b,i",
                // "<b><i>x</i></b>" first turns i into text, leaving b with one text child, so b
                // becomes the text "<b><i>x</i></b>".
                tag.flatten(tagnames);
                if (tagnames.contains(tag.getTagName().toLowerCase()))
                {
                    // Only tags with no children or exactly one text child are replaced. The
                    // replacement comes from toString, which leaves out the tag's closing
                    // whitespace.
                    if (tag.getNumberOfElements() == 0 ||
                        (tag.getNumberOfElements() == 1 && tag.getElement(0) instanceof HtmlText))
                    {
                        setElementAt(new HtmlText(tag.toString()), i);
                    }
                }
            }
        }
        mergeAdjacentText();
    }

    /**
     * Removes all comments from this node and all of its children.
     */
    public HtmlParent removeComments()
    {
        int i = 0;
        while (i < getNumberOfElements())
        {
            if (getElement(i) instanceof HtmlTag)
            {
                HtmlTag tag = (HtmlTag)getElement(i);
                if (tag.getTagName().equalsIgnoreCase("script") || tag.getTagName().equalsIgnoreCase("style"))
                {
                    // comments inside script and style tags are kept
                }
                else
                {
                    tag.removeComments();
                }
                // The index advances only past kept elements, because removeElement shifts the
                // next element into position i.
                i++;
            }
            else if (getElement(i) instanceof HtmlComment)
            {
                removeElement(i);
            }
            else
            {
                i++;
            }
        }
        // Text split by a removed comment is rejoined, so "a<!--x-->b" leaves one text "ab".
        mergeAdjacentText();
        return this;
    }

    /**
     * <p>Removes all tags with the specified tag names. The tags are removed by converting the remove tags into their
     * sub element tags.</p>
     * <p>This is a destructive method which should only be used when all removed elements are not needed.</p>
     * @param tagnames a comma and/or space separated list of tags to be removed.
     */
    public HtmlParent removeTags(String tagnames)
    {
        removeTags(Util.tokenize(tagnames.toLowerCase(), ", "));
        return this;
    }

    void removeTags(List<String> tagnames)
    {
        for (int i = 0; i < getNumberOfElements(); i++)
        {
            if (getElement(i) instanceof HtmlTag)
            {
                HtmlTag tag = (HtmlTag)getElement(i);
                // Nested targets are removed first, so the children spliced in below need no
                // further pass.
                tag.removeTags(tagnames);
                if (tagnames.contains(tag.getTagName().toLowerCase()))
                {
                    removeElement(i);
                    for (int j = 0; j < tag.getNumberOfElements(); j++)
                    {
                        insertElementAt(tag.getElement(j), i + j);
                    }
                    // Moves i to the last inserted child so the loop's i++ lands after them. A tag
                    // at 3 with two children leaves them at 3 and 4, and the loop resumes at 5.
                    // With no children, i drops by one so the element shifted into i is still
                    // examined.
                    i += tag.getNumberOfElements() - 1;
                }
            }
        }
        mergeAdjacentText();
    }

    private void mergeAdjacentText()
    {
        int i = 0;
        while (i < getNumberOfElements() - 1)
        {
            // i is not advanced after a merge, so a run of texts "a", "b", "c" collapses into
            // "abc". Raw text is joined, so non-breaking spaces are kept.
            if (getElement(i) instanceof HtmlText && getElement(i + 1) instanceof HtmlText)
            {
                HtmlText one = (HtmlText)getElement(i);
                HtmlText two = (HtmlText)getElement(i + 1);
                one.setText(one.toString() + two.toString());
                removeElement(i + 1);
            }
            else
            {
                i++;
            }
        }
    }
}
