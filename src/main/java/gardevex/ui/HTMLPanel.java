/*
 * Builds a Swing panel from an XML tree of nested table, tr and td elements, using an
 * HTMLTableLayout grid. parseTable turns table attributes into panel size, colors and border, then
 * walks rows and cells in document order, setting the layout's pending cell attributes before each
 * td call. Each cell becomes a label, a single parsed child component, or an empty placeholder
 * panel. Named components are recorded in a map, and nested tables merge their names into the
 * parent's map. setController runs after construction and attaches listeners to the collected
 * components, recursing into nested panels.
 */
package gardevex.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.FileNotFoundException;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import gardevex.xml.XMLElement;
import gardevex.xml.XMLParseException;

/**
 * Converts an HTML file to a layout
 */
public class HTMLPanel extends JPanel
{
	Hashtable _namedComponents;
	Vector _components;
	
	/**
	 * Creates an HTMLPanel instance.
	 * 
	 * @param htmlfile The HTML file to parse
	 */
    public HTMLPanel(String htmlfile) throws HTMLException, FileNotFoundException
    {
		// An XMLParseException is rethrown as HTMLException, while FileNotFoundException from
		// loading passes through unchanged.
		try
		{
			XMLElement rootElement = XMLElement.load(htmlfile);
			if (rootElement == null)
				throw new HTMLException("File "+htmlfile+" didn't load successfully.");

			parseTable(rootElement);
		}
		catch (XMLParseException e)
		{
			throw new HTMLException(e.getMessage());
		}
    }

	/**
	 * Constructor for when a table if found within the HTML
	 * 
	 * @param xml The XML table
	 */
	public HTMLPanel(XMLElement xml) throws HTMLException
	{
		parseTable(xml);
	}
	
	/**
	 * Returns the named component (if one exists)
	 */
	public Component getComponent(String name)
	{
		// A name that was never registered returns null; a null name makes Hashtable throw
		// NullPointerException.
		return (Component) _namedComponents.get(name);
	}

	/**
	 * Merges all the named components stored in the passed
	 * Hashtable with the named components found in this panel
	 */
	public void mergeNamedComponents(Hashtable ht)
	{
		// Entries already in ht under the same name are overwritten by this panel's components.
		ht.putAll(_namedComponents);
	}

	/**
	 * This is where you set the controller of this panel
	 */
	public void setController(EventListener controller)
	{
		for (int i=0; i < _components.size(); i++)
		{
			Object obj = _components.elementAt(i);

			if (obj instanceof JButton)
			{
				JButton button = (JButton) obj;
				if (controller instanceof ActionListener)
				{
					button.addActionListener((ActionListener) controller);
					// The action command is the component's name, which parseComponent sets from
					// the element's name attribute, so the controller can tell sources apart.
					button.setActionCommand(button.getName());
				}
			}
			else if (obj instanceof JTextField)
			{
				JTextField text = (JTextField) obj;
				if (controller instanceof ActionListener)
				{
					text.addActionListener((ActionListener) controller);
					text.setActionCommand(text.getName());
				}
			}
			else if (obj instanceof HTMLPanel)
				((HTMLPanel) obj).setController(controller);

			// Every collected component, including labels and nested panels, also gets focus, key
			// and mouse listeners for each interface the controller implements.
			if (obj instanceof Component)
			{
				Component comp = (Component) obj;

				if (controller instanceof FocusListener)
					comp.addFocusListener((FocusListener) controller);
				if (controller instanceof KeyListener)
					comp.addKeyListener((KeyListener) controller);
				if (controller instanceof MouseListener)
					comp.addMouseListener((MouseListener) controller);
			}
		}
	}

	/**
	 * Accepts hex with or without a leading '#', so "#FF0000" becomes "0xFF0000" and decodes to
	 * red; malformed input throws NumberFormatException, not HTMLException.
	 */
	private Color decodeColor(String hex)
	{
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		
		return Color.decode("0x"+hex);
	}
	
	private void parseTable(XMLElement xml) throws HTMLException
	{
		if (!xml.getName().toLowerCase().equals("table"))
			throw new HTMLException("Start of table expected.");

		HTMLTableLayout layout = new HTMLTableLayout();
		
		String csstring  = xml.getAttribute("cellspacing");
		String cpstring  = xml.getAttribute("cellpadding");
		String twidth    = xml.getAttribute("width");
		String theight   = xml.getAttribute("height");
		String tborder   = xml.getAttribute("border");
		String tbordercolor = xml.getAttribute("bordercolor");
		String tbgcolor  = xml.getAttribute("bgcolor");
		String tcolor    = xml.getAttribute("color");

		if (csstring != null)
			layout.cellspacing(Integer.parseInt(csstring));
		if (cpstring != null)
			layout.cellpadding(Integer.parseInt(cpstring));

		// Both width and height are required; like every numeric attribute here, a non-numeric
		// value throws NumberFormatException.
		if ((twidth != null) && (theight != null))
			 setSize(Integer.parseInt(twidth), Integer.parseInt(theight));
		else
			throw new HTMLException("Table width and height expected");

		if (tbgcolor != null)
			setBackground(decodeColor(tbgcolor));
		if (tcolor != null)
			setForeground(decodeColor(tcolor));
		// The border attribute is the line thickness; bordercolor only takes effect with it and
		// defaults to black.
		if (tborder != null)
		{
			if (tbordercolor != null)
				setBorder(new LineBorder(decodeColor(tbordercolor), Integer.parseInt(tborder)));
			else
				setBorder(new LineBorder(Color.black, Integer.parseInt(tborder)));
		}
		
		 // now start parsing rows in this table
		
		_namedComponents = new Hashtable();
		// The maps must exist before the row loop, because parseComponent writes names into
		// _namedComponents and nested tables merge into it.
		_components = new Vector();
		
		for (int i=0; i < xml.getNumberOfElements(); i++)
		{
			XMLElement tr = xml.getElement(i);
			if (!tr.getName().toLowerCase().equals("tr"))
				throw new HTMLException("tr expected");

			// A missing row height becomes weight 0, which tr stores as weighty for the new row.
			String trheight = tr.getAttribute("height");
			if (trheight == null)
				trheight = "0";
			layout.tr(Integer.parseInt(trheight));

			for (int j=0; j < tr.getNumberOfElements(); j++)
			{
				XMLElement td = tr.getElement(j);
				if (!td.getName().toLowerCase().equals("td"))
					throw new HTMLException("td expected");

				String tdwidth   = td.getAttribute("width");
				if (tdwidth == null)
					tdwidth = "0";
					
				String colspan   = td.getAttribute("colspan");
				String rowspan   = td.getAttribute("rowspan");
				String align     = td.getAttribute("align");
				String valign    = td.getAttribute("valign");
				String hspace    = td.getAttribute("hspace");
				String vspace    = td.getAttribute("vspace");

				// These setters change the layout's pending constraints; td resets them to
				// defaults after use, so they apply only to this cell.
				if (colspan != null)
					layout.colspan(Integer.parseInt(colspan));
				if (rowspan != null)
					layout.rowspan(Integer.parseInt(rowspan));
				if (align != null)
					layout.align(align);
				if (valign != null)
					layout.valign(valign);
				if (hspace != null)
					layout.hspace(Integer.parseInt(hspace));
				if (vspace != null)
					layout.vspace(Integer.parseInt(vspace));

				Component component = null;
				
				// Whitespace-only text counts as empty, so a cell holding only spaces and one
				// nested element is parsed as that element.
				if (td.getCharacters() != null && !td.getCharacters().trim().equals(""))
				{
					if (td.getNumberOfElements() > 0)
						throw new HTMLException("Character data cannot coexist with nested HTML");

					component = new JLabel(td.getCharacters());
					if (tcolor != null)
						((JLabel) component).setForeground(decodeColor(tcolor));
			
					_components.add(component);
				}
				else
				{
					// A cell with no child still gets a blank JPanel so the layout advances a
					// column, but that placeholder is never added to _components.
					if (td.getNumberOfElements() > 1)
						throw new HTMLException("Multiple nested HTML statements not allowed");
					else if (td.getNumberOfElements() == 1)
					{
						component = parseComponent(td.getElement(0));
						_components.add(component);
					}
					else
						component = new JPanel();
				}
				
				// td must come after all attribute setters for this cell because it consumes and
				// then clears them.
				layout.td(component, Integer.parseInt(tdwidth));
			}
		}
		
		setLayout(layout);
		
		// GridBagLayout already holds copies of each component's constraints from td; add without
		// constraints passes null, which keeps them.
		for (int i=0; i < _components.size(); i++)
			add((Component) _components.elementAt(i));
	}

	private Component parseComponent(XMLElement xml) throws HTMLException
	{
		Component component = null;

		String name  = xml.getAttribute("name");
		
		if (xml.getName().toLowerCase().equals("input"))
		{
			String type = xml.getAttribute("type");
			String value = xml.getAttribute("value");
			
			if (type == null)
				throw new HTMLException("Input type expected");
			
			// Element names are compared case-insensitively, but input types only match exactly
			// "text" or "button"; any other type leaves component null and fails below.
			if (type.equals("text"))
			{
				JTextField textField = new JTextField();
				
				String textSize = xml.getAttribute("size");
				if (textSize != null)
					textField.setColumns(Integer.parseInt(textSize));
				if (value != null)
					textField.setText(value);
				
				component = textField;
			}
			else if (type.equals("button"))
			{
				JButton button = new JButton();
				if (value == null)
					button.setText("Button");
				else
					button.setText(value);
				component = button;
			}
		}
		else if (xml.getName().toLowerCase().equals("textarea"))
		{
			JTextArea textArea = new JTextArea();
				
			String rows = xml.getAttribute("rows");
			String cols = xml.getAttribute("cols");
			String content = xml.getCharacters();
			
			if (rows != null)
				textArea.setRows(Integer.parseInt(rows));
			if (cols != null)
				textArea.setColumns(Integer.parseInt(cols));
			if (content != null)
				textArea.setText(content);

			component = textArea;
		}
		else if (xml.getName().toLowerCase().equals("table"))
		{
			// The recursive constructor builds the nested table, and merging copies its named
			// components so getComponent on the outer panel finds them.
			HTMLPanel panel = new HTMLPanel(xml);
			panel.mergeNamedComponents(_namedComponents);
			component = panel;
		}
		else if (xml.getName().toLowerCase().equals("img"))
		{
			String src    = xml.getAttribute("src");
			String width  = xml.getAttribute("width");
			String height = xml.getAttribute("height");
			
			if (src == null)
				throw new HTMLException("src missing from image");
			
			// src is passed to UIImage before width and height are checked, so a missing size
			// still fails after the image is created.
			UIImage image = new UIImage(src);
			
			if (width == null)
				throw new HTMLException("width missing from image");
			if (height == null)
				throw new HTMLException("height missing from image");
				
			image.setPreferredSize(new Dimension(Integer.parseInt(width), Integer.parseInt(height)));
			component = image;
		}

		// Tables are skipped because their named children were already merged and the table's own
		// name is never registered.
		if (!xml.getName().toLowerCase().equals("table"))
		{
			if ((component != null) && (name != null))
			{
				component.setName(name);
				// A duplicate name replaces the earlier component in the map.
				_namedComponents.put(name, component);
			}
		}

		// Reached with null for unknown element names and for input elements whose type is not
		// text or button.
		if (component == null)
			throw new HTMLException("Unsupported element " + xml.getName());
		return component;
	}
}
