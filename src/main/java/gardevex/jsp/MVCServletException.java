/*
 * Package-private checked exception built from either a message or a wrapped cause.
 */
package gardevex.jsp;

class MVCServletException extends Exception
{
    MVCServletException(String msg) { super(msg); }
    MVCServletException(Throwable t) { super(t); }
}
