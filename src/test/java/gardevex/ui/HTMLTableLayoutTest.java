/*
 * Drives HTMLTableLayout through the calls an HTML table would make: tr opens a row, setters such
 * as rowspan, colspan, align, valign and fill set up the next cell, and td places a component. The
 * GridBagConstraints it assigns are then checked. As in HTML, a cell skips the columns still held
 * by a rowspan from a row above.
 */
package gardevex.ui;

import static org.junit.Assert.*;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class HTMLTableLayoutTest
{
  @Test
  public void cellsLandWhereAnHtmlTableWouldPutThem()
  {
    JPanel panel = new JPanel();
    HTMLTableLayout layout = new HTMLTableLayout();
    panel.setLayout(layout);
    JLabel a = new JLabel("A"), b = new JLabel("B"), c = new JLabel("C"), d = new JLabel("D"), e = new JLabel("E");
    layout.cellspacing(2);
    layout.cellpadding(1);
    layout.tr(0);
    layout.rowspan(2);
    layout.valign("top");
    // a spans rows 0 and 1, so in the second row c starts at column 1.
    layout.td(a);
    layout.align("right");
    layout.td(b);
    layout.tr(0);
    layout.td(c);
    layout.tr(0);
    layout.colspan(2);
    layout.fill(GridBagConstraints.HORIZONTAL);
    layout.td(d);
    layout.tr(0);
    layout.td(e);
    for (JLabel l : new JLabel[] { a, b, c, d, e })
      panel.add(l);

    // Expected values are column, row, column span and row span.
    assertCell(layout.getConstraints(a), 0, 0, 1, 2);
    assertCell(layout.getConstraints(b), 1, 0, 1, 1);
    assertCell(layout.getConstraints(c), 1, 1, 1, 1);
    assertCell(layout.getConstraints(d), 0, 2, 2, 1);
    assertCell(layout.getConstraints(e), 0, 3, 1, 1);
    // valign top with the default left alignment gives NORTHWEST.
    assertEquals(GridBagConstraints.NORTHWEST, layout.getConstraints(a).anchor);
    assertEquals(GridBagConstraints.EAST, layout.getConstraints(b).anchor);
    // c is back to WEST, so the right alignment set for b applied to that cell only.
    assertEquals(GridBagConstraints.WEST, layout.getConstraints(c).anchor);
    assertEquals(GridBagConstraints.HORIZONTAL, layout.getConstraints(d).fill);
    // The HORIZONTAL fill given for d does not carry over to e.
    assertEquals(GridBagConstraints.NONE, layout.getConstraints(e).fill);

    HTMLTableLayout square = new HTMLTableLayout();
    JLabel f = new JLabel("F"), g = new JLabel("G"), h = new JLabel("H");
    square.tr(0);
    square.colspan(2);
    square.rowspan(2);
    square.td(f);
    square.td(g);
    square.tr(0);
    square.td(h);
    // f covers columns 0 and 1 over two rows, so g lands in column 2, and in the next row h also
    // starts at column 2.
    assertCell(square.getConstraints(g), 2, 0, 1, 1);
    assertCell(square.getConstraints(h), 2, 1, 1, 1);
  }

  private static void assertCell(GridBagConstraints gc, int x, int y, int w, int h)
  {
    assertEquals("x", x, gc.gridx);
    assertEquals("y", y, gc.gridy);
    assertEquals("width", w, gc.gridwidth);
    assertEquals("height", h, gc.gridheight);
  }
}
