/*
 * Parses an HTML fragment with nested divs, a comment, a select whose option has an attribute with
 * no value, and a trailing p, then checks the element tree. It then removes comments and select
 * tags and checks the serialised text, and finally checks entity unescaping.
 */
package gardevex.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class HTMLDocumentTest
{
  @Test
  public void parseNestingValuelessAttributesAndSerialise()
  {
    HTMLDocument doc = new HTMLDocument("<div id=\"x\"><div>inner</div><!-- note --><select><option selected>Red</option><option>Blue</option></select></div><p>after</p>");
    assertEquals(2, doc.getElements().size());
    HTMLElement outer = doc.getElements().get(0);
    assertEquals("div", outer.getTagName());
    assertEquals("x", outer.getAttribute("id"));
    // The inner div, the comment and the select make three children, so the comment counts as an
    // element and the select sits at index 2.
    assertEquals(3, outer.getNumberOfElements());
    HTMLElement select = outer.getElement(2);
    assertEquals(2, select.getNumberOfElements());
    assertTrue(select.getElement(0).hasAttribute("selected"));
    // The option's text is held in a child element of its own.
    assertEquals("Red", select.getElement(0).getElement(0).getText());
    assertEquals("p", doc.getElements().get(1).getTagName());
    assertTrue(doc.dump().contains("inner"));

    doc.removeComments();
    assertFalse(doc.toString().contains("note"));
    doc.removeTags("select");
    assertFalse(doc.toString(), doc.toString().contains("<select"));
    assertTrue(doc.toString(), doc.toString().contains("<div>inner</div>"));
    // The numeric, amp and quot entities decode to their characters, and nbsp becomes a plain
    // space.
    assertEquals("a < b & \"c\" ", HTMLDocument.unescape("a &#60; b &amp; &quot;c&quot;&nbsp;"));
  }
}
