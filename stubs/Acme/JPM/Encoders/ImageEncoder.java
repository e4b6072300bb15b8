// Stand-in for Acme Labs' Acme.JPM.Encoders.ImageEncoder, which no registry serves:
// only the members gardevex calls, doing the work through javax.imageio.
package Acme.JPM.Encoders;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Writes an image to a stream in the format of the subclass.
 */
public abstract class ImageEncoder
{
  protected Image _image;
  protected OutputStream _out;

  public ImageEncoder(Image image, OutputStream out)
  {
    _image = image;
    _out = out;
  }

  /**
   * Writes the image to the stream; the stream is left open.
   */
  public abstract void encode() throws IOException;

  /**
   * Writes the image through ImageIO in the named format; the image is
   * loaded first if it is still loading, and drawn into a BufferedImage
   * of the given type if it is not one of that type.
   */
  protected void write(String format, int type) throws IOException
  {
    BufferedImage buffered;
    if (_image instanceof BufferedImage && ((BufferedImage) _image).getType() == type)
      buffered = (BufferedImage) _image;
    else
    {
      Image loaded = new ImageIcon(_image).getImage();
      int width = loaded.getWidth(null), height = loaded.getHeight(null);
      if (width <= 0 || height <= 0)
        throw new IOException("The image could not be loaded");
      buffered = new BufferedImage(width, height, type);
      buffered.createGraphics().drawImage(loaded, 0, 0, null);
    }
    if (!ImageIO.write(buffered, format, _out))
      throw new IOException("No writer for " + format);
    _out.flush();
  }
}
