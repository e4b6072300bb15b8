package gardevex.ui;

import java.io.IOException;

/**
 * Thrown during HTML panel parsing
 */
public class HTMLException extends IOException
{
	public HTMLException(String message)
	{
		super(message);
	}
}
