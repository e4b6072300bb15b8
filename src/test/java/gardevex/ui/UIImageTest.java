/*
 * Checks UIImage loaded from PNG bytes, a GIF file, a BufferedImage and an HTTP URL. It covers
 * scaling with a kept aspect ratio, encoding to JPEG and GIF, and the errors for an unknown MIME
 * type and for toByteArray with no type. The URL case runs a local HttpServer on a free port
 * serving PNG bytes and wraps the loaded image in an ImageContent mail part.
 */
package gardevex.ui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import gardevex.mail.ImageContent;

public class UIImageTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static byte[] png(int w, int h) throws Exception
  {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    img.getGraphics().setColor(Color.red);
    img.getGraphics().fillRect(0, 0, w, h);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  private static BufferedImage read(byte[] bytes) throws Exception
  {
    return ImageIO.read(new ByteArrayInputStream(bytes));
  }

  @Test
  public void loadScaleAndEncode() throws Exception
  {
    UIImage image = new UIImage(png(80, 40));
    assertEquals(80, image.getImageWidth());
    // A height of -1 keeps the aspect ratio: 80 by 40 scaled to width 60 gives 60 by 30.
    image.resizeImage(60, -1);
    assertEquals(60, image.getImageWidth());
    assertEquals(30, image.getImageHeight());
    BufferedImage jpeg = read(image.toByteArray("image/jpeg"));
    assertEquals(60, jpeg.getWidth());
    assertEquals(30, jpeg.getHeight());
    assertEquals(60, read(image.toByteArray("image/gif")).getWidth());
    assertEquals(30, image.toBufferedImage().getHeight());

    File gif = new File(dir.getRoot(), "small.gif");
    image.storeFile(gif);
    // Loaded back from the .gif file, the image reports image/gif and the stored 60 pixel width.
    UIImage fromFile = new UIImage(gif);
    assertEquals("image/gif", fromFile.getMimeType());
    assertEquals(60, fromFile.getImageWidth());
    // An ARGB BufferedImage is accepted directly and keeps its 20 pixel width.
    assertEquals(20, new UIImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB)).toBufferedImage().getWidth());
    try
    {
      // A MIME type with no encoder raises UnsupportedEncodingException.
      image.toByteArray("image/tiff");
      fail();
    }
    catch (java.io.UnsupportedEncodingException e) { }
    try
    {
      // Without a type argument this image gives an IOException.
      image.toByteArray();
      fail();
    }
    catch (java.io.IOException e) { }
  }

  @Test
  public void fromAUrlAndAsAMailPart() throws Exception
  {
    final byte[] bytes = png(16, 8);
    // Port 0 lets the system pick a free port, read back below through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Every path gets the same PNG with its exact byte length.
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    try
    {
      UIImage image = new UIImage("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
      assertEquals(16, image.getImageWidth());
      // The mail part re-encodes the image as JPEG and keeps its 16 pixel width.
      ImageContent part = new ImageContent(image, "image/jpeg");
      assertEquals(16, read(part.toByteArray()).getWidth());
      assertEquals("image/jpeg", part.getContentType());
    }
    finally
    {
      server.stop(0);
    }
  }
}
