/*
 * Builds HTMLPanels from XHTML table markup written to temporary files and checks the Swing
 * components they yield: inputs, textareas and images found by name, labels for cell text, nested
 * tables, button clicks reaching a controller, and image size after a frame packs. A second test
 * checks the HTMLException messages for markup the panel refuses.
 */
package gardevex.ui;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gardevex.io.FileUtility;

public class HTMLPanelTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private String file(String html) throws Exception
  {
    // Each call makes a new uniquely named file in the temporary folder, which the rule deletes
    // after the test.
    File f = dir.newFile();
    FileUtility.storeText(f, html);
    return f.getPath();
  }

  @Test
  public void panelFromAnXhtmlTable() throws Exception
  {
    File logo = new File(dir.getRoot(), "logo.png");
    // A 4 by 3 PNG written beside the markup so the img elements can load it by path.
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", logo);
    HTMLPanel panel = new HTMLPanel(file("<table width=\"300\" height=\"200\" cellspacing=\"2\" cellpadding=\"1\" bgcolor=\"#eeeeee\">\n"
      + "<tr><td>Name:</td><td><input type=\"text\" name=\"name\" size=\"10\" value=\"Ann\"/></td></tr>\n"
      + "<tr><td>Notes:</td><td><textarea name=\"notes\" rows=\"2\" cols=\"10\">hi</textarea></td></tr>\n"
      + "<tr><td><img name=\"logo\" src=\"" + logo.getPath() + "\" width=\"4\" height=\"3\"/></td>\n"
      + "  <td>\n    <table width=\"100\" height=\"30\"><tr><td><input type=\"text\" name=\"city\"/></td>"
      + "<td><input type=\"button\" name=\"find\" value=\"Find\"/></td></tr></table>\n  </td></tr>\n"
      + "<tr><td><input type=\"button\" name=\"save\" value=\"Save\"/></td></tr>\n"
      + "</table>"));
    // The panel takes the width attribute of the outer table, 300, without any layout pass.
    assertEquals(300, panel.getWidth());
    assertEquals("Ann", ((JTextField) panel.getComponent("name")).getText());
    assertEquals("hi", ((JTextArea) panel.getComponent("notes")).getText());
    assertTrue(panel.getComponent("logo") instanceof UIImage);
    // The first child component is the label made from the "Name:" cell text.
    assertTrue(panel.getComponent(0) instanceof JLabel);

    Hashtable<String, Object> named = new Hashtable<String, Object>();
    // Named components are copied into the given table, including those in the nested table, such
    // as city.
    panel.mergeNamedComponents(named);
    assertTrue(named.containsKey("name") && named.containsKey("city"));
    JButton save = (JButton) panel.getComponent("save");
    final List<String> commands = new Vector<String>();
    // Each click reaches the controller with the button's name as action command, giving save and
    // then find in click order.
    panel.setController((ActionListener) (ActionEvent e) -> commands.add(e.getActionCommand()));
    save.doClick();
    ((JButton) panel.getComponent("find")).doClick();
    assertEquals(java.util.Arrays.asList("save", "find"), commands);

    HTMLPanel picture = new HTMLPanel(file("<table width=\"100\" height=\"100\" cellpadding=\"0\"><tr><td>"
      + "<img name=\"logo\" src=\"" + logo.getPath() + "\" width=\"40\" height=\"30\"/></td></tr></table>"));
    javax.swing.JFrame frame = new javax.swing.JFrame();
    frame.add(picture);
    frame.pack();
    // After pack the image takes the 40 by 30 size from its img attributes, not the 4 by 3 of the
    // file itself.
    assertEquals(new java.awt.Dimension(40, 30), picture.getComponent("logo").getSize());
    frame.dispose();
  }

  @Test
  public void textBesideANestedElementIsRefused() throws Exception
  {
    try
    {
      // The text "Name" shares a cell with an input element.
      new HTMLPanel(file("<table width=\"10\" height=\"10\"><tr><td>Name<input type=\"text\" name=\"n\"/></td></tr></table>"));
      fail();
    }
    catch (HTMLException e)
    {
      assertEquals("Character data cannot coexist with nested HTML", e.getMessage());
    }
    try
    {
      // A table with neither width nor height attribute.
      new HTMLPanel(file("<table><tr><td>x</td></tr></table>"));
      fail();
    }
    catch (HTMLException e)
    {
      assertEquals("Table width and height expected", e.getMessage());
    }
    try
    {
      // An input of type checkbox is reported as an unsupported element.
      new HTMLPanel(file("<table width=\"10\" height=\"10\"><tr><td><input type=\"checkbox\" name=\"c\"/></td></tr></table>"));
      fail();
    }
    catch (HTMLException e)
    {
      assertEquals("Unsupported element input", e.getMessage());
    }
  }
}
