package gardevex.sql;

import java.sql.SQLException;

public class DatabaseException extends RuntimeException
{
     /** Constructs a new exception with the specified detail message.  The cause is not initialized.
     * @param message - the detail message.  The detail message is saved for later retrieval by the Throwable.getMessage() method.
     */
    public DatabaseException(String message)
    {
        super(message);
    }

    /** Constructs a new exception whose detail message is built from the given SQLException and every exception chained after it.
     * @param e - the SQLException to describe.
     */
    public DatabaseException(SQLException e)
    {
        super(buildMessage(e));
    }

    private final static String NESTED = "org.apache.commons.dbcp.SQLNestedException";

    private static String buildMessage(SQLException e)
    {
        StringBuffer buf = new StringBuffer();
        SQLException current = e;
        while (current != null)
        {
            if (current.getErrorCode() > 0)
            {
                buf.append(current.getErrorCode());
                buf.append(": ");
            }

            if (current.toString() != null && current.toString().startsWith(NESTED + ": "))
                buf.append(current.toString().substring((NESTED + ": ").length()));
            else
                buf.append(current.getMessage());
            buf.append("  ");
            if (current.getSQLState() != null)
                buf.append("(server state = ").append(current.getSQLState()).append(")");
            current = current.getNextException();
            if (current != null)
                buf.append("\n");
        }
        return buf.toString();
    }

}
