/*
 * Starts WebApp once for the class and sends requests to the Struts application. A default
 * CookieManager keeps the session cookie between requests, so a login carries over to later
 * requests; it is reset in finally.
 */
package gardevex.struts;

import static org.junit.Assert.*;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.BeforeClass;
import org.junit.Test;

import gardevex.jsp.WebApp;

/** The library's Struts pieces in a Struts 1 application (src/test/webapp/WEB-INF/struts-config.xml). */
public class StrutsApplicationTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    WebApp.start();
  }

  @Test
  public void loginRequiredAndDispatchedMethods() throws Exception
  {
    CookieHandler.setDefault(new CookieManager());
    try
    {
      WebApp.Page page = WebApp.get("/list.do");
      // Without a logged-in session, /list.do redirects to the login action.
      assertEquals(302, page.status);
      assertTrue(page.location, page.location.endsWith("/app/login.do"));
      assertEquals("logged in", WebApp.get("/login.do").body);
      assertEquals("list of ann at /list.do list.do", WebApp.get("/list.do").body);
      assertEquals("unspecified", WebApp.get("/plain.do").body);
    }
    finally
    {
      CookieHandler.setDefault(null);
    }
  }

  @Test
  public void convertersRegisteredByThePlugin() throws Exception
  {
    CookieHandler.setDefault(new CookieManager());
    try
    {
      WebApp.get("/login.do");
      // %24 decodes to $, so the form's price is "$7.25", which is 725 cents.
      assertEquals("725 5.00 42", WebApp.post("/price.do", "price=%247.25").body);
    }
    finally
    {
      CookieHandler.setDefault(null);
    }
  }
}
