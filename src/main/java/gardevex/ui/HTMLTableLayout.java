package gardevex.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTextField;

/**
 * A table layout that excepts typical HTML table parameters
 */
public class HTMLTableLayout extends GridBagLayout
{
	/**
	 * Per column, the number of following rows still taken by a rowspan. It is fixed at 100
	 * columns, so a column index of 100 or more throws ArrayIndexOutOfBoundsException.
	 */
	private int[] _rowSpans;
	private GridBagConstraints _constraints = new GridBagConstraints();

	/**
	 * Creates a HTMLTableLayout instance.
	 */
	public HTMLTableLayout()
	{
		_constraints.gridx = 0;
		// Starts at -1 so the first tr() moves to row 0.
		_constraints.gridy = -1;
		_rowSpans = new int[100];
		for (int i=0; i < _rowSpans.length; i++)
			_rowSpans[i] = 0;
		// Padding and spacing are 2 pixels when the table sets none.
		cellpadding(2);
		cellspacing(2);
		defaultConstraints();
	}
	
	/**
	 * Sets the spacing between cells
	 */
	public void cellspacing(int xy)
	{
		cellspacing(xy, xy);
	}
	
	/**
	 * Sets the spacing between cells
	 */
	public void cellspacing(int x, int y)
	{
		cellspacing(x, y, x, y);
	}

	/**
	 * Sets the spacing between cells
	 */
	public void cellspacing(int t, int r, int b, int l)
	{
		_constraints.insets = new Insets(t, r, b, l);
	}

	/**
	 * Sets the padding in pixels between the cell's components and it's borders
	 */
	public void cellpadding(int xy)
	{
		cellpadding(xy, xy);
	}
	
	/**
	 * Sets the padding in pixels between the cell's components and it's borders
	 */
	public void cellpadding(int x, int y)
	{
		// ipadx and ipady add to the component's minimum size.
		_constraints.ipadx = x;
		_constraints.ipady = y;
	}
	
	/**
	 * Begins a new row of cells before adding the next row. The
	 * passed value represents the relative height of the cell.
	 * Zero will tend to shrink the cell as much as possible.
	 * Higher values will tend for the cell to fill more space.
	 */
	public void tr(int height)
	{
		_constraints.gridx = 0;
		_constraints.gridy = _constraints.gridy + 1;
		_constraints.weighty = height;
	}

	/**
	 * Adds a new component to the next cell in the row. If the
	 * component is not added using tr() where it should be,
	 * bad things will happen - some cells will be skipped!
	 */
	public void td(Component component)
	{
		td(component, 0);
	}

	/**
	 * Adds a new component to the next cell in the row. If the
	 * component is not added using tr() where it should be,
	 * bad things will happen - some cells will be skipped!
	 * The width parameter represents the relative width of the
	 * cell within it's row. Zero will tend to shrink the cell
	 * as much as possible. Higher values will tend for the cell
	 * to fill more space.
	 */
	public void td(Component component, int width)
	{
		_constraints.weightx = width;
		// Skips columns still covered by a rowspan from an earlier row, counting each one down.
		// Example: a cell at column 0 with rowspan 3 stores 2, so the first td of each of the next
		// two rows starts at column 1.
		while (_rowSpans[_constraints.gridx] > 0)
			_rowSpans[_constraints.gridx++]--;
		// Records for how many later rows each spanned column stays occupied.
		for (int i = 0; i < _constraints.gridwidth; i++)
			_rowSpans[_constraints.gridx + i] = _constraints.gridheight - 1;
		// Text fields stretch horizontally unless a fill was set for this cell.
		if ((component instanceof JTextField) && (_constraints.fill == GridBagConstraints.NONE))
			fill(GridBagConstraints.HORIZONTAL);
		if (component instanceof UIImage)
			fill(GridBagConstraints.BOTH);

		// setConstraints stores a copy, which is why one GridBagConstraints object can be reused
		// and changed for every cell.
		setConstraints(component, _constraints);

		// Only the first cell of a row carries the row weight; GridBagLayout uses the largest
		// weight in a row, so one cell is enough.
		_constraints.weighty = 0;
		_constraints.gridx += _constraints.gridwidth;

		// Resets span, alignment and fill. Insets and padding, including hspace and vspace, carry
		// over to later cells.
		defaultConstraints();
	}

	/**
	 * Sets the horizontal span for the next cell to be added.
	 * Use values > 1 to span multiple horizontal cells.
	 */
	public void colspan(int cspan)
	{
		_constraints.gridwidth = cspan;
	}

	/**
	 * Sets the vertical span for the next cell to be added.
	 * Use values > 1 to span multiple vertical cells.
	 */
	public void rowspan(int rspan)
	{
		_constraints.gridheight = rspan;
	}

	/**
	 * Sets the horizontal padding for multiple cells.
	 */
	public void hspace(int h)
	{
		// Shares ipadx with cellpadding; the last call wins, and since td does not reset it, it
		// holds for all later cells.
		_constraints.ipadx = h;
	}

	/**
	 * Sets the vertical padding for multiple cells.
	 */
	public void vspace(int v)
	{
		_constraints.ipady = v;
	}

	/**
	 * Sets the fill parameter for the next cell.
	 */
	public void fill(int parameter)
	{
		_constraints.fill = parameter;
	}

	/**
	 * Sets the component constraints margin space around components.
	 */
	public void insets(Insets insets)
	{
		_constraints.insets = insets;
	}

	/**
	 * Sets the horizontal alignment for the next component to be added.
	 */
	public void align(String how)
	{
		if (how != null)
		{
			// Changes only the horizontal part of the anchor and keeps the vertical part; for
			// example NORTH with "right" becomes NORTHEAST. Unknown values leave the anchor
			// unchanged.
			int anchor = _constraints.anchor;

			if (how.toLowerCase().equals("right"))
			{
				if (anchor == GridBagConstraints.NORTH ||
			      	anchor == GridBagConstraints.NORTHWEST)
					_constraints.anchor = GridBagConstraints.NORTHEAST;
				else if (anchor == GridBagConstraints.SOUTH ||
				   	anchor == GridBagConstraints.SOUTHWEST)
					_constraints.anchor = GridBagConstraints.SOUTHEAST;
				else if (anchor == GridBagConstraints.CENTER ||
				   	anchor == GridBagConstraints.WEST)
					_constraints.anchor = GridBagConstraints.EAST;
			}
			else if (how.toLowerCase().equals("left"))
			{
				if (anchor == GridBagConstraints.NORTH ||
					anchor == GridBagConstraints.NORTHEAST)
					_constraints.anchor = GridBagConstraints.NORTHWEST;
				else if (anchor == GridBagConstraints.SOUTH ||
					anchor == GridBagConstraints.SOUTHEAST)
					_constraints.anchor = GridBagConstraints.SOUTHWEST;
				else if (anchor == GridBagConstraints.EAST ||
					anchor == GridBagConstraints.CENTER)
					_constraints.anchor = GridBagConstraints.WEST;
			}
			else if (how.toLowerCase().equals("center"))
			{
				if (anchor == GridBagConstraints.NORTHEAST ||
					anchor == GridBagConstraints.NORTHWEST)
					_constraints.anchor = GridBagConstraints.NORTH;
				else if (anchor == GridBagConstraints.SOUTHEAST ||
					anchor == GridBagConstraints.SOUTHWEST)
					_constraints.anchor = GridBagConstraints.SOUTH;
				else if (anchor == GridBagConstraints.EAST ||
					anchor == GridBagConstraints.WEST)
					_constraints.anchor = GridBagConstraints.CENTER;
			}
		}
	}

	/**
	 * Sets the vertical alignment for the next component to be added.
	 */
	public void valign(String how)
	{
		if (how != null)
		{
			// Changes only the vertical part; for example WEST with "top" becomes NORTHWEST.
			int anchor = _constraints.anchor;

			if (how.toLowerCase().equals("top"))
			{
				if (anchor == GridBagConstraints.EAST ||
					anchor == GridBagConstraints.SOUTHEAST)
					_constraints.anchor = GridBagConstraints.NORTHEAST;
				else if (anchor == GridBagConstraints.WEST ||
					anchor == GridBagConstraints.SOUTHWEST)
					_constraints.anchor = GridBagConstraints.NORTHWEST;
				else if (anchor == GridBagConstraints.SOUTH ||	anchor == GridBagConstraints.CENTER)
					_constraints.anchor = GridBagConstraints.NORTH;
			}
			else if (how.toLowerCase().equals("bottom"))
			{
				if (anchor == GridBagConstraints.EAST ||
					anchor == GridBagConstraints.NORTHEAST)
					_constraints.anchor = GridBagConstraints.SOUTHEAST;
				else if (anchor == GridBagConstraints.WEST ||
					anchor == GridBagConstraints.NORTHWEST)
					_constraints.anchor = GridBagConstraints.SOUTHWEST;
				else if (anchor == GridBagConstraints.CENTER ||
					anchor == GridBagConstraints.NORTH)
					_constraints.anchor = GridBagConstraints.SOUTH;
			}
			else if (how.toLowerCase().equals("middle"))
			{
				if (anchor == GridBagConstraints.NORTHEAST ||
					anchor == GridBagConstraints.SOUTHEAST)
					_constraints.anchor = GridBagConstraints.EAST;
				else if (anchor == GridBagConstraints.NORTHWEST ||
					anchor == GridBagConstraints.SOUTHWEST)
					_constraints.anchor = GridBagConstraints.WEST;
				else if (anchor == GridBagConstraints.NORTH ||
					anchor == GridBagConstraints.SOUTH)
					_constraints.anchor = GridBagConstraints.CENTER;
			}
		}
	}

	/**
	 * From any of the nine compass anchors this ends at WEST, because "left" then "middle" removes
	 * any vertical part.
	 */
	private void defaultConstraints()
	{
		rowspan(1);
		colspan(1);
		align("left");
		valign("middle");
		fill(GridBagConstraints.NONE);
	}
}
