package gardevex.chart;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Renders the same three-region pie and counts pixels of exact colours. This checks that slice
 * areas follow the values, that a zero region draws nothing, that repeated rendering gives the
 * same image and that a larger title font changes the drawing.
 */
public class PieChartTest
{
  /**
   * 300 by 300 pixels on white, with regions valued 30, 10 and 0.
   */
  private static PieChart chart()
  {
    PieChart pie = new PieChart();
    pie.setSize(300, 300);
    pie.setTitle("Sales");
    pie.setDescription("By region, 2024");
    pie.setBackgroundColor(Color.white);
    pie.tipDown(45);
    pie.addRegion("North", Color.red, 30);
    pie.addRegion("South", Color.blue, 10);
    pie.addRegion("Empty", Color.green, 0);
    return pie;
  }

  /**
   * Counts only exact RGB matches, so blended edge pixels are not counted.
   */
  private static int count(BufferedImage img, Color c)
  {
    int n = 0;
    for (int x = 0; x < img.getWidth(); x++)
      for (int y = 0; y < img.getHeight(); y++)
        if (img.getRGB(x, y) == c.getRGB())
          n++;
    return n;
  }

  @Test
  public void slicesInProportionAndRepeatableImages()
  {
    PieChart pie = chart();
    BufferedImage img = pie.getChart();
    int red = count(img, Color.red), blue = count(img, Color.blue);
    // A region valued 0 must draw no pixels.
    assertEquals(0, count(img, Color.green));
    // 30 to 10 gives a ratio of 3. The 2.5 to 3.5 band allows for edge pixels lost to blending.
    assertTrue(red + " " + blue, red > 2.5 * blue && red < 3.5 * blue);

    // Samples every seventh pixel of a second render and expects each to match the first.
    BufferedImage again = pie.getChart();
    for (int x = 0; x < img.getWidth(); x += 7)
      for (int y = 0; y < img.getHeight(); y += 7)
        assertEquals(img.getRGB(x, y), again.getRGB(x, y));
  }

  @Test
  public void fontSettersTakeEffect()
  {
    PieChart big = chart();
    big.setTitleFont(new Font(null, Font.BOLD, 40));
    PieChart plain = chart();
    // A 40-point bold title font must change how many black pixels are drawn.
    assertNotEquals(count(plain.getChart(), Color.black), count(big.getChart(), Color.black));
  }
}
