package gardevex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A simple class used to parse tab delimited entries
 * 
 * @param <E> The type of a parsed row
 */
public abstract class TLDParser<E> {
	
	/**
	 * Parses a tab delimited InputStream into a List of rows
	 * 
	 * @param in
	 * @throws Exception
	 */
	public List<E> parse(InputStream in) throws Exception {
		// Each line becomes one row, and a quoted field may span lines joined by "\n". Example:
		// a<TAB>"b<TAB>c"<TAB>d gives [a, b<TAB>c, d]. An empty line still yields one empty token.
		List<E> results = new Vector<E>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		boolean first = true;
		String line;
		while ((line = reader.readLine()) != null) {
			// Make sure we are past the first line if skipFirst returns true
			if (skipFirst() && first) {
				first = false;
				continue;
			}
			// Grab all the fields from the line
			List<String> tokens = new ArrayList<String>();
			StringBuffer buf = new StringBuffer();
			boolean inQuote = false;
			for (int b=0;b<line.length();b++) {
				// Any character preceeded with a backslash is taken literally
				if (line.charAt(b) == '\\' && b + 1 < line.length())
					buf.append(line.charAt(++b));
				// Quotes toggle the inQuote status to allow the parser to
				// ignore tab characters
				else if (line.charAt(b) == '"')
					inQuote = !inQuote;
				// If this is a tab and we aren't within a quote, we've gone
				// from one token to the other
				else if (line.charAt(b) == '\t' && !inQuote) {
					tokens.add(buf.toString());
					buf = new StringBuffer();
				} else
					buf.append(line.charAt(b));
				// If we have reached the end of the string and we are in a
				// quote, we must pull the next line
				if (b == (line.length() - 1) && inQuote) {
					// line grows in place and the loop rereads its length, so scanning continues
					// into the appended text. At end of input nothing is added and the exception
					// below follows.
					String additionalLine = reader.readLine();
					if (additionalLine != null)
						line += "\n" + additionalLine;
				}
			}
			// If we are still in a quote then there is an unterminated string
			if (inQuote)
				throw new Exception("Unterminated String");
			else
				// Any remaining buffered characters become the last token
				tokens.add(buf.toString());
			// Send the tokens of each row to implementing classes
			E row = parseRow(tokens);
			// If the parse returns something, we add this to the results
			if (row != null)
				results.add(row);
		}
		return results;
	}
	
	/**
	 * Parses a list of tokens for an implementing class
	 * 
	 * @param commands
	 * @throws Exception
	 */
	protected abstract E parseRow (List<String> commands) throws Exception;
	
	/**
	 * Returns true if the first line of the file should be skipped
	 * before parsing begins. This is useful for files that use the
	 * first row for labels and the following rows for data.
	 */
	protected boolean skipFirst() {
		return false;
	}
}
