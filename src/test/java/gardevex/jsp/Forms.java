package gardevex.jsp;

/** Builds a multipart/form-data body as a browser sends it, with CRLF line ends. */
public class Forms
{
  public static final String BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
  public static final String TYPE = "multipart/form-data; boundary=" + BOUNDARY;

  /** Each field is "name=value", or "name;file.txt;text/plain=content" for a file. */
  public static byte[] multipart(String... fields) throws Exception
  {
    StringBuffer buf = new StringBuffer();
    for (String field : fields)
    {
      // Splits at the first '=', so a value may itself contain '='.
      int eq = field.indexOf('=');
      String[] head = field.substring(0, eq).split(";");
      buf.append("--").append(BOUNDARY).append("\r\n");
      buf.append("Content-Disposition: form-data; name=\"").append(head[0]).append("\"");
      // A file part carries a filename and its own Content-Type line.
      if (head.length > 1)
        buf.append("; filename=\"").append(head[1]).append("\"\r\nContent-Type: ").append(head[2]);
      buf.append("\r\n\r\n").append(field.substring(eq + 1)).append("\r\n");
    }
    // The closing boundary has two trailing dashes, which end the body.
    buf.append("--").append(BOUNDARY).append("--\r\n");
    return buf.toString().getBytes("UTF-8");
  }
}
