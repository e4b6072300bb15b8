package gardevex.jsp;

import static org.junit.Assert.*;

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
    WebApp.Page page = WebApp.request("/upload", Forms.TYPE,
      Forms.multipart("title=Spring list", "notes;C:\\docs\\list.txt;text/plain=eggs\r\nmilk\r\n", "last=end"));
    assertEquals("title|null|Spring list\nnotes|list.txt|eggs\nmilk\n\nlast|null|end\n", page.body);
  }
}
