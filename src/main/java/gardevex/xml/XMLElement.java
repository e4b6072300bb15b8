package gardevex.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import gardevex.FifoHashtable;

/**
 * A class which represents an XML element
 */
public class XMLElement {

	// An element name
	private String _name;

	// An element attributes
	private FifoHashtable _attributes;

	// An element string value
	private String _characters;

	// An element's elements
	private List<XMLElement> _elements;

	/**
	 * Creates an empty element with an empty name
	 */
	public XMLElement() {
		this("");
	}

	/**
	 * Creates a standard empty element
	 * @param name
	 */
	public XMLElement(String name) {
		// initilaise the data stores
		_name=name;
		_attributes=new FifoHashtable();
		_characters=null;
		_elements=new Vector<>();
	}

	/**
	 * Creates an element with text data
	 * @param name
	 * @param characters
	 */
	public XMLElement(String name,String characters) {
		this(name);
		setCharacters(characters);
	}

	public XMLElement(Document doc) {
		// The parser is namespace-aware, so getNodeName keeps any prefix, for example "ns:item".
		this(doc.getDocumentElement().getNodeName());
		NamedNodeMap map=doc.getDocumentElement().getAttributes();
		for(int i=0;i<map.getLength();i++) {
			// Attributes also go through addNode, which routes attribute nodes to setAttribute.
			// Namespace declarations arrive here as ordinary attributes and are written back out.
			addNode(map.item(i));
		}
		NodeList list=doc.getDocumentElement().getChildNodes();
		for(int i=0;i<list.getLength();i++) {
			addNode(list.item(i));
		}
		trimMixedCharacters();
	}

	/**
	 * Text beside child elements stands indented on lines of its own, as store writes it:
	 * that indentation is not part of the text.
	 */
	private void trimMixedCharacters() {
		// Only elements that also have children are trimmed; a leaf keeps its text exactly,
		// whitespace included. Example: store writes <a> holding "hello" and <b/> as the lines
		// "<a>", "\thello", "\t<b />", "</a>". Reading back gives the texts "\n\thello\n\t" and
		// "\n", which are joined and then trimmed to "hello". Whitespace alone between children
		// becomes "", not null.
		if(getNumberOfElements()>0&&getCharacters()!=null)
			setCharacters(getCharacters().trim());
	}

	/**
	 * Sets the name of the element
	 * @param name
	 */
	public void setName(String name) {
		_name=name;
	}

	/**
	 * Sets an elements data
	 * @param characters
	 */
	public void setCharacters(String characters) {
		_characters=characters;
	}

	/**
	 * Gets an elements name
	 * @return String
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Gets an elements data
	 * @return String
	 */
	public String getCharacters() {
		return _characters;
	}

	/**
	 * Sets an attribute for this element
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name,String value) {
		_attributes.put(name,value);
	}

	/**
	 * Deletes an attribute for this element
	 * @param name
	 */
	public void deleteAttribute(String name) {
		_attributes.remove(name);
	}

	/**
	 * Gets an attribute value for this element.
	 * @param attribute
	 * @return String
	 */
	public String getAttribute(Object attribute) {
		// In the code shown, values are put only through setAttribute, which takes Strings.
		return (String)_attributes.get(attribute);
	}

	/**
	 * Returns a list of all the attributes for this element.
	 * @return List of String
	 */
	public List<String> getAttributes() {
		return _attributes.getKeys();
	}

	/**
	 * Returns the number of attributes that this element has.
	 * @return int
	 */
	public int getNumberOfAttributes() {
		return _attributes.size();
	}

	/**
	 * Adds a child element to this element
	 * @param element
	 */
	public void addElement(XMLElement element) {
		_elements.add(element);
	}

	/**
	 * Adds a child element to this element at a specified index
	 * @param element
	 * @param index
	 */
	public void addElement(XMLElement element,int index) {
		_elements.add(index,element);
	}

	/**
	 * Removes a child element from this element at the specified index
	 * @param index
	 */
	public void deleteElement(int index) {
		_elements.remove(index);
	}

	/**
	 * @return The number of elements contained within this one
	 */
	public int getNumberOfElements() {
		return _elements.size();
	}

	/**
	 * Returns a list of children elements
	 * @return
	 */
	public List<XMLElement> getElements() {
		// This returns the live list, so changes to it change this element.
		return _elements;
	}

	/**
	 * Returns the indexed element.
	 * @param i
	 * @return Element object
	 */
	public XMLElement getElement(int i) {
		return _elements.get(i);
	}

	/**
	 * Returns a list of elements which match the string name given
	 * @param name
	 * @return List
	 */
	public List<XMLElement> getElements(String name) {
		List<XMLElement> matches=new Vector<>();
		for(int i=0;i<getNumberOfElements();i++) {
			// The name match ignores case here and in getElement(String), but
			// getElementByAttribute compares names exactly.
			if(getElement(i).getName().equalsIgnoreCase(name))
				matches.add(getElement(i));
		}
		return matches;
	}

	/**
	 * Returns the first element which matches the string name given
	 * @param name
	 * @return XMLElemnt
	 */
	public XMLElement getElement(String name) {
		for(XMLElement el : _elements) {
			if(el.getName().equalsIgnoreCase(name))
				return el;
		}
		return null;
	}

	/**
	 * Returns the first child element with the given name whose given attribute has the given value.
	 * @param elementName
	 * @param attributeName
	 * @param attributeValue
	 * @return Element object
	 */
	public XMLElement getElementByAttribute(String elementName,String attributeName,String attributeValue) {
		for(int i=0;i<_elements.size();i++) {
			XMLElement sec=getElement(i);
			if(sec.getName().equals(elementName)) {
				String att=sec.getAttribute(attributeName);
				if(att!=null&&att.equals(attributeValue)) {
					return sec;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a string containing the complete contents of the
	 * element and its children
	 */
	@Override
	public String toString() {
		StringWriter stringWriter=new StringWriter();
		try {
			writeSection(this,0,stringWriter);
		} catch(IOException e) {
			e.printStackTrace();
			// Callers get null rather than an exception if writing fails.
			return null;
		}
		return stringWriter.toString();
	}

	/**
	 * Writes the xml content to an external file
	 * @param filename
	 * @throws IOException
	 */
	public void store(String filename) throws IOException {
		// Construct the file writer
		FileWriter file=new FileWriter(filename);

		// Write out the file, and close it
		try {
			// No XML declaration is written; the output starts with the root tag.
			writeSection(this,0,file);
		} finally {
			// Closing in finally releases the file even when writing fails.
			file.close();
		}
	}

	//****************
	// STATIC METHODS
	//****************

	/**
	 * Creates an XMLElement from a String
	 * @param xml
	 * @return Element object
	 * @throws XMLParseException
	 */
	public static XMLElement loadFromString(String xml) throws XMLParseException {
		// Obtain an instance of DocumentBuilderFactory and set its properties
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		factory.setValidating(false); // No validation
		factory.setNamespaceAware(true); // Namespaces too

		// Create an instance of the DocumentBuilder from the DocumentBuilderFactory
		DocumentBuilder builder;
		try {
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			// If the parser does not recognize one of these features, setFeature throws
			// ParserConfigurationException, which is rethrown below as XMLParseException.
			builder=factory.newDocumentBuilder();
			InputSource isource=new InputSource(new StringReader(xml));

			// Let the builder parse the xml file and return a Document
			Document document=builder.parse(isource);

			// Convert the document to an XMLElement
			return new XMLElement(document);
		}

		// Catch any parse exceptions ....
		catch(SAXParseException spe) {
			// SAXParseException must be caught before its superclass SAXException, or the later
			// catch would be unreachable and fail to compile.
			throw new XMLParseException(spe);
		} catch(SAXException sxe) {
			throw new XMLParseException(sxe);
		} catch(ParserConfigurationException pce) {
			throw new XMLParseException(pce);
		} catch(IOException ioe) {
			throw new XMLParseException(ioe);
		}

	} // XMLElement.loadFromString

	/**
	 * Creates an XMLElement from a file
	 * @param fileName
	 * @return Element object
	 * @throws FileNotFoundException
	 * @throws XMLParseException
	 */
	public static XMLElement load(String fileName) throws FileNotFoundException,XMLParseException {
		// Obtain an instance of DocumentBuilderFactory and set its properties
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		factory.setValidating(false); // No validation
		factory.setNamespaceAware(true); // Namespaces too

		// Create an instance of the DocumentBuilder from the DocumentBuilderFactory
		DocumentBuilder builder;
		try {
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			builder=factory.newDocumentBuilder();

			// Let the builder parse the xml file and return a Document
			Document document=builder.parse(new File(fileName));

			// Convert the document to an XMLElement
			return new XMLElement(document);
		}

		// Catch any parse exceptions ....
		catch(SAXParseException spe) {
			throw new XMLParseException(spe);
		} catch(SAXException sxe) {
			throw new XMLParseException(sxe);
		} catch(ParserConfigurationException pce) {
			throw new XMLParseException(pce);
		} catch(IOException ioe) {
			// A missing file is rethrown unchanged so callers can tell it apart from malformed
			// content; other I/O errors are wrapped.
			if(ioe instanceof FileNotFoundException)
				throw (FileNotFoundException)ioe;

			throw new XMLParseException(ioe);
		}

	} // XMLElement.load

	/**
	 * Adds a node and its children to this element
	 */
	public void addNode(Node node) {
		// Handle attribute nodes
		if(node.getNodeType()==Node.ATTRIBUTE_NODE) {
			this.setAttribute(((Attr)node).getName(),((Attr)node).getValue());
		}

		// Handle character data nodes
		else if(node.getNodeType()==Node.CDATA_SECTION_NODE||node.getNodeType()==Node.TEXT_NODE) {
			String data=((CharacterData)node).getData();
			// Every text and CDATA piece is appended into one string. Text on both sides of a
			// child element merges, and its place among the children is lost. Comments and
			// processing instructions match no branch and are dropped.
			this.setCharacters(this.getCharacters()==null ? data : this.getCharacters()+data);
		}

		// Handle element nodes
		else if(node.getNodeType()==Node.ELEMENT_NODE) {
			// Create a new element object
			XMLElement element=new XMLElement(node.getNodeName());

			// Add each attribute to the current element
			NamedNodeMap map=node.getAttributes();
			if(map!=null) {
				for(int i=0;i<map.getLength();i++) {
					element.addNode(map.item(i));
				}
			}

			// Add all inner element nodes to the element
			NodeList list=node.getChildNodes();
			for(int i=0;i<list.getLength();i++) {
				element.addNode(list.item(i));
			}
			// Trimming waits until all child nodes are read, so the whole joined text is trimmed
			// once.
			element.trimMixedCharacters();

			// Add the element to the main elements list
			this.addElement(element);
		}
	}

	/**
	 * Writes a section to the writer
	 * @param section Section to write
	 * @param depth Number of tabs
	 * @param file Writer to write to
	 * @throws IOException
	 */
	private static void writeSection(XMLElement section,int depth,Writer file) throws IOException {
		// Write out the start of the element
		tab(file,depth);
		file.write("<"+section.getName());
		List<String> attributes=section.getAttributes();
		for(String attr : attributes) {
			file.write(" "+attr+"=\""+StringEscapeUtils.escapeXml(section.getAttribute(attr))+"\"");
		}
		// a node might be empty, and have only characters, like <foo>bar</foo>
		String content=section.getCharacters();
		if(content!=null&&content.length()>0) {
			// unescape existing &amp; first so it isn't escaped twice, then
			// escape & and write characters above 127 as numeric entities
			content=content.replaceAll("&amp;","&");
			StringBuffer buf=new StringBuffer();
			for(int i=0;i<content.length();i++) {
				if(content.charAt(i)=='&')
					buf.append("&amp;");
				else if(content.charAt(i)=='<')
					buf.append("&lt;");
				else if(content.charAt(i)>127) {
					// codePointAt returns the whole code point and the next line skips its low
					// surrogate. So U+1F600 is written once as &#128512;, and é is written as
					// &#233;.
					buf.append("&#").append(content.codePointAt(i)).append(";");
					i+=Character.charCount(content.codePointAt(i))-1;
				}
				else
					buf.append(content.charAt(i));
			}
			content=buf.toString();
		}

		// Write out all children
		int num=section.getNumberOfElements();
		if(num!=0) {
			file.write(">\n");
			// When an element has children, its text goes on its own line one level deeper, before
			// all children, wherever it stood in the source. trimMixedCharacters removes that
			// indentation on reload.
			if(content!=null&&content.length()>0) {
				tab(file,depth+1);
				file.write(content+"\n");
			}
			for(int i=0;i<num;i++) {
				writeSection(section.getElement(i),depth+1,file);
			}
			tab(file,depth);
			file.write("</"+section.getName()+">\n");
		} else if(content!=null) {
			// Non-null empty text is written as <a></a>; only null gives <a />.
			file.write(">"+content+"</"+section.getName()+">\n");
		} else {
			file.write(" />\n");
		}
	}

	/**
	 * Helper utility method for writing tabs
	 */
	private static void tab(Writer file,int tabs) throws IOException {
		for(int i=0;i<tabs;i++) {
			file.write('\t');
		}
	}

}
