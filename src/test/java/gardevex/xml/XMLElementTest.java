/*
 * Loads an XML string with a declaration and a comment, then queries names, attributes and
 * children by index, by name and by attribute value. It adds an element whose text and attribute
 * need escaping, stores the tree to a temporary file and loads it back for comparison. A second
 * round checks mixed content with CDATA and a character outside the Basic Multilingual Plane, and
 * a mismatched closing tag must throw XMLParseException.
 */
package gardevex.xml;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class XMLElementTest
{
  @Test
  public void loadQueryBuildStoreAndLoadAgain() throws Exception
  {
    XMLElement root = XMLElement.loadFromString("<?xml version=\"1.0\"?><!-- people --><people version=\"2\" lang=\"en\">"
      + "<person id=\"1\">Ann</person><person id=\"2\">Bob</person><group/></people>");
    assertEquals("people", root.getName());
    assertEquals("2", root.getAttribute("version"));
    assertEquals(2, root.getNumberOfAttributes());
    // The declaration and comment are not counted as children; the empty group element is.
    assertEquals(3, root.getNumberOfElements());
    assertEquals("Bob", root.getElement(1).getCharacters());
    assertEquals("group", root.getElement("group").getName());
    assertEquals(2, root.getElements("person").size());
    // Finds the first person whose id attribute is 1.
    assertEquals("Ann", root.getElementByAttribute("person", "id", "1").getCharacters());

    XMLElement note = new XMLElement("note", "a < b & c");
    note.setAttribute("title", "\"x\" & <y>");
    root.addElement(note);
    File f = File.createTempFile("people", ".xml");
    // store has to escape the <, & and quotes so the load below reads back the same text and
    // attribute.
    root.store(f.getPath());
    XMLElement again = XMLElement.load(f.getPath());
    f.delete();
    assertEquals(root.getNumberOfElements(), again.getNumberOfElements());
    for (int i = 0; i < root.getNumberOfElements(); i++)
      assertEquals(root.getElement(i).toString(), again.getElement(i).toString());
    assertEquals("en", again.getAttribute("lang"));
    assertEquals("a < b & c", again.getElement("note").getCharacters());
    assertEquals("\"x\" & <y>", again.getElement("note").getAttribute("title"));
    // A self-closing root element keeps its attribute.
    assertEquals("1", XMLElement.loadFromString("<table width=\"1\"/>").getAttribute("width"));

    XMLElement mixed = XMLElement.loadFromString("<list>Shopping<item>a<![CDATA[<b>]]>c</item>\n</list>");
    // The list's own text is Shopping alone; the newline before the closing tag is not part of it.
    assertEquals("Shopping", mixed.getCharacters());
    // The CDATA section joins the surrounding text unparsed, giving a, <b> and c.
    assertEquals("a<b>c", mixed.getElement(0).getCharacters());
    // A surrogate pair for one character outside the Basic Multilingual Plane must survive store
    // and load.
    mixed.getElement(0).setCharacters("smile \ud83d\ude00");
    mixed.store(f.getPath());
    again = XMLElement.load(f.getPath());
    f.delete();
    assertEquals("Shopping", again.getCharacters());
    assertEquals("smile \ud83d\ude00", again.getElement(0).getCharacters());
  }

  @Test(expected = XMLParseException.class)
  public void malformedDocument() throws Exception
  {
    XMLElement.loadFromString("<a><b></a>");
  }
}
