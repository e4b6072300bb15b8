package gardevex;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

import gardevex.jsp.JspUtility;

/**
  A utility class to extract classes/package info from packages.
  
  This class can lookup packages in specialized locations,
  e.g. in WEB-INF/lib or tomcat's own lib app. Otherwise
  use {@link ClassLoader#getSystemResource} for app-independant
  package lookups.
 */
public class PackageUtility
{
  /**
   * Filled by whichever lookup succeeds first. A jar lookup replaces both lists with the jar's own
   * lists.
   */
  private List<Class> _classes;
  private List<String> _subdirs;
  private File _source;
  private ServletContext _application;
  
  
  /**
    Initializes for the specified package.
    
    <p>
    Throws a {@link ClassNotFoundException} if the package could not be found,
    either by using {@link ClassLoader#getSystemResource} or other means.
    
    <p>
    <i>WARNING:</i> This constructor is less likely to work than using
    the {@link ServletContext} version. Only use this constructor if helper resources
    such as servlet context is not available.
    
    @param packageName the package to get classes from
   */
  public PackageUtility(String packageName) throws ClassNotFoundException
  {
    // With no servlet context only the system class loader lookup can succeed, because the other
    // three return false at once.
    this(packageName, null);
  }
  
  
  /**
    Initializes for the specified package.
    
    <p>
    Throws a {@link ClassNotFoundException} if the package could not be found,
    either by using {@link ClassLoader#getSystemResource} or other means.
    
    @param packageName the package to get classes from
    @param application the servlet context, used to find resources via web-inf
   */
  public PackageUtility(String packageName, ServletContext application) throws ClassNotFoundException
  {
    _application = application;
    _classes = new Vector<Class>();
    _subdirs = new Vector<String>();
    
    // Short-circuit order: the first source that finds the package wins, and later sources are
    // never tried.
    boolean success =
      populateUsingClassLoader(packageName) ||
      populateUsingWebinfLib(packageName) ||
      populateUsingWebinfClasses(packageName) ||
      populateUsingCommonLib(packageName);
    
    if (!success) throw new ClassNotFoundException("Package " +packageName+ " not found");
  }

  
  /**
    Initializes the two referenced instance variables with the
    specified parameters.

    This constructor in invoked by {@link JarUtility}
    to create a new {@link PackageUtility} object
    as the return value of {@link JarUtility#getPackage}.
    
    @param classes the list of {@link Class} objects in the package
    @param subdirs the list of subpackages in the package
    @param source the jar file containing the package
   */
  PackageUtility(List<Class> classes, List<String> subdirs, File source)
  {
    _classes = classes;
    _subdirs = subdirs;
    _source = source;
    _application = null;
  }
  
  
  /**
    Gets the package source, either a directory or jar file.
    
    @return a File object representing the package source
   */
  public File getPackageSource()
  {
    return _source;
  }
  
  
  /**
    Gets all the classes in the package.
    
    This method returns the classes found in the package source that
    are not themselves in subpackages.
    
    @return a {@link List} containing all the classes in the package specified
   */
  public List<Class> getClasses()
  {
    return _classes;
  }

  
  /**
    Gets all the subpackages in the package.
    
    This method returns any entries in the package
    directory that are not classfiles (.class),
    e.g. are subdirectories.
    
    @return a {@link List} containing all the subpackages in the package specified
   */
  public List<String> getPackages()
  {
    return _subdirs;
  }

  
  /**
    Gets all classes and packages in the specified package name.
    
    @param packageName the fully qualified package to search for
   
    @return a new {@link PackageUtility} object for the specified package
    @throws ClassNotFoundException if the package could not be created
   */
  public PackageUtility getPackage(String packageName) throws ClassNotFoundException
  {
    // Ignores this instance's servlet context, so only the system class loader lookup applies.
    return new PackageUtility(packageName);
  }
  
  
  /**
    Attempts to find and populate using the system class loader.
    
    
   */
  private boolean populateUsingClassLoader(String packageName)
  {
    String path = StringUtils.replace(packageName, ".", "/");
    // Resource names always use "/", whatever the platform separator.
    URL url = ClassLoader.getSystemResource(path);
    if (url == null) return false;
    
    try
    {
      if (url.toString().startsWith("file:"))
      {
        File dir = new File(new URI(url.toString()));
        return populateWithDir(packageName, dir);
      }
      else if (url.toString().startsWith("jar:"))
      {
        // From "jar:file:/x/lib.jar!/gardevex" this takes "file:/x/lib.jar", which is then turned
        // into a File.
        String jaruri = StringUtils.substringBetween(url.toString(), "jar:", "!");
        File jarfile = new File(new URI(jaruri));
        return populateWithJar(packageName, jarfile);
      }
    }
    
    catch (URISyntaxException e)
    {
      // Returning false lets the constructor fall through to the next source. URLs with any other
      // scheme do the same below.
      return false; // this should be a never-happen...
    }
    
    return false;
  }
  
  
  /**
    Attempts to use WEB-INF/lib
    
    
   */
  private boolean populateUsingWebinfLib(String packageName)
  {
    if (_application == null) return false;
    File webinflib = new File(JspUtility.getAppPath(_application) +"WEB-INF" + File.separator +"lib"); 
    File[] jarfiles = webinflib.listFiles(new JarFileFilter());
    // listFiles returns null when the directory is missing or unreadable.
    if (jarfiles == null) return false;
    for (File jarFile : jarfiles)
    {
      // The first jar that holds the package wins, and listFiles gives no guaranteed order.
      if (populateWithJar(packageName, jarFile)) return true;
    }
    return false;
  }
  
  
  /**
    Attempts to use WEB-INF/classes. Will only work for jsps
    
    
   */
  private boolean populateUsingWebinfClasses(String packageName)
  {
    if (_application == null) return false;
    // This is a filesystem path, so it uses the platform separator rather than "/".
    String path = StringUtils.replace(packageName, ".", File.separator);
    File dir = new File(JspUtility.getAppPath(_application) +
      "WEB-INF" + File.separator +
      "classes" +  File.separator +
      path);
    if (!dir.exists() || !dir.isDirectory()) return false;
    return populateWithDir(packageName, dir);
  }
  
  
  /**
    Attempts to use ../common/lib, found by going up directories until we hit common/lib, else looks from the root.
    
    Note this is not a recommended way to populate the package, as it will only occur in a specialized environment.
    
    
   */
  private boolean populateUsingCommonLib(String packageName)
  {
    if (_application == null) return false;
    
    // search up the tree for common lib    
    File commonlib = null;
    // Walks up from the app path. getParentFile returns null past the filesystem root, which ends
    // the loop.
    File dir = new File(JspUtility.getAppPath(_application));
    while (commonlib == null && dir != null)
    {
      File cl = new File(dir, "common" +File.separator+ "lib");
      if (cl.exists()) commonlib = cl;
      else dir = dir.getParentFile();
    }
    
    // search down the tree for common lib if the above failed    
    if (commonlib == null)
    {
      // Breadth-first search from the filesystem root. The list is read front to back from
      // stackptr, and at most 5000 directories are checked. Once 5000 are queued no more are
      // added, though one addAll can pass that mark.
      int stacksize = 5000;
      List<File> filestack = new Vector<File>(stacksize + 100);
      filestack.add(new File(File.separator));
      
      int stackptr = 0;
      while (stackptr < stacksize && stackptr < filestack.size() && commonlib == null)
      {
        dir = filestack.get(stackptr++);
        File cl = new File(dir, "common" +File.separator+ "lib");
        if (cl.exists()) commonlib = cl;
        
        // the above was only the top-level directory. so get all the subdirs
        // and place them on the stack.
        if (filestack.size() < stacksize)
        {
          File[] subdirs = dir.listFiles(new DirFileFilter());
          // Unreadable directories are skipped.
          if (subdirs == null) continue;
          
          // give preference to apache web directories and install directories
          Arrays.sort(subdirs, new SubdirSorter());
          
          filestack.addAll(Arrays.asList(subdirs));
        }
      }
    }
    
    if (commonlib == null) return false;
    
    File[] jarfiles = commonlib.listFiles(new JarFileFilter());
    if (jarfiles == null) return false;
    for (File jarFile : jarfiles)
    {
      if (populateWithJar(packageName, jarFile)) return true;
    }
    return false;
  }
  
  
  /**
    Populates from the specified jar file. If successful, returns true.
    
    @param packageName the package name to populate with
    @param jarfile the jar to use
   */
  private boolean populateWithJar(String packageName, File jarfile)
  {
    try
    {
      JarUtility ju = new JarUtility(jarfile);
      PackageUtility pu = ju.getPackage(packageName);
      
      // A null result means the jar lacks the package, so the caller moves on to the next jar.
      if (pu == null) return false;
      
      _classes = pu.getClasses();
      _subdirs = pu.getPackages();
      
      _source = jarfile;
      
      return true;
    }
    
    catch (IOException e)
    {
      // An unreadable jar counts as not found.
      return false;
    }
  }
   
  
  /**
    Populates classes and subdirs from the specified directory,
    which represents a package
    
    @param dir the directory representing the package
    @param packageName the name of the package to populate
   */
  private boolean populateWithDir(String packageName, File dir)
  {
    String[] classnames = dir.list(new ClassFileFilter());
    
    // The filter passes only subdirectories and ".class" files. Subdirectory names are recorded as
    // subpackage names.
    for (String classname : classnames)
    {
      if (new File(dir, classname).isDirectory())
      {
        _subdirs.add(classname);
      }
      
      // else it should be a class file
      
      else if (classname.toLowerCase().endsWith(".class"))
      {
        // Drops the six characters of ".class": "Money.class" becomes "Money". Nested classes keep
        // binary names such as "Money$1".
        classname = classname.substring(0, classname.length() -6);
        
        try
        {
          // Class.forName initializes the class and runs its static initializers. Classes that
          // cannot be loaded are skipped silently.
          _classes.add(Class.forName(packageName +"."+ classname));
        }
        
        // if the above throws an exception, we'll just continue
        
        catch (ClassNotFoundException e) { }
        catch (NoClassDefFoundError e) { }
      }
    }
      
    // A directory always counts as found, even when it holds no classes.
    _source = dir;
    return true;
  }
  
  
  class ClassFileFilter implements FilenameFilter
  {
    @Override
    public boolean accept(File dir, String filename)
    {
      if (new File(dir, filename).isDirectory()) return true;
      else return filename.endsWith(".class");
    }
  }
  
  
  class JarFileFilter implements FilenameFilter
  {
    @Override
    public boolean accept(File dir, String filename)
    {
      return filename.endsWith(".jar");
    }
  }
  
  
  class DirFileFilter implements FilenameFilter
  {
    @Override
    public boolean accept(File dir, String filename)
    {
      return new File(dir, filename).isDirectory();
    }
  }
  
  
  /**
    Used to sort subdirectories for searching for ../common/lib.
    Ensures top-level and apache subdirectories are searched
    first.
   */
  class SubdirSorter implements Comparator<File>
  {
    /**
     * Matching is case-insensitive. Names containing one of these sort first, earlier keywords
     * ahead of later ones, then exact matches from EQUALS. All other names are tied.
     */
    final String[] CONTAINS = { "tomcat", "jakarta", "apache" };
    final String[] EQUALS = { "usr", "local", "program files" };
    
    @Override
    public int compare(File o1, File o2)
    {
      for (String s : CONTAINS)
      {
        for (int j = 0; j < 2; j++)
        {
          File file = (j == 0 ? o1 : o2);
          int retval = (j == 0 ? -1 : 1);
          if (file.getName().toLowerCase().indexOf(s) != -1) return retval;
        }
      }
      for (String s : EQUALS)
      {
        for (int j = 0; j < 2; j++)
        {
          File file = (j == 0 ? o1 : o2);
          int retval = (j == 0 ? -1 : 1);
          if (file.getName().toLowerCase().equals(s)) return retval;
        }
      }
      return 0;
    }
  }
}
