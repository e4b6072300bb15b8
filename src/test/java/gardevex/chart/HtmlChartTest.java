package gardevex.chart;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Tests that HtmlChart draws one bar per data key, in the order added, with heights in proportion
 * to the values. The height of each bar cell is pulled out of the HTML with a regular expression.
 */
public class HtmlChartTest
{
  @Test
  public void oneBarPerKeyInOrderWithProportionalHeights()
  {
    HtmlChart chart = new HtmlChart();
    chart.addData("mon", 50);
    chart.addData("tue", 100);
    chart.addData("wed", 25.0);
    String html = chart.getHtml();
    // Captures the height attribute of the cell that closes each bar's inner table.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<td bgcolor='[^']*' height='(\\d+)'></td></tr></table>").matcher(html);
    int[] heights = new int[3];
    for (int i = 0; i < 3; i++)
    {
      assertTrue(m.find());
      heights[i] = Integer.parseInt(m.group(1));
    }
    // No fourth bar may follow the three keys.
    assertFalse(m.find());
    // With a tolerance of 1 pixel for rounding, 100 is twice 50 and 50 is twice 25.
    assertEquals(2 * heights[0], heights[1], 1);
    assertEquals(2 * heights[2], heights[0], 1);

    HtmlChart fractions = new HtmlChart();
    fractions.addData("a", 0.2);
    fractions.addData("b", 0.4);
    m = java.util.regex.Pattern.compile("<td bgcolor='[^']*' height='(\\d+)'></td></tr></table>").matcher(fractions.getHtml());
    assertTrue(m.find());
    int low = Integer.parseInt(m.group(1));
    assertTrue(m.find());
    assertEquals(2 * low, Integer.parseInt(m.group(1)), 1);
    // Fractional values are not drawn at tiny raw heights: the taller of the 0.2 and 0.4 bars
    // exceeds 100.
    assertTrue(fractions.getHtml(), Integer.parseInt(m.group(1)) > 100);
  }
}
