package gardevex.jsp;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A caller's MVCServlet: the actions of a small shop. */
public class ShopServlet extends MVCServlet
{
  /**
   * A non-null return is the error shown to the user. Null lets the request go on to the forward
   * url.
   */
  public String handleSave(HttpServletRequest request)
  {
    return request.getParameter("name") == null ? "A name is needed." : null;
  }

  /** A multipart form's action: lists the fields after it, as MultipartFormData reads them, in the forward url. */
  public String handleUpload(HttpServletRequest request) throws IOException
  {
    // The multipart reader comes from the "multipart" request attribute. The fields left to read
    // are those after action.
    MultipartFormData mfd = (MultipartFormData) request.getAttribute("multipart");
    StringBuffer buf = new StringBuffer();
    while (mfd.nextParameter())
      buf.append(mfd.getParameterName() + "|" + mfd.getFilename() + "|" + mfd.getStringValue() + "\n");
    setForwardUrl(request, "done.jsp?n=" + URLEncoder.encode(buf.toString(), "UTF-8"));
    return null;
  }

  public String handleCrash(HttpServletRequest request, HttpServletResponse response)
  {
    // Always throws, so the error page and the mail and page notifications can be tested.
    throw new IllegalStateException("stock table locked");
  }
}
