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
    assertTrue(ju.getPackage("org.apache.commons.lang").getPackages().contains("time"));

    // a class of this jar needs commons-fileupload, which is absent
    JarUtility struts = new JarUtility(new PackageUtility("org.apache.struts.upload").getPackageSource());
    assertTrue(Arrays.asList(struts.getEntries()).contains(org.apache.struts.action.ActionServlet.class));
    assertTrue(Arrays.asList(struts.getEntries("org.apache.struts.upload")).contains(org.apache.struts.upload.FormFile.class));
  }

  @Test(expected = ClassNotFoundException.class)
  public void unknownPackage() throws Exception
  {
    new PackageUtility("no.such.pkg");
  }
}
