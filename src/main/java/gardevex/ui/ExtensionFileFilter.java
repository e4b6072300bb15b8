package gardevex.ui;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Use this class to extend a JFileChooser so it will know how to
 * filter files by extension.
 */
public class ExtensionFileFilter extends FileFilter
{
	private Vector   _extension;
	private String   _description;

	/**
	 * Creates an extension file filter using the passed string
	 * as a description.  Use addExtension() to add extensions
	 * to the filter.  You can also override the accept method
	 * of this file to implement more advanced file filtering.
	 *
	 * @param description The description to be displayed in the
	 * JFileChooser's type field.
	 */
	public ExtensionFileFilter(String description)
	{
		_extension = new Vector();
		_description = description;
	}

	/**
	 * Creates an extension file filter using the passed extension
	 * and string as a description.  Use addExtension() to add more
	 * extensions to the filter.  You can also override the accept
	 * method of this file to implement more advanced file filtering.
	 *
	 * @param extension The extension without preceding dot.
	 * @param description The description to be displayed in the
	 * JFileChooser's type field.
	 */
	public ExtensionFileFilter(String extension, String description)
	{
		_extension = new Vector(1);
		_extension.add("."+extension.toLowerCase());
		_description = description + "(*" + _extension.elementAt(0) + ")";
	}

	/**
	 * Adds the passed extension to this file filter.
	 *
	 * @param extension The extension without preceding dot.
	 */
	public void addExtension(String extension)
	{
		_extension.add("."+extension.toLowerCase());
	}

	/**
	 * Whether the file should be included in the file browser.<B>
	 * If the file is a directory it will automatically be included
	 * in the file browser even if it does not match the filter.
	 *
	 * @param f the file to be included in the file browser.
	 * @return true if the file should be included.
	 */
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;

		for (int i=0; i < _extension.size(); i++)
		{
			String ext = ((String) _extension.elementAt(i)).toLowerCase();

			if (f.getName().toLowerCase().endsWith(ext))
				return true;
		}

		return false;
	}

	/**
	 * Gets the file chooser description.
	 *
	 * @return The description associated with this file filter.
	 */
	public String getDescription()
	{
		return _description;
	}

	/**
	 * Sets the description.
	 *
	 * @param s The description associated with this file filter.
	 */
	public void setDescription(String s)
	{
		_description = s;
	}

	/**
	 * Returns an extension file filter for common image files.
	 *
	 * @return ExtensionFileFilter for files with
	 * extensions gif, and jpg
	 */
	public static ExtensionFileFilter getImageFilter()
	{
		ExtensionFileFilter imageFilter = new ExtensionFileFilter("Image Files");
		imageFilter.addExtension("gif");
		imageFilter.addExtension("jpg");
		return imageFilter;
	}
}
