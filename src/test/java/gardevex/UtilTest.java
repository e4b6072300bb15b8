/*
 * Checks string splitting and joining, and small number and map helpers.
 */
package gardevex;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UtilTest
{
  @Test
  public void tokenizeAndDelimit() throws Exception
  {
    // tokenize treats each character of ", " as a delimiter and drops empty tokens;
    // tokenizeAllowBlank keeps them, and tokenizeOneDelimiter splits only on the whole "::", so
    // the space in "b c" stays.
    assertEquals(Arrays.asList("a", "b", "c"), Util.tokenize("a, b,,c", ", "));
    assertEquals(Arrays.asList("a", "", "c"), Util.tokenizeAllowBlank("a,,c", ","));
    assertEquals(Arrays.asList("a", "b c"), Util.tokenizeOneDelimiter("a::b c", "::"));
    assertEquals("1, 2, 3", Util.commaDelim(1, 2, 3));
    assertEquals("x|y", Util.toDelimitedString("|", Arrays.asList("x", "y")));
    // A leading empty element still gets its delimiter, so each value keeps its position.
    assertEquals("\tSalem\tOR", Util.toDelimitedString("\t", Arrays.asList("", "Salem", "OR")));
    // The named property "key" is read from each pair, so 3 and 4 are joined.
    assertEquals("3, 4", Util.commaDelimProperty("key", new KeyValuePair(3, "a"), new KeyValuePair(4, "b")));
  }

  @Test
  public void smallHelpers()
  {
    Map<String, Integer> counts = new HashMap<String, Integer>();
    // A missing key starts from zero, so adding 2 and then 3 gives 5.
    Util.incrementValueInMap(counts, "a", 2);
    Util.incrementValueInMap(counts, "a", 3);
    assertEquals(Integer.valueOf(5), counts.get("a"));
    assertTrue(Util.toBoolean("true"));
    assertFalse(Util.toBoolean(null));
    // 1.2351 to two places gives 1.24; ip cuts -3.7 toward zero to -3, and fp keeps 0.25 of 2.25.
    assertEquals(1.24, MathUtility.round(1.2351, 2), 0);
    assertEquals(-3, MathUtility.ip(-3.7));
    assertEquals(0.25, MathUtility.fp(2.25), 0);
    assertEquals("a", Util.makeName(0));
    assertEquals(7, new KeyValuePair("k", 7).getValueInt());
  }
}
