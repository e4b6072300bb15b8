/*
 * Checks that ExtensionFileFilter matches extensions in any letter case, accepts an added
 * extension and directories, rejects other files, and that the shared image filter accepts an
 * upper-case .JPG name.
 */
package gardevex.ui;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ExtensionFileFilterTest
{
  @Test
  public void acceptsFoldersAndExtensionsInAnyCase() throws Exception
  {
    ExtensionFileFilter filter = new ExtensionFileFilter("txt", "Text files");
    filter.addExtension("csv");
    assertTrue(filter.accept(new File("notes.TXT")));
    assertTrue(filter.accept(new File("data.csv")));
    assertFalse(filter.accept(new File("photo.png")));
    // The temporary directory has no listed extension but is accepted as a folder.
    assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
    assertTrue(filter.getDescription().startsWith("Text files"));
    assertTrue(ExtensionFileFilter.getImageFilter().accept(new File("photo.JPG")));
  }
}
