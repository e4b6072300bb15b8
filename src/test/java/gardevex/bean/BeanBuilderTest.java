/*
 * Checks the bean generator from start to finish. A .java file holding only field names is
 * rewritten as a DatabaseBean subclass, once by a separate JVM run in the file's folder and once
 * by calling main with a path in a subfolder. The generated Part class is then compiled, loaded,
 * and stored and read back through the persister on a table made for it.
 */
package gardevex.bean;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gardevex.io.FileUtility;

public class BeanBuilderTest extends BeanTables
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void generatedBeanCompilesAndPersists() throws Exception
  {
    File source = new File(dir.getRoot(), "Part.java");
    FileUtility.storeText(source, "partno, name\ncolor;\n");
    // The separate JVM runs with the folder as working directory, so the bare file name is found
    // there; an exit code of 0 means it succeeded.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("java.class.path"), "gardevex.bean.BeanBuilder", "Part.java")
      .directory(dir.getRoot()).inheritIO().start();
    assertEquals(0, p.waitFor());
    String code = FileUtility.loadText(source);
    assertTrue(code, code.contains("public class Part extends DatabaseBean"));
    File item = new File(dir.newFolder("beans"), "Item.java");
    FileUtility.storeText(item, "itemno");
    BeanBuilder.main(new String[] { item.getPath() });
    assertTrue(FileUtility.loadText(item).contains("public class Item extends DatabaseBean"));

    // The compiler returns 0 on success; target/classes joins the class path so the generated code
    // can see the library's classes.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
      "-cp", System.getProperty("java.class.path") + File.pathSeparator + new File("target/classes").getAbsolutePath(),
      source.getPath()));
    // The test's loader is the parent, so Part extends the same DatabaseBean class the persister
    // uses, as asSubclass needs.
    Class<? extends DatabaseBean> part = new URLClassLoader(new URL[] { dir.getRoot().toURI().toURL() },
      getClass().getClassLoader()).loadClass("Part").asSubclass(DatabaseBean.class);

    // Dropping first clears any table left behind, then the table is made afresh.
    sql("drop table Part", "create table Part (partno varchar(10) primary key, name varchar(40), color varchar(20))");
    try
    {
      DatabaseBean bean = part.newInstance();
      bean.setWithSetter("partno", "P-1");
      bean.setWithSetter("color", "red");
      bp.store(bean);
      assertEquals("red", bp.loadByKey(part, "P-1").getWithGetter("color"));
    }
    finally
    {
      // Dropped in finally so the table does not outlive the test.
      sql("drop table Part");
    }
  }
}
