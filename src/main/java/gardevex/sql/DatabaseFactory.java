/*
 * Configures the data layer from servlet init parameters: it looks up a DataSource through JNDI,
 * builds the Database dialect class named by "databaseClass", and can load named SQL statements
 * from an XML file. All of this state is held in static fields, so every caller of the static
 * getters shares one setup. getConnection needs _dataSource to have been set first, by init or
 * setDataSource. Each connection it hands out is tracked with a timestamp and the caller's stack
 * trace until one of the close overloads removes it.
 */
package gardevex.sql;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import gardevex.DateUtility;
import gardevex.jsp.JspUtility;

public class DatabaseFactory extends HttpServlet
{
    private static Log log = LogFactory.getLog(DatabaseFactory.class);

    // Read in by init parameter
    private static DataSource _dataSource = null;
    private static Database _db = null;

    // From XML.
    private static Hashtable<String,String> statements = new Hashtable<String,String>();

    /**
     * Maps each connection from getConnection to its timestamp and stack trace; an entry stays
     * here until close(Connection) is called with that connection.
     */
    private static Hashtable<Connection,String> openConnections = new Hashtable<Connection,String>();

    public DatabaseFactory()
    {
    }

    /**
     * Errors are logged rather than thrown, so the servlet still starts. A missing required
     * parameter returns early and leaves the static fields as they were.
     */
    public void init() throws ServletException
    {
        if (getInitParameter("jndiName") == null)
        {
            log.error("Database not initialized.  init-param \"jndiName\" not passed in to the DatabaseFactory");
            return;
        }
        if (getInitParameter("databaseClass") == null)
        {
            log.error("Database not initialized.  init-param \"databaseClass\" not passed in to the DatabaseFactory");
            return;
        }
        try
        {
            // The class is resolved before the JNDI lookup, so a bad class name means no
            // DataSource is looked up and _db is not set.
            Class<? extends Database> dbClass = (Class<? extends Database>)Class.forName(getInitParameter("databaseClass"));
            _dataSource = (DataSource)new InitialContext().lookup(getInitParameter("jndiName"));
            _db = Database.getInstance(dbClass);
            log.info("Database successfully initialized: " + _db.getClass().getName());

            // The statements file is optional and its path is taken relative to the application
            // path.
            if (getInitParameter("statementsFile") != null)
            {
                String statementsFilename = JspUtility.getAppPath(getServletContext()) + getInitParameter("statementsFile");
                initStatements(statementsFilename);
            }
        }
        catch (ClassNotFoundException e)
        {
            log.error("Database not initialized.  Database class " + getInitParameter("databaseClass") + " not found");
        }
        catch (NamingException e)
        {
            log.error("Database not initialized.  Couldn't find resource " + getInitParameter("jndiName"));
        }
    }

    /**
     * This setter and the two after it set the same shared static state without needing servlet
     * init parameters.
     */
    public void setDataSource(DataSource dataSource)
    {
        _dataSource = dataSource;
    }

    public void setDatabase(Database db)
    {
        _db = db;
        log.info("Database successfully initialized: " + _db.getClass().getName());
    }

    public void setStatementsFile(String filename)
    {
        initStatements(filename);
    }

    /**
     * The table is replaced before parsing starts, so a failed load leaves it empty or partly
     * filled rather than holding the earlier statements.
     */
    private void initStatements(String statementsFilename)
    {
        try
        {
            statements = new Hashtable<String,String>();
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // External entities are not resolved.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new File(statementsFilename));
            Element element = doc.getDocumentElement();

            // Statement elements are found at any depth. The id attribute is the key, and a
            // repeated id overwrites the earlier one. The value is the text of the element's first
            // child node.
            NodeList stmtNodes = element.getElementsByTagName("statement");
            for (int i = 0; i < stmtNodes.getLength(); i++)
            {
                Element stmt = (Element)stmtNodes.item(i);
                String name = stmt.getAttribute("id");
                String value = stmt.getFirstChild().getNodeValue();

                statements.put(name, value);
            }
        }
        catch (FileNotFoundException e)
        {
            log.error("Statements not loaded - File not found: " + statementsFilename);
        }
        catch (Exception e)
        {
            log.error("Statements not loaded - " + e.toString());
        }
    }

    public static Database getDatabase()
    {
        return _db;
    }

    /**
     * Returns null for an id that was never loaded.
     */
    public static String getStatement(String id)
    {
        return statements.get(id);
    }

    public static Connection getConnection(boolean autoCommit) throws SQLException
    {
        Connection con = _dataSource.getConnection();
        try
        {
            // If setting auto-commit fails, the connection is closed before the exception is
            // rethrown, so it is neither leaked nor tracked.
            con.setAutoCommit(autoCommit);
        }
        catch (SQLException e)
        {
            con.close();
            throw e;
        }

        // Insert a key into the hashtable to know we're tracking it.
        StringWriter stackTrace = new StringWriter();
        PrintWriter writer = new PrintWriter(stackTrace, true);
        // Throwing and catching an exception captures the current call stack, which records where
        // the connection was obtained.
        try
        {
            throw new Exception();
        }
        catch (Exception e)
        {
            e.printStackTrace(writer);
            openConnections.put(con, new DateUtility().toFullString() + "\n" + stackTrace.toString());
            writer.close();
        }
        return con;
    }

    // No exceptions even if some part fails - because we want this method to clean up regardless.
    public static void close(@Nullable Connection con, ResultSet rs)
    {
        try
        {
            close(con, rs == null ? null : rs.getStatement(), rs);
        }
        catch (SQLException e)
        {
            close(con, null, rs);
        }
    }

    // No exceptions even if some part fails - because we want this method to clean up regardless.
    public static void close(@Nullable Connection con, @Nullable Statement stmt, @Nullable ResultSet rs)
    {
        // Resources are closed in order: result set, then statement, then connection, each
        // ignoring its own failure.
        if (rs != null) try { rs.close(); } catch (SQLException e) {}
        close(con, stmt);
    }

    // No exceptions even if some part fails - because we want this method to clean up regardless.
    public static void close(@Nullable Connection con, @Nullable Statement stmt)
    {
        if (stmt != null) try { stmt.close(); } catch (SQLException e) {}
        close(con);
    }

    // No exceptions even if some part fails - because we want this method to clean up regardless.
    public static void close(@Nullable Connection con)
    {
        // A null connection is ignored. Removal from tracking happens before the close attempts,
        // so it happens even if they fail.
        if (con != null)
        {
            // Not tracking anymore.
            openConnections.remove(con);

            try 
            {
                // This must be set back to true or the connection will go back to the factory with this set to false. 
                con.setAutoCommit(true); 
            } 
            catch (SQLException e) {} 
            try { con.close();  } catch (SQLException e) {}
        }
    }

    // Each open connection mapped to when and where it was obtained.
    public static Hashtable<Connection,String> getOpenConnections()
    {
        // Returns the shared table itself, so the caller sees later additions and removals.
        return openConnections;
    }
}
