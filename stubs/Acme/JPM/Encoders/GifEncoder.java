// Stand-in for Acme Labs' Acme.JPM.Encoders.GifEncoder, which no registry serves:
// writes GIF through javax.imageio.
package Acme.JPM.Encoders;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image to a stream as GIF.
 */
public class GifEncoder extends ImageEncoder
{
  public GifEncoder(Image image, OutputStream out)
  {
    super(image, out);
  }

  public void encode() throws IOException
  {
    write("gif", BufferedImage.TYPE_INT_ARGB);
  }
}
