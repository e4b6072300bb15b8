// Stand-in for eTeks' PJA toolkit com.eteks.java2d.PJABufferedImage, which no registry
// serves: a plain BufferedImage, since the JDK draws in headless mode itself.
package com.eteks.java2d;

import java.awt.image.BufferedImage;

public class PJABufferedImage extends BufferedImage
{
  public PJABufferedImage(int width, int height, int type)
  {
    super(width, height, type);
  }
}
