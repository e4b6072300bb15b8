package gardevex;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A postal address, with the form rows that prompt for it and
 * {@link #populate(HttpServletRequest, String)} to read them back.
 * A part that is not set is null.
 */
public class AddressUtility
{
	private String _address1;
	private String _address2;
	private String _city;
	private String _state;
	private String _zip;

	private String _prefix = "";
	private String _labelStyle;
	private String _boxStyle;

	public String getAddress1()
	{
		return _address1;
	}

	public void setAddress1(String s)
	{
		_address1 = s;
	}

	public String getAddress2()
	{
		return _address2;
	}

	public void setAddress2(String s)
	{
		_address2 = s;
	}

	public String getCity()
	{
		return _city;
	}

	public void setCity(String s)
	{
		_city = s;
	}

	public String getState()
	{
		return _state;
	}

	public void setState(String s)
	{
		_state = s;
	}

	public String getZip()
	{
		return _zip;
	}

	public void setZip(String s)
	{
		_zip = s;
	}

	/**
	 * Sets the prefix of the input names that {@link #getAddressPromptRows} writes.
	 */
	public void setPrefix(String prefix)
	{
		_prefix = prefix == null ? "" : prefix;
	}

	/**
	 * Sets the CSS class of the labels.
	 */
	public void setLabelStyle(String style)
	{
		_labelStyle = style;
	}

	/**
	 * Sets the CSS class of the input boxes.
	 */
	public void setBoxStyle(String style)
	{
		_boxStyle = style;
	}

	/**
	 * Reads the address from the request parameters prefix + address1, address2,
	 * city, state and zip.  A blank value is read as null.
	 */
	public void populate(HttpServletRequest request, String prefix)
	{
		_address1 = getParameter(request, prefix + "address1");
		_address2 = getParameter(request, prefix + "address2");
		_city = getParameter(request, prefix + "city");
		_state = getParameter(request, prefix + "state");
		_zip = getParameter(request, prefix + "zip");
	}

	/**
	 * Gets the table rows that prompt for the address, without the table tags.
	 */
	public String getAddressPromptRows()
	{
		StringBuffer buf = new StringBuffer();
		appendPromptRow(buf, "Address:", "address1", _address1, 40);
		appendPromptRow(buf, "", "address2", _address2, 40);
		appendPromptRow(buf, "City:", "city", _city, 30);
		appendPromptRow(buf, "State:", "state", _state, 2);
		appendPromptRow(buf, "Zip:", "zip", _zip, 10);
		return buf.toString();
	}

	/**
	 * Gets the address as HTML, one line of the address a line.
	 */
	public String toHtml()
	{
		StringBuffer buf = new StringBuffer();
		appendLine(buf, _address1);
		appendLine(buf, _address2);
		String cityLine = (_city == null ? "" : _city) + (_city != null && _state != null ? ", " : "")
			+ (_state == null ? "" : _state) + (_zip == null ? "" : " " + _zip);
		appendLine(buf, cityLine.trim().equals("") ? null : cityLine.trim());
		return buf.toString();
	}

	private void appendLine(StringBuffer buf, String line)
	{
		if (line == null)
			return;
		if (buf.length() > 0)
			buf.append("<br>");
		buf.append(StringEscapeUtils.escapeHtml(line));
	}

	private void appendPromptRow(StringBuffer buf, String label, String name, String value, int size)
	{
		buf.append("\t<tr>\n");
		buf.append("\t\t<td align='right'>").append(_labelStyle == null ? label : "<p class='" + _labelStyle + "'>" + label + "</p>").append("</td>\n");
		buf.append("\t\t<td><input type='text' name='").append(_prefix).append(name).append("' value='");
		buf.append(value == null ? "" : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;")).append("' size='").append(size).append("'");
		buf.append(_boxStyle == null ? "" : " class='" + _boxStyle + "'").append("></td>\n");
		buf.append("\t</tr>\n");
	}

	private static String getParameter(HttpServletRequest request, String name)
	{
		String value = request.getParameter(name);
		return value == null || value.trim().equals("") ? null : value.trim();
	}
}
