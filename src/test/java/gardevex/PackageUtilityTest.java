/*
 * Checks that a package name is traced to where its classes live, a directory of the build or the
 * jar that holds them, and that the classes found there are loaded. JarUtility lists the classes
 * of a jar as a whole or by package, and names the subpackages of a package. In a web application,
 * the WEB-INF/classes folder is found through the servlet context. An unknown package makes the
 * constructor throw ClassNotFoundException.
 */
package gardevex;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class PackageUtilityTest
{
  @Test
  public void classesAndSubpackagesFromADirectory() throws Exception
  {
    PackageUtility pkg = new PackageUtility("gardevex.sms");
    assertTrue(pkg.getPackageSource().toString(), pkg.getPackageSource().isDirectory());
    assertTrue(pkg.getClasses().contains(gardevex.sms.SMSProvider.class));
    // The provider interface and its exception are the two classes expected here.
    assertEquals(2, pkg.getClasses().size());
  }

  @Test
  public void classesFromAJar() throws Exception
  {
    PackageUtility pkg = new PackageUtility("org.apache.commons.lang.time");
    File jar = pkg.getPackageSource();
    assertTrue(jar.getName().endsWith(".jar"));
    assertTrue(pkg.getClasses().contains(org.apache.commons.lang.time.DateUtils.class));

    JarUtility ju = new JarUtility(jar);
    assertTrue(Arrays.asList(ju.getEntries("org.apache.commons.lang.time")).contains(org.apache.commons.lang.time.StopWatch.class));
    assertTrue(Arrays.asList(ju.getEntries()).contains(org.apache.commons.lang.StringUtils.class));
    // The subpackage comes back as its last name part, "time", not its full name.
    assertTrue(ju.getPackage("org.apache.commons.lang").getPackages().contains("time"));

    // a class of this jar needs commons-fileupload, which is absent
    JarUtility struts = new JarUtility(new PackageUtility("org.apache.struts.upload").getPackageSource());
    // The jar is still listed, with the classes of the upload package too, although one of its
    // classes cannot be linked.
    assertTrue(Arrays.asList(struts.getEntries()).contains(org.apache.struts.action.ActionServlet.class));
    assertTrue(Arrays.asList(struts.getEntries("org.apache.struts.upload")).contains(org.apache.struts.upload.FormFile.class));
  }

  @Test
  public void webApplicationWithoutALibFolder() throws Exception
  {
    final File app = java.nio.file.Files.createTempDirectory("app").toFile();
    File classes = new File(app, "WEB-INF/classes/webapp/only");
    assertTrue(classes.mkdirs());
    // The proxy answers every call with the application folder's path, which serves as the real
    // path the lookup asks the context for.
    javax.servlet.ServletContext context = (javax.servlet.ServletContext) java.lang.reflect.Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class[] { javax.servlet.ServletContext.class }, (proxy, method, args) -> app.getPath());
    // Both sides are made canonical so that two spellings of the same temporary path compare
    // equal.
    assertEquals(classes.getCanonicalFile(), new PackageUtility("webapp.only", context).getPackageSource().getCanonicalFile());
  }

  @Test(expected = ClassNotFoundException.class)
  public void unknownPackage() throws Exception
  {
    new PackageUtility("no.such.pkg");
  }
}
