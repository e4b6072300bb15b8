package gardevex.jsp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Lists the parts of a multipart form as MultipartFormData reads them. */
public class UploadServlet extends HttpServlet
{
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    MultipartFormData mfd = new MultipartFormData(request);
    PrintWriter out = response.getWriter();
    while (mfd.nextParameter())
      out.print(mfd.getParameterName() + "|" + mfd.getFilename() + "|" + mfd.getStringValue() + "\n");
  }
}
