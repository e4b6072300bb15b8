// Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGCodec, which no registry
// serves: its encoder writes JPEG through javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Makes JPEG encoders.
 */
public class JPEGCodec
{
  public static JPEGImageEncoder createJPEGEncoder(final OutputStream out)
  {
    return new JPEGImageEncoder()
    {
      public void encode(BufferedImage image) throws IOException
      {
        // JPEG has no alpha: ImageIO writes nothing for such an image
        BufferedImage rgb = image;
        if (image.getType() != BufferedImage.TYPE_INT_RGB)
        {
          rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
          rgb.createGraphics().drawImage(image, 0, 0, null);
        }
        if (!ImageIO.write(rgb, "jpeg", out))
          throw new IOException("No JPEG writer");
        out.flush();
      }
    };
  }
}
