/*
 * Round-trips text with a non-ASCII character, and bytes that include negative values, through
 * FileUtility in a temporary folder. It also checks that copy keeps both the content and the
 * modification time.
 */
package gardevex.io;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilityTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void storeLoadAndCopy() throws Exception
  {
    File text = new File(dir.getRoot(), "a.txt");
    FileUtility.storeText(text, "line one\nline two\u00e9");
    assertEquals("line one\nline two\u00e9", FileUtility.loadText(text));

    byte[] bytes = { 0, -1, 7, (byte) 200 };
    File bin = new File(dir.getRoot(), "b.bin");
    FileUtility.store(bin, bytes);
    assertTrue(Arrays.equals(bytes, FileUtility.load(bin.getPath())));

    // A fixed past timestamp shows whether copy carries over the source's modification time
    // instead of taking the current time.
    bin.setLastModified(1000000000000L);
    File copy = new File(dir.getRoot(), "c.bin");
    FileUtility.copy(bin, copy);
    assertTrue(Arrays.equals(bytes, FileUtility.load(copy)));
    assertEquals(bin.lastModified(), copy.lastModified());
  }
}
