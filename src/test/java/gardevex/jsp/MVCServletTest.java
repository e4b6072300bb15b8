/*
 * Posts to the shop actions at /shop and checks how MVCServlet dispatches them. The action field
 * selects a handler, and a handler returning null redirects to forward_url. An unknown or missing
 * action, or an off-site forward, yields a 200 page with the error. With an errorpage set, the
 * error travels through the session and is shown on that page once, HTML-escaped. Multipart forms
 * must have action as their first field.
 */
package gardevex.jsp;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MVCServletTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    WebApp.start();
  }

  @Test
  public void actionsRedirectAndErrors() throws Exception
  {
    WebApp.Page ok = WebApp.post("/shop", "action=save&name=pen&forward_url=done.jsp");
    assertEquals(302, ok.status);
    assertTrue(ok.location, ok.location.endsWith("/app/done.jsp"));

    WebApp.Page unknown = WebApp.post("/shop", "action=fly&forward_url=done.jsp");
    assertEquals(200, unknown.status);
    assertTrue(unknown.body.contains("Action fly not recognized."));
    assertTrue(WebApp.post("/shop", "forward_url=done.jsp").body.contains("No action defined."));
    WebApp.Page away = WebApp.post("/shop", "action=save&name=pen&forward_url=http://elsewhere.example/");
    assertEquals(200, away.status);
    assertTrue(away.body.contains("The forward url must be on this site."));
  }

  @Test
  public void errorShownOnTheErrorPageThroughTheSession() throws Exception
  {
    // The default cookie handler keeps the session cookie across requests, so the error stored by
    // one request is visible to the next. It is reset in the finally block so other tests run
    // without it.
    java.net.CookieManager cookies = new java.net.CookieManager();
    java.net.CookieHandler.setDefault(cookies);
    try
    {
      WebApp.Page failed = WebApp.post("/shop", "action=save&forward_url=done.jsp&errorpage=done.jsp");
      assertEquals(302, failed.status);
      assertTrue(WebApp.get("/done.jsp").body.contains("A name is needed."));
      // The second fetch no longer shows the message, so it is shown once and then dropped.
      assertFalse(WebApp.get("/done.jsp").body.contains("A name is needed."));
      WebApp.post("/shop", "action=%3Cb%3Efly&forward_url=done.jsp&errorpage=done.jsp");
      String shown = WebApp.get("/done.jsp").body;
      // The markup sent in the action name comes back escaped.
      assertTrue(shown, shown.contains("<p class=\"error\">Form error: Action &lt;b&gt;fly not recognized.</p>"));
    }
    finally
    {
      java.net.CookieHandler.setDefault(null);
    }
  }

  @Test
  public void multipartFormWithActionFirst() throws Exception
  {
    WebApp.Page page = WebApp.request("/shop", Forms.TYPE, Forms.multipart("action=upload", "name=pen"));
    assertEquals(page.body, 302, page.status);
    // handleUpload lists name|filename|value for each field after action, URL-encoded, so %7C is |
    // and %0A a newline; a plain field's filename is null.
    assertTrue(page.location, page.location.endsWith("/app/done.jsp?n=name%7Cnull%7Cpen%0A"));
    page = WebApp.request("/shop", Forms.TYPE, Forms.multipart("name=pen", "action=save"));
    // With action as the second field the form is refused.
    assertTrue(page.body.contains("must have their first input field be action"));
  }
}
