/*
 * Starts the web app once, then fetches /text.gif with text, size, colours and font in the query.
 * Each image is checked for status, content type, being wider than tall, the background colour at
 * the corner and at least one text-coloured pixel. With rotate=90 it must be taller than wide, and
 * very large x and y must give status 400.
 */
package gardevex.ui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import gardevex.jsp.WebApp;

public class TextImageTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    WebApp.start();
  }

  private static BufferedImage gif(String query) throws Exception
  {
    WebApp.Page page = WebApp.get("/text.gif?" + query);
    assertEquals(200, page.status);
    assertEquals("image/gif", page.contentType);
    // Decodes the response bytes so the image's size and pixels can be checked.
    return ImageIO.read(new ByteArrayInputStream(page.bytes));
  }

  @Test
  public void textAsAGifTurnedWhenAsked() throws Exception
  {
    BufferedImage flat = gif("text=Hello&size=24&color=cc0000&bgcolor=ffffcc&font=SansSerif");
    assertTrue(flat.getWidth() > flat.getHeight());
    assertEquals(new Color(0xffffcc).getRGB(), flat.getRGB(0, 0));
    boolean red = false;
    for (int x = 0; x < flat.getWidth(); x++)
      for (int y = 0; y < flat.getHeight(); y++)
        red |= flat.getRGB(x, y) == new Color(0xcc0000).getRGB();
    assertTrue(red);
    BufferedImage turned = gif("text=Hello&size=24&color=cc0000&bgcolor=ffffcc&rotate=90");
    assertTrue(turned.getHeight() > turned.getWidth());
    // x and y of 100000 are rejected with status 400.
    assertEquals(400, WebApp.get("/text.gif?text=Hello&x=100000&y=100000").status);
  }
}
