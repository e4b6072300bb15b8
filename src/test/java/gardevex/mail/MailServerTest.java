/*
 * Tests MailServer built three ways: from the MailHost rule, from servlet context parameters, and
 * from a mail Session looked up through JNDI. Two stub objects back this, a proxy ServletContext
 * that answers from a Hashtable and a JNDI factory whose Context answers lookups from a static
 * table. It also checks the MassMailingReport from sending a list that includes an email without
 * content, with and without an error threshold. The static email builders here are also used by
 * ReportTest.
 */
package gardevex.mail;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;

public class MailServerTest
{
  @Rule
  public MailHost host = new MailHost();

  /** An email that cannot be sent: it has no content. */
  static Email unsendable(String to) throws Exception
  {
    Email email = new Email();
    email.addTo(new InternetAddress(to));
    return email;
  }

  static Email email(String to, String subject) throws Exception
  {
    Email email = new Email(new PlainText("Hello " + to));
    email.addFrom(new InternetAddress("shop@example.com"));
    email.addTo(new InternetAddress(to));
    email.setSubject(subject);
    return email;
  }

  @Test
  public void plainAndAuthenticatedServersAndContextParams() throws Exception
  {
    host.server().send(email("ann@example.com", "one"));
    host.authenticated().send(email("ann@example.com", "two"));

    final Hashtable<String, String> params = new Hashtable<String, String>();
    params.put("MailServer", "127.0.0.1");
    params.put("MailPort", String.valueOf(host.smtp()));
    // The proxy answers every call with params.get of its first argument, so
    // getInitParameter("MailServer") and similar calls read from the table.
    ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] { ServletContext.class }, (p, m, a) -> params.get(a[0]));
    MailServer fromParams = MailServer.getInstance(context);
    assertFalse(fromParams instanceof AuthenticatedMailServer);
    fromParams.send(email("ann@example.com", "three"));
    // Adding a username and password makes getInstance return an AuthenticatedMailServer instead
    // of a plain MailServer.
    params.put("MailUsername", "ann");
    params.put("MailPassword", "secret");
    MailServer auth = MailServer.getInstance(context);
    assertTrue(auth instanceof AuthenticatedMailServer);
    auth.send(email("ann@example.com", "four"));

    // Four messages have arrived by now (one, two, three, four), and index 3 is the last one sent.
    assertTrue(host.mail.waitForIncomingEmail(5000, 4));
    assertEquals("four", host.mail.getReceivedMessages()[3].getSubject());
    // A port that is not a number must make getInstance throw MailException.
    params.put("MailPort", "x");
    try
    {
      MailServer.getInstance(context);
      fail();
    }
    catch (MailException e) { }
  }

  @Test
  public void serverFromJndiSessionKeepsMailingPastAnError() throws Exception
  {
    Properties props = new Properties();
    props.put("mail.smtp.host", "127.0.0.1");
    props.put("mail.smtp.port", String.valueOf(host.smtp()));
    // The Session is placed in the static table before InitialContext is set up; the system
    // property points JNDI at the Jndi factory below and is cleared in finally so other tests do
    // not pick it up.
    Jndi.bound.put("mail/Session", Session.getInstance(props));
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
    try
    {
      MailServer server = MailServer.getInstance("mail/Session");
      Email bad = unsendable("bob@example.com");
      // The bad email comes first, and the good one is still sent: 1 sent, 1 error, with the bad
      // recipient recorded.
      MassMailingReport report = server.send(Arrays.asList(bad, email("ann@example.com", "good")));
      assertEquals(1, report.getNumberSent());
      assertEquals(1, report.getNumberOfErrorEmails());
      assertTrue(report.addressHadError("bob@example.com"));
    }
    finally
    {
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }
  }

  @Test
  public void massMailingReportAndThreshold() throws Exception
  {
    MailServer server = host.server();
    Email bad = unsendable("bob@example.com");
    List<Email> emails = Arrays.asList(email("ann@example.com", "a"), bad, email("cy@example.com", "b"));
    MassMailingReport report = server.send(emails);
    assertEquals(2, report.getNumberSent());
    assertEquals(1, report.getNumberOfErrorEmails());
    assertSame(bad, report.getErrorEmail(0));
    assertTrue(report.addressHadError("BOB@example.com"));
    assertFalse(report.addressHadError("ann@example.com"));
    assertTrue(report.getErrorsString().length() > 0);
    assertFalse(report.hasUntriedEmails());

    // With a threshold of 1, the first error stops the run: nothing is sent and the second email,
    // subject c, is reported as untried.
    server.setMassMailingErrorThreshold(1);
    report = server.send(Arrays.asList(bad, email("bob@example.com", "c")));
    assertEquals(0, report.getNumberSent());
    assertTrue(report.hasUntriedEmails());
    assertEquals("c", ((Email) report.getUntriedEmails().next()).getSubject());
  }

  /** A JNDI context holding what the test binds. */
  public static class Jndi implements InitialContextFactory
  {
    /**
     * Shared with the test body, which fills it before any lookup.
     */
    static Hashtable<String, Object> bound = new Hashtable<String, Object>();

    public Context getInitialContext(Hashtable<?, ?> env)
    {
      // The Context proxy returns the bound object for lookup(name) and null for every other
      // method.
      return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class[] { Context.class },
        (p, m, a) -> m.getName().equals("lookup") ? bound.get(a[0]) : null);
    }
  }
}
