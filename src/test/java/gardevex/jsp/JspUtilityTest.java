/*
 * Fetches page.jsp from the embedded web app and checks the lines it prints from JspUtility
 * helpers: the base and secure URLs, the image path, the application directory, the page name, the
 * full request URL and a context flag. It then checks the menu markup rendered for that page.
 */
package gardevex.jsp;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** JspUtility and the menus, in a JSP. */
public class JspUtilityTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    WebApp.start();
  }

  @Test
  public void pageHelpers() throws Exception
  {
    WebApp.Page page = WebApp.get("/page.jsp?x=1");
    String base = "http://127.0.0.1:" + WebApp.port + "/app/";
    assertTrue(page.body, page.body.contains("base=" + base + "\n"));
    assertTrue(page.body.contains("secure=https://127.0.0.1:" + WebApp.port + "/app/\n"));
    assertTrue(page.body.contains("image=/img/\n"));
    // The application directory is the absolute path of src/test/webapp, which is where WebApp
    // deploys the app from.
    assertTrue(page.body.contains("app=" + new java.io.File("src/test/webapp").getAbsolutePath()));
    assertTrue(page.body.contains("page=page.jsp\n"));
    assertTrue(page.body.contains("url=" + base + "page.jsp?x=1\n"));
    assertTrue(page.body.contains("context=true"));
  }

  @Test
  public void menusRenderedForTheCurrentPage() throws Exception
  {
    String menu = WebApp.get("/page.jsp").body;
    menu = menu.substring(menu.indexOf("menu="));
    // The entry for the current page is not rendered as a link to itself.
    assertFalse(menu, menu.contains("href=\"http://127.0.0.1:" + WebApp.port + "/app/page.jsp\""));
    assertTrue(menu, menu.contains("<a href=\"http://other.example/\">Other</a>"));
    assertTrue(menu.contains("javascript:confirmFwd('delete.jsp', 0);"));
    // The apostrophe in the confirmation text is escaped so the JavaScript string stays intact.
    assertTrue(menu, menu.contains("confirm('Really delete Bob\\'s page?')"));
    assertTrue(menu.contains("<img src=\"dot0.gif\""));
    assertTrue(menu.contains("<img src=\"dot1.gif\""));
    assertTrue(menu.contains("/app/sub.jsp\">Sub</a>"));
  }
}
