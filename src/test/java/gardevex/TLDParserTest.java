/*
 * Checks a parser that turns tab-delimited text into one object per row. Quoted fields may hold
 * tabs and newlines, a backslash escapes a quote, and the header row is dropped because skipFirst
 * returns true.
 */
package gardevex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class TLDParserTest
{
  /**
   * Returns each row's fields unchanged, so the tests see the raw split.
   */
  static class RowParser extends TLDParser<List<String>>
  {
    protected List<String> parseRow(List<String> fields) { return fields; }
    protected boolean skipFirst() { return true; }
  }

  private static List<List<String>> parse(String text) throws Exception
  {
    return new RowParser().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
  }

  @Test
  public void quotesTabsNewlinesAndEscapes() throws Exception
  {
    List<List<String>> rows = parse("name\tnote\nann\t\"two\tparts\nand a line\"\nbob\tsays \\\"hi\\\"\n");
    // The newline inside quotes does not end a row, so three lines of data make two rows.
    assertEquals(2, rows.size());
    assertEquals("ann", rows.get(0).get(0));
    assertEquals("two\tparts\nand a line", rows.get(0).get(1));
    assertEquals("says \"hi\"", rows.get(1).get(1));
  }

  @Test(expected = Exception.class)
  public void unclosedQuoteIsAnError() throws Exception
  {
    // A quote still open at the end of input must throw, not return a partial row.
    parse("head\nann\t\"open\n");
  }
}
