// Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGImageEncoder, which no
// registry serves: only the member gardevex calls.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Writes a BufferedImage as JPEG.
 */
public interface JPEGImageEncoder
{
  public void encode(BufferedImage image) throws IOException;
}
