package gardevex.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A frame object that can quickly be used as a popup.
 * <P>
 * <H3>Installation</H3>
 * <Code>PopupFrame popFrame = new PopupFrame(200, 200)</Code>
 * <H3>Simple Text</H3>
 * <Code>popFrame.setText("This is some text.");</Code><BR>
 * OR<BR>
 * <Code>popFrame.setText("This is line 1.\n" + 
 *                         "This is line 2.\n" + 
 *                         "This is line 3.\n");</Code>
 */
public class PopupFrame extends JComponent
{
	private JFrame   _frame;
	private Color    _bgcolor = Color.white, _textColor = Color.black;
	private Vector   _lines;
	private Vector   _fonts;
	private int      _width, _height;
	private Font     _defaultFont;

	/**
	 * Creates a PopupFrame instance with the specified size.
	 *
	 * @param width The pixel width
	 * @param height The pixel height
	 */
	public PopupFrame(int width, int height)
	{
		setMinimumSize(new Dimension(width, height));
		setPreferredSize(new Dimension(width, height));

		_width   = width;
		_height  = height;
		_lines   = new Vector();
		_fonts   = new Vector();
		_defaultFont = new Font(null, Font.BOLD, 12);

		_frame = new JFrame();
		// The frame is 10 pixels wider and 30 taller than the drawing area; 200 by 200 gives 210
		// by 230.
		_frame.setSize(width + 10, height + 30);
		JPanel panel = new JPanel();
		panel.setMinimumSize(new Dimension(width, height));
		panel.setMaximumSize(new Dimension(width, height));
		panel.add(this);
		_frame.getContentPane().add(panel);
		// The frame becomes visible as soon as the object is built.
		_frame.show();
		repaint();
	}

	/**
	 * Frees resources used by this object.<BR>
	 * <I>this <B>must</B> be called before deleting the object
	 */
	public void destroy()
	{
		// Closes the frame and releases its native window resources.
		_frame.dispose();
	}

	/**
	 * Sets the background color of the component.
	 *
	 * @param c The desired color.
	 */
	public void setBGColor(Color c)
	{
		_bgcolor = c;
		paintImmediately(0, 0, _width, _height);
	}

	/** Sets the text color of this component.
	 *
	 * @param c The desired color.
	 */
	public void setTextColor(Color c)
	{
		_textColor = c;
		paintImmediately(0, 0, _width, _height);
	}

	/**
	 * Sets the title of this component.
	 *
	 * @param s The desired title.
	 */
	public void setTitle(String s)
	{
		_frame.setTitle(s);
	}

	/**
	 * Convenience method.
	 *
	 * @param text The text to be added(use \n for multi lines)
	 */
	public void setText(String text)
	{
		setText(text, _defaultFont);
	}

	/**
	 * Convenience method. Use this method
	 * if you wante multi lines of different font styles.
	 *
	 * @param text The text to be added(use \n for multi lines)
	 * @param f The font of the text being added.
	 */
	public void setText(String text, Font f)
	{
		// StringTokenizer skips empty tokens, so "a\n\nb" adds two lines, not three.
		StringTokenizer tok = new StringTokenizer(text, "\n");
		while (tok.hasMoreTokens())
			addLine(tok.nextToken(), f);
	}

	/**
	 * Removes all text from the component.
	 */
	public void clear()
	{
		_lines = new Vector();
		_fonts = new Vector();
		paintImmediately(0, 0, _width, _height);
	}

	/**
	 * Adds text to the bottom of this component.
	 *
	 * @param s The text to be added
	 */
	public void addLine(String s)
	{
		if (_defaultFont == null) return;
		addLine(s, _defaultFont);
		paintImmediately(0, 0, _width, _height);
	}

	/**
	 * Adds text to the bottom of this component.
	 *
	 * @param s The text to be added
	 * @param f The font the text should be painted in
	 */
	public void addLine(String s, Font f)
	{
		_lines.add(s);
		_fonts.add(f);
		// The font of each added line becomes the default for later addLine(String) and
		// setText(String) calls.
		_defaultFont = f;
		paintImmediately(0, 0, _width, _height);
	}

	/**
	 * Paints the component with the current settings.
	 * For best results, do not call this method directly,
	 * but use repaint() instead.
	 */
	public void paint(Graphics g)
	{
		g.setColor(_bgcolor);
		g.fillRect(0, 0, _width, _height);
		g.setColor(_textColor);

		for (int i=0; i < _lines.size(); i++)
		{
			g.setFont((Font) _fonts.elementAt(i));

			String s = (String) _lines.elementAt(i);
			g.drawString(s, getX(i,g), getY(i,g));
		}

		// After painting, the default becomes the Graphics font, which is the last line's font
		// when lines exist.
		_defaultFont = g.getFont();
	}

	private int getX(int line, Graphics g)
	{
		String linetext = (String) _lines.elementAt(line);
		g.setFont((Font) _fonts.elementAt(line));

		int linewidth = g.getFontMetrics().stringWidth(linetext);

		// Centres the line horizontally: a width of 200 and text 80 pixels wide give x = 60. Text
		// wider than the component gives a negative x.
		return (_width - linewidth) / 2;
	}

	private int getY(int line, Graphics g)
	{
		g.setFont((Font) _fonts.elementAt(line));
		int lineheight = g.getFontMetrics().getHeight();

		return ((_height - (lineheight * _lines.size())) / 2) + (line * lineheight) + g.getFontMetrics().getAscent();
	}
}
