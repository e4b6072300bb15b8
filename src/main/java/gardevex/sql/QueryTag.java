/*
 * JSP body tag that takes its evaluated body text as a SQL query and runs it on the database
 * returned by DatabaseFactory. It stores the resulting RowSetDynaClassResultSet as a page
 * attribute under the name set on the tag.
 */
package gardevex.sql;

import java.sql.SQLException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryTag extends BodyTagSupport
{
    private static Log log = LogFactory.getLog(QueryTag.class);

    private String name;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public int doAfterBody() throws JspTagException
    {
        BodyContent bc = getBodyContent();
        String query = bc.getString();
        // Clearing the body keeps the query text out of the page output.
        bc.clearBody();

        log.debug(query);

        try
        {
            RowSetDynaClassResultSet dynaClass = DatabaseFactory.getDatabase().executeStatement(query);
            pageContext.setAttribute(name, dynaClass);
        }
        catch (SQLException e)
        {
            // The method may only throw JspTagException, so the SQLException is rethrown as one
            // that carries its message.
            throw new JspTagException("QueryTag: " + e.getMessage());
        }

        // SKIP_BODY stops after a single evaluation of the body.
        return(SKIP_BODY);
    }
}
