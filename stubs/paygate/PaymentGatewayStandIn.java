// Stand-in for the Authorize.Net and Linkpoint payment services, which no run here can
// reach: a small HTTP server on a free loopback port that answers the form posts of
// gardevex.ecommerce.AuthorizeNetGateway (at /authorizenet) and LinkpointGateway (at
// /linkpoint) in their reply formats. Like any billing stand-in it declines unless a
// test's own call to approve() or fraud() says otherwise.
package paygate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PaymentGatewayStandIn
{
  private HttpServer _server;
  private String _login, _transactionKey, _store;
  private String _answer = "DECLINED";
  private int _transactions = 0;

  /**
   * Starts the stand-in for the given Authorize.Net login and key and Linkpoint store.
   */
  public PaymentGatewayStandIn(String login, String transactionKey, String store) throws IOException
  {
    _login = login;
    _transactionKey = transactionKey;
    _store = store;
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    _server.createContext("/authorizenet", exchange -> reply(exchange, authorizeNet(form(exchange))));
    _server.createContext("/linkpoint", exchange -> reply(exchange, linkpoint(form(exchange))));
    _server.start();
  }

  /** The next transactions are approved. */
  public void approve() { _answer = "APPROVED"; }

  /** The next transactions are refused as fraud. */
  public void fraud() { _answer = "FRAUD"; }

  public String getAuthorizeNetUrl() { return url("/authorizenet"); }

  public String getLinkpointUrl() { return url("/linkpoint"); }

  public void stop() { _server.stop(0); }

  private String url(String path)
  {
    return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
  }

  private synchronized String nextId()
  {
    return String.valueOf(100000000 + ++_transactions);
  }

  private String authorizeNet(Map<String, String> fields)
  {
    String delimiter = fields.containsKey("x_delim_char") ? fields.get("x_delim_char") : ",";
    String quote = fields.containsKey("x_encap_char") ? fields.get("x_encap_char") : "";
    String type = fields.get("x_type");
    // Only AUTH_CAPTURE and AUTH_ONLY get a full reply in this stub; any other type, such as VOID
    // or CREDIT, gets a lone response code 3, whereas Authorize.Net answers those with the full
    // delimited reply.
    if (!"AUTH_CAPTURE".equals(type) && !"AUTH_ONLY".equals(type))
      return quote + "3" + quote; // a transaction that needs a prior one: no full reply
    String[] reply;
    // Only the login, the key and the approve() or fraud() switch decide the result here; card
    // number, expiry and amount go unchecked, whereas Authorize.Net rejects an invalid card number
    // or expiry.
    if (!_login.equals(fields.get("x_login")) || !_transactionKey.equals(fields.get("x_tran_key")))
      reply = new String[] { "3", "1", "13", "The merchant login ID or password is invalid or the account is inactive.", "", "P", "0" };
    else if (_answer.equals("APPROVED"))
      reply = new String[] { "1", "1", "1", "This transaction has been approved.", "A" + nextId().substring(4), "Y", nextId() };
    else
      reply = new String[] { "2", "1", "2", "This transaction has been declined.", "", "N", nextId() };
    String card = fields.get("x_card_num") == null ? "" : fields.get("x_card_num");
    StringBuffer buf = new StringBuffer();
    for (String s : reply)
      buf.append(quote).append(s).append(quote).append(delimiter);
    buf.append(quote).append(quote).append(delimiter).append(quote).append(quote).append(delimiter); // invoice number, description
    buf.append(quote).append(fields.get("x_amount")).append(quote).append(delimiter).append(quote).append("CC").append(quote).append(delimiter);
    buf.append(quote).append(type.toLowerCase()).append(quote).append(delimiter);
    buf.append(quote).append("XXXX").append(card.substring(Math.max(0, card.length() - 4))).append(quote);
    return buf.toString();
  }

  private String linkpoint(Map<String, String> fields)
  {
    if (!_store.equals(fields.get("storename")))
      return "<html><body>Unknown store " + fields.get("storename") + "</body></html>";
    String oid = "LP-" + nextId();
    StringBuffer buf = new StringBuffer("<html><body><form>\n");
    hidden(buf, "status", _answer);
    hidden(buf, "oid", oid);
    hidden(buf, "chargetotal", fields.get("chargetotal"));
    if (_answer.equals("APPROVED"))
    {
      hidden(buf, "approval_code", "Y:" + nextId().substring(3) + ":" + fields.get("cardnumber").substring(fields.get("cardnumber").length() - 4));
      hidden(buf, "refnumber", "00" + nextId());
    }
    else
      hidden(buf, "failReason", _answer.equals("FRAUD") ? "Suspected fraud for " + fields.get("bname") : "Card declined for " + fields.get("chargetotal"));
    return buf.append("</form></body></html>").toString();
  }

  private static void hidden(StringBuffer buf, String name, String value)
  {
    buf.append("<INPUT type=\"hidden\" name=\"").append(name).append("\" value=\"").append(value).append("\">\n");
  }

  private static Map<String, String> form(HttpExchange exchange) throws IOException
  {
    Map<String, String> form = new Hashtable<String, String>();
    String body = new String(readAll(exchange), "ISO-8859-1");
    for (String pair : body.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return form;
  }

  private static byte[] readAll(HttpExchange exchange) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = exchange.getRequestBody().read(b)) != -1;)
      out.write(b, 0, n);
    return out.toByteArray();
  }

  private static void reply(HttpExchange exchange, String text) throws IOException
  {
    byte[] bytes = text.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
    exchange.sendResponseHeaders(200, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
