/*
 * Exercises HtmlDocument parsing, matching and editing. A page round-trips unchanged through
 * toString. findMatches selects tags by name, ignoring its case, and by class, matching one word
 * of a multi-word class. Tag element lists can be edited in place, and the edits show in the
 * document. Documents also load from a file, and from a GET or a POST sent to a local JDK
 * HttpServer.
 */
package gardevex.html;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gardevex.io.FileUtility;

public class HtmlDocumentTest
{
  /**
   * PAGE mixes a comment, a nested b tag, an option without a closing tag, an uppercase attribute
   * with no value and a void br, so the round-trip assertion covers each of them.
   */
  private static final String PAGE = "<html><body><!-- nav --><div class=\"item big\" id=\"a\"><b>One</b></div>"
    + "<div class=\"item\" id=\"b\">Two</div><select><option SELECTED>Red<option>Blue</select><br></body></html>";

  @Test
  public void parseFindChangeAndSerialise()
  {
    HtmlDocument doc = new HtmlDocument(PAGE);
    assertEquals(PAGE, doc.toString());

    HtmlTag probe = new HtmlTag("div").addAttribute("class", "item");
    List<HtmlTag> items = doc.findMatches(probe);
    assertEquals(2, items.size());
    assertEquals("a", items.get(0).getAttribute("id"));
    assertEquals(1, doc.findMatches(new HtmlTag("DIV").addAttribute("class", "big")).size());

    HtmlTag option = doc.findMatches(new HtmlTag("option")).get(0);
    assertTrue(option.hasAttribute("selected"));
    // An attribute written without a value counts as present but has a null value, whichever case
    // it is looked up in.
    assertNull(option.getAttribute("selected"));
    assertNull(option.getAttribute("SELECTED"));

    HtmlTag first = items.get(0);
    first.addElement(new HtmlText(" more"));
    first.insertElementAt(new HtmlComment(" c "), 0);
    // After the insert the elements are the comment, the b tag and " more", so removing index 1
    // drops the bold text and gives the expected string.
    first.removeElement(1);
    assertEquals("<div class=\"item big\" id=\"a\"><!-- c --> more</div>", first.toString());
    items.get(1).setElementAt(new HtmlText("Deux"), 0);
    assertTrue(doc.toString().contains("id=\"b\">Deux</div>"));

    // removeComments returns the document, so the calls chain, and removeTags takes a
    // comma-separated list of tag names.
    doc.removeComments().removeTags("select, b");
    assertFalse(doc.toString().contains("<!--"));
    assertFalse(doc.toString(), doc.toString().contains("<select"));
    // The well-formed form closes the void br tag as <br/>.
    assertEquals("<br/>", doc.findMatches(new HtmlTag("br")).get(0).toWellFormedString());
  }

  /**
   * The timeout makes a parser looping on a declaration with no closing '>' fail the test instead
   * of hanging it.
   */
  @Test(timeout = 5000)
  public void unclosedDeclarationEndsTheDocument()
  {
    assertEquals("<!DOCTYPE html", new HtmlDocument("<!DOCTYPE html").toString());
  }

  @Test
  public void flattenKeepsTextOfSimpleTags()
  {
    HtmlDocument doc = new HtmlDocument("<p><b>bold</b> and <i>it</i></p>");
    doc.flatten("b");
    HtmlTag p = (HtmlTag) doc.getElement(0);
    assertEquals(2, p.getNumberOfElements());
    // After flatten("b") the bold tag and the text after it form a single HtmlText, so the p holds
    // two elements: that text and the i tag.
    assertEquals("<b>bold</b> and ", ((HtmlText) p.getElement(0)).toString());
  }

  @Test
  public void fromAFileAndAUrl() throws Exception
  {
    File f = File.createTempFile("page", ".html");
    FileUtility.storeText(f, PAGE);
    assertEquals(PAGE, new HtmlDocument(f).toString());
    f.delete();

    // Port 0 lets the system pick a free port, and the handler echoes the request method and the
    // request body inside a p tag.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = ("<p>" + exchange.getRequestMethod() + " " + new String(gardevex.StringUtility.toString(exchange.getRequestBody()))
        + "</p>").getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try
    {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      // A null parameter table sends a GET with an empty body, while a table sends a POST whose
      // form is URL-encoded, so "a b" arrives as q=a+b.
      assertEquals("<p>GET </p>", new HtmlDocument(url, null).toString());
      Hashtable<String, String> params = new Hashtable<String, String>();
      params.put("q", "a b");
      assertEquals("<p>POST q=a+b</p>", new HtmlDocument(url, params).toString());
    }
    finally
    {
      server.stop(0);
    }
  }
}
