package gardevex.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A wrapper class for JOptionPane dialogs which allows setting a default parent component and default title.
 * <P>
 * It is encouraged that this class be subclassed to provide additional functionality. Functional details are
 * provided by JOptionPane.
 * 
 * @see		javax.swing.JOptionPane
 */
public class DialogBox
{
	Component _parent;
	String _title;

	/**
	 * Creates an instance of the DialogBox class which will use the null object as it's default parent. As 
	 * a result, the window may be improperly centered in the screen. No title will be displayed by it's default.
	 * <P>
	 * When the parent is a null object the dialogs will be centered in the middle of the screen.
	 */
	public DialogBox()
	{
		_parent = null;
		_title = null;
	}

	/**
	 * Creates an instance of the DialogBox class which will use the specified parent as it's default parent. No 
	 * title will be displayed.
	 * 
	 * @param parent The default parent Component to be used when creating dialogs.
	 */
	public DialogBox(Component parent)
	{
		_parent = parent;
		_title = null;
	}

	/**
	 * Creates an instance of the DialogBox class which will use the null object as it's default parent. As 
	 * a result, the window may be improperly centered in the screen.
	 * <P>
	 * When the parent is a null object the dialogs will be centered in the middle of the screen.
	 * 
	 * @param title The title to be displayed in the title bar area when creating dialogs.
	 */
	public DialogBox(String title)
	{
		_parent = null;
		setTitle(title);
	}

	/**
	 * Sets the title for future dialogs. Pass in null for no title.
	 * 
	 * @param title The title to be displayed in the title bar area when creating dialogs.
	 */
	public void setTitle(String title)
	{
		_title = title;
	}

	/**
	 * Displays an alert dialog using the specified <B>message</B>
	 * 
	 * @param msg The message to be displayed
	 */
	public void alert(String msg)
	{
		JOptionPane.showMessageDialog(_parent, msg, _title == null ? "" : _title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Displays a confirm dialog using the specified <B>message</B>
	 * 
	 * @param msg The message to be displayed
	 */
	public boolean confirm(String msg)
	{
		int yesOrNo;
		if (_title == null) yesOrNo = JOptionPane.showConfirmDialog(_parent, msg, "", JOptionPane.YES_NO_OPTION);
		else yesOrNo = JOptionPane.showConfirmDialog(_parent, msg, _title, JOptionPane.YES_NO_OPTION);

		return (yesOrNo == JOptionPane.YES_OPTION);
	}

	/**
	 * Opens a prompt dialog using the specified <B>message</B>, and returns the text that the user has entered.
	 * 
	 * @param msg The message to be displayed
	 * @return The string that the user entered
	 */
	public String prompt(String msg)
	{
		return JOptionPane.showInputDialog(_parent, msg, _title == null ? "" : _title, JOptionPane.QUESTION_MESSAGE);
	}
}
