/*
 * Exercises a text holder with a read cursor: after startPointer, readln, readUntil and
 * getDelimitedText move forward through the text, and EOF turns true once it is used up.
 * Replacements change the text in place and return their count. Also checks line-break conversion,
 * URL coding, reading streams in a given charset, and some small checks.
 */
package gardevex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StringUtilityTest
{
  @Test
  public void cursorSearchAndReplace()
  {
    StringUtility s = new StringUtility("name: Ann\nage: 40\n<b>bold</b>");
    s.startPointer();
    // readln returns the line without its break, and readUntil stops before the colon, returning
    // only "age".
    assertEquals("name: Ann", s.readln());
    assertEquals("age", s.readUntil(":"));
    assertEquals("bold", s.getDelimitedText("<b>", "</b>"));
    // "b>" occurs in both the opening and the closing tag, so two replacements are made.
    assertEquals(2, s.searchAndReplaceAll("b>", "i>"));
    assertTrue(s.toString().endsWith("<i>bold</i>"));
    s.startPointer();
    // The loop ends only if EOF turns true after the last line is read.
    while (!s.EOF())
      s.readln();
    // Lines ending in \n and in \r\n both come back without their breaks, and a last line without
    // a break is still returned.
    s = new StringUtility("age: 41\nrole: admin\r\nend");
    s.startPointer();
    assertEquals("age: 41", s.readln());
    assertEquals("role: admin", s.readln());
    assertEquals("end", s.readln());
  }

  @Test
  public void lineBreaks()
  {
    // A lone \r, a lone \n and \r\n each become one \r\n, so no break is doubled.
    assertEquals("a\r\nb\r\nc\r\nd", StringUtility.windowsLineBreaks("a\rb\nc\r\nd"));
    assertEquals("a\nb\nc", StringUtility.unixLineBreaks("a\r\nb\rc"));
    assertEquals("a\rb\rc", new StringUtility("a\r\nb\nc").macLineBreaks().toString());
  }

  @Test
  public void codingAndStreams() throws Exception
  {
    assertEquals("a+b%26c", StringUtility.URLEncode("a b&c"));
    assertEquals("a b&c", StringUtility.URLDecode("a+b%26c"));
    assertEquals("caf\u00e9", StringUtility.toString(new ByteArrayInputStream("caf\u00e9".getBytes("UTF-8")), "UTF-8"));
    assertEquals("caf\u00e9", StringUtility.toString(new ByteArrayInputStream("caf\u00e9".getBytes("ISO-8859-1")), "ISO-8859-1"));
    assertTrue(StringUtility.validEmailAddress("ann@example.com"));
    assertFalse(StringUtility.validEmailAddress("ann@@example"));
    assertTrue(StringUtility.toBoolean("yes"));
    assertFalse(StringUtility.toBoolean("0"));
    // Every character is masked: four in, four stars out.
    assertEquals("****", StringUtility.mask("4111"));
  }

  @Test(expected = java.io.IOException.class)
  public void aFailedReadIsReported() throws Exception
  {
    // The stream yields "partial" and then fails; the IOException must reach the caller rather
    // than the partial text being returned.
    StringUtility.toString(new java.io.SequenceInputStream(new ByteArrayInputStream("partial".getBytes()),
      new java.io.InputStream() { public int read() throws java.io.IOException { throw new java.io.IOException("dropped"); } }));
  }
}
