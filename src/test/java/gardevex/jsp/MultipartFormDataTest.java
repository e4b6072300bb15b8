/*
 * Posts a browser-style multipart body to the shop's upload action, then decodes the field list
 * that the action puts into its redirect.
 */
package gardevex.jsp;

import static org.junit.Assert.*;

import java.net.URLDecoder;

import org.junit.BeforeClass;
import org.junit.Test;

public class MultipartFormDataTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    WebApp.start();
  }

  @Test
  public void fieldsAndAFilePartOfABrowsersBody() throws Exception
  {
    WebApp.Page page = WebApp.request("/shop", Forms.TYPE, Forms.multipart("action=upload",
      "title=Spring list", "notes;C:\\docs\\list.txt;text/plain=eggs\r\nmilk\r\n", "last=caf\u00e9"));
    assertEquals(page.body, 302, page.status);
    // The file part's Windows path is cut down to list.txt, its CRLF line ends come back as LF,
    // and é survives the UTF-8 round trip.
    assertEquals("title|null|Spring list\nnotes|list.txt|eggs\nmilk\n\nlast|null|caf\u00e9\n",
      URLDecoder.decode(page.location.substring(page.location.indexOf("?n=") + 3), "UTF-8"));
  }
}
