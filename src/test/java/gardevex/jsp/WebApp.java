/*
 * Starts one embedded Tomcat serving the test web application, plus a mail host, and gives the web
 * tests small HTTP helpers. start runs once per JVM and later calls return at once, so every web
 * test class can call it from @BeforeClass. get, post and request all share one HttpURLConnection
 * routine. It returns the status, Location header, content type and body without following
 * redirects.
 */
package gardevex.jsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.scan.StandardJarScanner;

import gardevex.mail.MailHost;

/**
 * The test web application (src/test/webapp) in an embedded Tomcat 9 on a free
 * loopback port, started once for all the web tests, with GreenMail on
 * 127.0.0.1:25 for the mail the pages send.
 */
public class WebApp
{
  /**
   * This field is non-null once start has run and serves as the guard against starting twice.
   */
  private static Tomcat tomcat;
  public static MailHost mail;
  /**
   * The port is chosen by the system during start, and request builds every URL from it.
   */
  public static int port;

  public static synchronized void start() throws Exception
  {
    // Together with synchronized, this check stops repeated or concurrent calls from starting a
    // second server.
    if (tomcat != null)
      return;
    mail = new MailHost(25);
    // The mail host is started by calling before() directly, as no JUnit rule wraps this static
    // instance.
    mail.before();
    tomcat = new Tomcat();
    tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
    tomcat.setHostname("127.0.0.1");
    // Port 0 lets the connector bind a free port, and the real port is read after start.
    tomcat.setPort(0);
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    // Naming must be enabled for the jdbc/test resource below to be found by a JNDI lookup inside
    // the web application.
    tomcat.enableNaming();
    Context ctx = tomcat.addWebapp("/app", new File("src/test/webapp").getAbsolutePath());
    ((StandardJarScanner) ctx.getJarScanner()).setScanAllDirectories(true);
    ContextResource ds = new ContextResource();
    ds.setName("jdbc/test");
    ds.setType("org.postgresql.ds.PGSimpleDataSource");
    // BeanFactory builds the PGSimpleDataSource and sets url and user as bean properties, and the
    // system properties override the defaults.
    ds.setProperty("factory", "org.apache.naming.factory.BeanFactory");
    ds.setProperty("url", System.getProperty("postgres.url", "jdbc:postgresql://127.0.0.1:5432/test"));
    ds.setProperty("user", System.getProperty("postgres.user", "postgres"));
    ctx.getNamingResources().addResource(ds);
    tomcat.start();
    port = tomcat.getConnector().getLocalPort();
  }

  /** A response: status, Location header and body. */
  public static class Page
  {
    public int status;
    public String location, body, contentType;
    public byte[] bytes;
  }

  public static Page get(String path) throws Exception
  {
    return request(path, null, null);
  }

  public static Page post(String path, String form) throws Exception
  {
    return request(path, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
  }

  public static Page request(String path, String contentType, byte[] body) throws Exception
  {
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app" + path).openConnection();
    // Redirects are not followed, so tests can see the 302 status and its Location header.
    con.setInstanceFollowRedirects(false);
    if (body != null)
    {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", contentType);
      OutputStream out = con.getOutputStream();
      out.write(body);
      out.close();
    }
    Page page = new Page();
    page.status = con.getResponseCode();
    page.location = con.getHeaderField("Location");
    page.contentType = con.getContentType();
    // For a status of 400 or more, the body is on the error stream, since getInputStream would
    // throw. A null error stream leaves the body empty.
    InputStream in = page.status >= 400 ? con.getErrorStream() : con.getInputStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null)
    {
      byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) != -1;)
        bytes.write(b, 0, n);
    }
    page.bytes = bytes.toByteArray();
    // The body is always decoded as UTF-8, whatever the content type says.
    page.body = new String(page.bytes, "UTF-8");
    return page;
  }
}
