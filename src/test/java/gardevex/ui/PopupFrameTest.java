/*
 * Shows a PopupFrame with a title, colours and three lines of text, paints it into an image of the
 * same 200 by 80 size, and checks that the blue text pixels sit near the middle both ways on a
 * yellow background. It also checks that a showing frame carries the title.
 */
package gardevex.ui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PopupFrameTest
{
  @Test
  public void linesOfCentredTextInAWindow() throws Exception
  {
    PopupFrame popup = new PopupFrame(200, 80);
    popup.setTitle("Please wait");
    popup.setBGColor(Color.yellow);
    popup.setTextColor(Color.blue);
    popup.setText("Saving\nyour order");
    popup.addLine("done");
    // Gives the frame time to appear before it is painted and searched for.
    Thread.sleep(300);
    BufferedImage img = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
    popup.paint(img.getGraphics());
    int blue = 0, left = 200, right = 0, top = 80, bottom = 0;
    for (int x = 0; x < 200; x++)
      for (int y = 0; y < 80; y++)
        if (img.getRGB(x, y) == Color.blue.getRGB())
        {
          blue++;
          left = Math.min(left, x);
          right = Math.max(right, x);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
    assertTrue(blue > 50);
    assertEquals(Color.yellow.getRGB(), img.getRGB(1, 1));
    // The left and right margins of the text match within 10 pixels; the top and bottom margins
    // within 6 on the next line.
    assertTrue(left + " " + right, Math.abs(left - (199 - right)) < 10);
    assertTrue(top + " " + bottom, Math.abs(top - (79 - bottom)) < 6);
    boolean shown = false;
    for (Frame f : Frame.getFrames())
      shown |= f.isShowing() && "Please wait".equals(f.getTitle());
    assertTrue(shown);
    popup.clear();
    popup.destroy();
  }
}
