/*
 * Tests DialogBox by running each blocking dialog call on its own thread through a FutureTask,
 * while the test thread polls the open windows for a showing JDialog with the expected title,
 * fills its text field when text is given and clicks the named button. The task's get blocks until
 * the dialog call returns its value, so answer has to run before get. One parent frame serves the
 * first three dialogs and is disposed whatever the outcome.
 */
package gardevex.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

public class DialogBoxTest
{
  /** Waits for the dialog with the title, then types into it (if text) and presses the button. */
  private static JDialog answer(String title, String text, String button) throws Exception
  {
    // Polls up to 100 times with a 100 ms pause, so a dialog has about ten seconds to appear
    // before the AssertionError.
    for (int i = 0; i < 100; i++)
    {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
        {
          JDialog d = (JDialog) w;
          if (text != null)
            find(d, JTextField.class, null).setText(text);
          find(d, JButton.class, button).doClick();
          return d;
        }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog titled " + title);
  }

  private static <T extends Component> T find(Container c, Class<T> type, String text)
  {
    for (Component child : c.getComponents())
    {
      // A non-null text casts the child to JButton, so a text match works only when searching for
      // buttons; with null text the first component of the type in depth-first order is returned.
      if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText())))
        return type.cast(child);
      if (child instanceof Container)
      {
        T found = find((Container) child, type, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  private static <T> FutureTask<T> show(Callable<T> call)
  {
    FutureTask<T> task = new FutureTask<T>(call);
    // The dialog call blocks until answered, so it must run off the test thread that does the
    // answering.
    new Thread(task).start();
    return task;
  }

  @Test
  public void dialogsWithParentAndTitle() throws Exception
  {
    JFrame parent = new JFrame("Shop");
    parent.setVisible(true);
    try
    {
      DialogBox box = new DialogBox(parent);
      box.setTitle("Orders");
      FutureTask<Boolean> alert = show(() -> { box.alert("Saved."); return true; });
      answer("Orders", null, "OK");
      assertTrue(alert.get());

      FutureTask<Boolean> confirm = show(() -> box.confirm("Delete?"));
      answer("Orders", null, "No");
      assertFalse(confirm.get());

      FutureTask<String> prompt = show(() -> box.prompt("Quantity?"));
      JDialog dialog = answer("Orders", "12", "OK");
      assertEquals("12", prompt.get());
      // The prompt dialog is owned by the frame given to the DialogBox constructor.
      assertSame(parent, dialog.getOwner());

      // A DialogBox made from a title string and no parent frame; its dialog is still found by
      // that title.
      FutureTask<Boolean> plain = show(() -> new DialogBox("Note").confirm("Go on?"));
      answer("Note", null, "Yes");
      assertTrue(plain.get());
    }
    finally
    {
      parent.dispose();
    }
  }
}
