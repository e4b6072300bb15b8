package gardevex.jsp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A caller's MVCServlet: the actions of a small shop. */
public class ShopServlet extends MVCServlet
{
  public String handleSave(HttpServletRequest request)
  {
    return request.getParameter("name") == null ? "A name is needed." : null;
  }

  /** A multipart form's action: its fields are the caller's to read. */
  public String handleUpload(HttpServletRequest request)
  {
    setForwardUrl(request, "done.jsp?n=upload");
    return null;
  }

  public String handleCrash(HttpServletRequest request, HttpServletResponse response)
  {
    throw new IllegalStateException("stock table locked");
  }
}
