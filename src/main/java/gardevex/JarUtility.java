package gardevex;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;

/**
  A utility class to extract classes/package info from a jar file.
 */
public class JarUtility
{
  private ZipFile _file;


  /**
    Initializes for the specified jar file.
   */
  public JarUtility(String filename) throws IOException
  {
    _file = new ZipFile(filename);
    
  }


  /**
    Initializes for the specified jar file.
   */
  public JarUtility(File file) throws IOException
  {
    _file = new ZipFile(file);
  }


  /**
    Gets all the valid classes in the jar file.

    @return an array of classes
   */
  public Class[] getEntries()
  {
    if (_file == null) return new Class[0];
    List<Class> v = new Vector<Class>();
    Enumeration entries = _file.entries();
    while (entries.hasMoreElements()) {
      String className = ((ZipEntry)entries.nextElement()).getName();
      className = StringUtils.replace(className, ".class", "");
      className = StringUtils.replace(className, "/", ".");

      try { v.add(Class.forName(className)); }
        catch (ClassNotFoundException e) { }
        catch (NoClassDefFoundError e) { }
    }

    return v.toArray(new Class[v.size()]);
  }


  /**
    Gets all the valid classes in the specified package in the jar file.

    @param packageName the package to search for
    @return an array of classes
   */
  public Class[] getEntries(String packageName)
  {
    if (_file == null) return new Class[0];
    List<Class> v = new Vector<Class>();

    String path = StringUtils.replace(packageName, ".", "/");
    Enumeration entries = _file.entries();
    while (entries.hasMoreElements()) {
      String className = ((ZipEntry)entries.nextElement()).getName();

      className = StringUtils.substringBetween(
        className, path + "/", ".class");

      try { if (className != null)
        v.add(Class.forName(packageName +"." + className)); }
          catch (ClassNotFoundException e) { }
          catch (NoClassDefFoundError e) { }
    }

    return v.toArray(new Class[v.size()]);
  }


  /**
    Gets all classes and packages in the specified package name.

    @param packageName the package to search for

    @return a new PackageUtility object, or null if invalid package
   */
  public PackageUtility getPackage(String packageName)
  {
    List<Class> classes = new Vector<Class>();
    List<String> subdirs = new Vector<String>();

    String path = StringUtils.replace(packageName, ".", "/");
    Enumeration entries = _file.entries();
    while (entries.hasMoreElements()) {
      String className = ((ZipEntry)entries.nextElement()).getName();

      className = StringUtils.substringBetween(
        className, path + "/", ".class");

      if (className != null) { if (className.indexOf("/") == -1) {
        try { classes.add(Class.forName(packageName +"." + className)); }
          catch (ClassNotFoundException e) { }
          catch (NoClassDefFoundError e) { }
      } else {
        String pname = className.substring(0, className.indexOf("/"));
        if (!subdirs.contains(pname)) subdirs.add(pname);
      }}
    }

    if (classes.size() == 0 && subdirs.size() == 0) return null;
    else return new PackageUtility(classes, subdirs, new File(_file.getName()));
  }
}
