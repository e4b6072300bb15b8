package gardevex.xml;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import gardevex.Util;

/**
 * It is only useful to create this directly if you intend to insert it into another HTMLElement object.
 * Be careful not to accidentally create recursive elements, where an HTMLElement refers to itself,
 * as it will cause an infinite loop for many operations on this object.
 */
public class HTMLElement {
	// A vector of HTMLElement objects.
	private List<HTMLElement> _elements=null;

	// The comment text wrapped inside this HTML comment element
	private String _comment;

	// The text represented by this tag-less HTML (text) element.
	private String _text=null;

	// The TAG name of this HTML tag element (ie "script" or "a")
	private String _tag=null;

	// An optional map of attribute names to values for a TAG
	private Map<String,String> _attributes;

	// Element type: Tag-element (having name, attributes, elements)
	public static final int TAG=1;

	// Element type: Text (having only content)
	public static final int TEXT=2;

	// Element type: HTML comment
	public static final int COMMENT=3;

	// Stored value for attributes without a value.  Attribute values
	// cannot be null in this class, but instead are set to _null_, and converted
	// to null in the getAttribute method.
	private static final String ATOMIC_ATTRIBUTE="_null_";

	/**
	 * A new element has no text, comment, tag or children, so getElementType reports 0 and isAtom
	 * is true until a setter or an add call runs.
	 */
	public HTMLElement() {
		_comment=null;
		_attributes=null;
	}

	/**
	 * @return true if this element has no list of sub-elements (is atomic)
	 */
	public boolean isAtom() {
		// Atomic means there is no child list at all. A tag with an empty list is not atomic, and
		// toString gives it a closing tag.
		return _elements==null;
	}

	/**
	 * @return The number of sub-elements for this element
	 */
	public int getNumberOfElements() {
		return _elements==null?0:_elements.size();
	}

	/**
	 * @param i
	 * @return Gets the i-th element of this element or throws an exception if out of bounds
	 */
	public HTMLElement getElement(int i) {
		// On an atom the list is null, so this throws NullPointerException rather than an index
		// error.
		return _elements.get(i);
	}

	/**
	 * @param which
	 * Removes the element at a certain index from this object's element vector or throws an exception if out of bounds.
	 */
	public void removeElement(int which) {
		_elements.remove(which);
	}

	/**
	 * Inserts an HTMLElement at a position in this HTMLElement.  Throws an IllegalStateException if this HTMLElement's type is either TEXT or COMMENT.
	 * @param htmle
	 * @param position
	 */
	public void insertElementAt(HTMLElement htmle,int position) {
		if (getElementType()==TEXT||getElementType()==COMMENT) {
			throw new IllegalStateException("Cannot add nested HTMLElements to a TEXT or COMMENT type HTMLElement");
		}
		// The child list is created lazily, so adding a child to an atomic tag makes it
		// non-atomic.
		if (_elements==null) {
			_elements=new Vector<>();
		}
		_elements.add(position,htmle);
	}

	/**
	 * Inserts an element at the given position, like insertElementAt.
	 * @param e
	 * @param position
	 */
	public void setElementAt(HTMLElement e,int position) {
		if (getElementType()==TEXT||getElementType()==COMMENT) {
			throw new IllegalStateException("Cannot add nested HTMLElements to a TEXT or COMMENT type HTMLElement");
		}
		if (_elements==null) {
			_elements=new Vector<>();
		}
		// Like insertElementAt, this shifts the element already at position one place to the
		// right; nothing is replaced.
		_elements.add(position,e);
	}

	/**
	 * Adds an HTML element to the end of this HTMLElement's stack of elements.  Throws an IllegalStateException if this HTMLElement's type is either TEXT or COMMENT.
	 * @param htmle
	 */
	public void addElement(HTMLElement htmle) {
		if (getElementType()==TEXT||getElementType()==COMMENT) {
			throw new IllegalStateException("Cannot add nested HTMLElements to a TEXT or COMMENT type HTMLElement");
		}
		if (_elements==null) {
			_elements=new Vector<>();
		}
		_elements.add(htmle);
	}
	/**
	 * Tells the element whether it should be Atomic complex-tag
	 * @param atomic
	 */
	public HTMLElement setAtomic(boolean atomic) {
		if (getElementType()==TEXT||getElementType()==COMMENT) {
			throw new IllegalStateException("The term \"Atomic\" doesn't apply to TEXT and COMMENT type HTMLElements");
		}
		if (atomic) {
			// Making an element atomic drops any children it had.
			_elements=null;
		} else if (_elements==null) {
			_elements=new Vector<>();
		}
		return this;
	}

	/**
	 * @return The text attached to this element, or null if none exists.  Strips off leading and trailing whitespace as a convenience for the user.
	 */
	public String getText() {
		return _text==null ? null : _text.trim();
	}

	/**
	 * @return The comment attached to this element, or null if this is not a comment (.getElementType()==COMMENT).  Strips off leading and trailing whitespace.
	 */
	public String getComment() {
		return _comment == null ? null : _comment.trim();
	}

	/**
	 * @return The tag name of this HTMLElement.  If this is a TEXT or COMMENT-type HTMLElement, returns null.
	 */
	public String getTagName() {
		return _tag;
	}

	/**
	 * Gets the unmodified text attached to this element.
	 * @return
	 */
	private String getRawText() {
		return _text;
	}

	/**
	 * @return The comment attached to this element, or null if this is not a comment (.getElementType()==COMMENT) without trimming.
	 */
	private String getRawComment() {
		return _comment;
	}

	/**
	 * Sets the text attached to this element.
	 * @param s
	 */
	public void setText(String s) {
		_text=s;
		_tag=null;
		_comment=null;
		_attributes=null;
		// Text and the other kinds exclude each other, so every other field is cleared.
		_elements=null;
	}

	/**
	 * Sets the TagName of this element.  This is one way to change the type of an HTMLElement from TEXT or COMMENT, which will delete any existing text or comment defined for the element.
	 * @param tagName
	 */
	public void setTagName(String tagName) {
		_tag=tagName;
		_text=null;
		_comment=null;
		// Earlier attributes are discarded, but children are kept, so renaming a tag keeps its
		// content.
		_attributes=new Hashtable<>();
	}

	/**
	 * Sets the comment of this element.  Changes the type to COMMENT.
	 * @param comment
	 */
	public void setComment(String comment) {
		_comment=comment;
		_tag=null;
		_text=null;
		_attributes=null;
		_elements=null;
	}

	/**
	 * @return All attributes that are defined as strings on this element; or an empty Vector if none exist.
	 */
	public Collection<String> getAttributeNames() {
		if (getElementType()==TEXT||getElementType()==COMMENT) {
			return null;
		}
		if (_attributes == null) {
			return new Vector<>();
		}
		// The key set is a view of the map, so removing from it removes the attribute. Its order
		// is the Hashtable's, not the order of addAttribute calls.
		return _attributes.keySet();
	}

	/**
	 * Gets the value for a certain attribute.
	 * @param name Name of the attribute
	 * @return Value of the attribute in question.
	 */
	public String getAttribute(String name) {
		if (_attributes == null||getElementType()==TEXT||getElementType()==COMMENT) {
			return null;
		}
		if (_attributes.get(name)!=null&&_attributes.get(name).equals(ATOMIC_ATTRIBUTE)) {
			return null;
		}
		return _attributes.get(name);
	}
	public boolean hasAttribute(String name) {
		// Atomic attributes are stored as ATOMIC_ATTRIBUTE, so this is true for them even though
		// getAttribute returns null. Use it to tell an atomic attribute from an absent one.
		return _attributes!=null&&_attributes.get(name)!=null;
	}

	/**
	 * Removes a certain attribute from this object
	 * @param name Name of the attribute to remove
	 */
	public void removeAttribute(String name) {
		if (getElementType()==TEXT||getElementType()==COMMENT) {
			throw new IllegalStateException("TEXT and COMMENT type HTMLElements cannot have attributes");
		}
		_attributes.remove(name);
	}

	/**
	 * Adds an atomic attribute to this element.
	 * @param name Name of the atomic attribute
	 */
	public void addAttribute(String name) {
		addAttribute(name,null);
	}

	/**
	 * Adds a valued attribute to this element.
	 * @param name Name of the Attribute
	 * @param value Value of the attribute
	 */
	public void addAttribute(String name,String value) {
		if (getElementType()==TEXT||getElementType()==COMMENT) {
			throw new IllegalStateException("TEXT and COMMENT type HTMLElements cannot have attributes");
		}
		if (_attributes==null) {
			_attributes=new Hashtable<>();
		}
		_attributes.put(name,(value==null?ATOMIC_ATTRIBUTE:value));
	}

	/**
	 * Returns what type of HTMLElement this is.
	 * @return The object type (either TAG, TEXT, or COMMENT, or 0 for an empty element).
	 */
	public int getElementType() {
		// Text is checked first. A text of "" still counts as TEXT, because only null is tested. A
		// tag-less element that has children counts as TAG.
		if (getText()!=null) {
			return TEXT;
		} else if (getComment()!=null) {
			return COMMENT;
		} else if (getTagName()==null&&getNumberOfElements()<=0) {
			return 0;

		} else {
			return TAG;
		}
	}

	/**
	 * Turns the HTMLElement into a textual form, recursively converting all tags found within it to text (for those that are specified).
	 * @param tagnames
	 * @return This element, after modifications.
	 */
	public HTMLElement flatten(String tagnames) {
		// The names are lowercased here and each tag name is lowercased when compared, so matching
		// ignores case.
		List<String> tnamesvec=Util.tokenize(tagnames.toLowerCase(),", ");
		// This element itself is never turned into text; only its descendants are.
		for (int i=0;i<getNumberOfElements();i++) {
			if (getElement(i).getElementType()==TAG) {
				getElement(i).flatten(tnamesvec);
			}
		}
		mergeAdjacentText();
		return this;
	}

	/**
	 * 1st-level internal recursive method to flatten this HTMLElement
	 * @param tagnames
	 */
	void flatten(List<String> tagnames) {
		// Children are flattened first, so a parent whose children have become one merged text can
		// collapse in turn. Example: with "b" and "p" listed, <p><b>x</b></p> first turns b into
		// the text "<b>x</b>". Then p, now holding a single text child, becomes the text
		// "<p><b>x</b></p>".
		for (int i=0;i<getNumberOfElements();i++) {
			if (getElement(i).getElementType()==TAG) {
				getElement(i).flatten(tagnames);
			}
		}
		mergeAdjacentText();
		if (tagnames.contains(this.getTagName().toLowerCase())) {
			// A listed element holding anything other than no children or one text child stays a
			// tag.
			if (getNumberOfElements()==0||(getNumberOfElements()==1&&getElement(0).getElementType()==TEXT)) {
				// toString is evaluated before setText clears the tag and children, so the full
				// markup is captured.
				setText(this.toString());
			}
		}
	}

	/**
	 * Removes all occurrences of HTML comments inside this HTMLElement.
	 * @return This element, after modifications (useful for chaining method calls).
	 */
	public HTMLElement removeComments() {
		int i=0;
		while (i<getNumberOfElements()) {
			// Script and style elements are not descended into, so comments inside them stay.
			if (getElement(i).getElementType()==TAG&&!getElement(i).getTagName().equalsIgnoreCase("script")&&!getElement(i).getTagName().equalsIgnoreCase("style")) {
				getElement(i).removeComments();
				i++;
			} else if (getElement(i).getElementType()==COMMENT) {
				// The index is not advanced, because the next sibling has shifted into position i.
				removeElement(i);
			} else {
				i++;
			}
		}
		// Removing a comment can leave two text siblings next to each other.
		mergeAdjacentText();
		return this;
	}

	/**
	 * Removes all occurrences of specified HTML tags from this element and its sub-tags (ie say this is one step in formatting an HTML page into text).
	 * @param tagnames
	 * @return This element, after edits occurred (useful for chaining method calls).
	 */
	public HTMLElement removeTags(String tagnames) {
		removeTags(Util.tokenize(tagnames.toLowerCase(),", "));
		return this;
	}

	/**
	 * Recursively removes the given tags, keeping their contents in place
	 * @param tagnames
	 */
	void removeTags(List<String> tagnames) {
		for (int i=0;i<getNumberOfElements();i++) {
			if (getElement(i).getElementType()==TAG) {
				// Recursing first means the removed tag's own children are already stripped of
				// listed tags before they move up.
				getElement(i).removeTags(tagnames);
				if (tagnames.contains(getElement(i).getTagName().toLowerCase())) {
					HTMLElement goner=getElement(i);
					removeElement(i);
					for (int j=0;j<goner.getNumberOfElements();j++) {
						// The children are moved, not copied, and now belong to this element.
						insertElementAt(goner.getElement(j),i+j);
					}
					// Together with the loop's i++, this steps past the n children just spliced
					// in, which were already processed. With no children n-1 is -1, so the same
					// index is checked again; it now holds the next sibling.
					i+=(goner.getNumberOfElements()-1);
				}
			}
		}
		mergeAdjacentText();
	}

	/**
	 * This method merges any adjacent block of text into one block -- useful when this method has been flattened or removed tags.
	 */
	private void mergeAdjacentText() {
		int i=0;
		while (i<getNumberOfElements()-1) {
			if (getElement(i).getElementType()==TEXT&&getElement(i+1).getElementType()==TEXT) {
				// Raw text is joined so that whitespace between the pieces survives, since getText
				// would trim it. The index stays put, so the texts "a", "b", "c" become a single
				// "abc".
				getElement(i).setText(getElement(i).getRawText()+getElement(i+1).getRawText());
				removeElement(i+1);
			} else {
				i++;
			}
		}
	}

	@Override
	public String toString() {
		if (getElementType()==TEXT) {
			return getRawText();
		} else if (getElementType()==COMMENT) {
			return "<!--"+getRawComment()+"-->";
		} else if (getElementType()==TAG) {
			StringBuffer buf=new StringBuffer();
			buf.append("<").append(getTagName());
			Collection<String> vec=getAttributeNames();
			for (String attName : vec) {
				buf.append(" ").append(attName);
				String val=getAttribute(attName);
				// Atomic attributes come back null here and are written as a bare name, as in
				// <option selected>.
				if (val!=null) {
					String delimiter="\"";
					// a value containing an unescaped double-quote would end
					// the attribute prematurely, so such values are surrounded
					// with single quotes instead
					int quote=val.indexOf("\"");
					// Only the first double quote decides the delimiter. Example: the value say
					// "hi" is written as 'say "hi"', while a\"b keeps double quotes.
					if (quote==0||(quote>0&&val.charAt(quote-1)!='\\')) {
						delimiter="'";
					}
					buf.append("=").append(delimiter).append(val).append(delimiter);
				}
			}
			buf.append(">");
			for (int i=0;i<getNumberOfElements();i++) {
				buf.append(getElement(i).toString());
			}
			// An atomic tag gets no closing tag, as in <br>, while a non-atomic empty one is
			// written as <p></p>.
			if (!isAtom()) {
				buf.append("</").append(getTagName()).append(">");
			}
			return buf.toString();
		} else {
			// An element of type 0 renders as nothing.
			return "";
		}
	}

	/* A dump method to show the contents of this element */
	public String dump(int depth) {
		StringBuffer buf=new StringBuffer();
		for (int i=0;i<depth;i++) {
			buf.append("  ");
		}
		if (getElementType()==TEXT) {
			buf.append("TEXT: ").append(getText()).append("\n");
		} else if (getElementType()==COMMENT) {
			buf.append("COMMENT: ").append(getComment()).append("\n");
		} else if (getElementType()==TAG) {
			buf.append("TAG ").append(getTagName()).append(":");
			Collection<String> atts=getAttributeNames();
			for (String att : atts) {
				// Atomic attributes print as ="null", because getAttribute returns null for them
				// and the buffer appends the word null.
				buf.append(" ").append(att).append("=\"").append(getAttribute(att)).append("\"");
			}
			buf.append("\n");
			for (int i=0;i<getNumberOfElements();i++) {
				buf.append(getElement(i).dump(depth+1));
			}
		} else {
			// Unlike the other branches, no newline follows this one.
			buf.append("Unknown tag type");
		}
		buf.append("");
		return buf.toString();
	}
}
